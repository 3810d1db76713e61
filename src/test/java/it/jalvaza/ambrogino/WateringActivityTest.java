/*
 * Drives WateringActivity against Host's HTTP server and the MQTT broker. The tests cover next
 * events split by garden into two lists, error toasts, and switches that mirror
 * ApplicationSettings and follow REFRESH_UI_EVENT. They also cover the toggles and switches
 * publishing zone and garden topics. tearDown checks for null because a test that starts no
 * server, or stops its own, leaves it null.
 */
package it.jalvaza.ambrogino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowRunningServices.class)
public class WateringActivityTest {
    HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        Host.stopServices();
    }

    static String[] row(ListView list, int position) {
        // getView builds a new row with no recycled view, so the texts can be read without the
        // list being laid out.
        View row = list.getAdapter().getView(position, null, list);
        return new String[]{((TextView) row.findViewById(R.id.tvZona)).getText().toString(),
                ((TextView) row.findViewById(R.id.durata)).getText().toString()};
    }

    @Test
    public void nextEventsAreListedByGardenAndOpenTheEditor() throws Exception {
        // The garden names come in mixed case and one is "NORD". The counts below show that "est"
        // and "OVEST" are matched regardless of case and that the third garden goes to neither
        // list.
        server = Host.wateringServer(Map.of("/NextWateringEvents", "["
                + "{\"id\":5,\"garden\":\"est\",\"startTime\":\"07:05\",\"days\":\"1111111\",\"durations\":\"135|A\",\"nextDayNum\":0,\"weekDay\":4},"
                + "{\"id\":6,\"garden\":\"OVEST\",\"startTime\":\"06:00\",\"days\":\"0000100\",\"durations\":\"60\",\"nextDayNum\":1,\"weekDay\":5},"
                + "{\"id\":7,\"garden\":\"OVEST\",\"startTime\":\"20:15\",\"days\":\"0010000\",\"durations\":\"6000\",\"nextDayNum\":6,\"weekDay\":3},"
                + "{\"id\":8,\"garden\":\"NORD\",\"startTime\":\"21:00\",\"days\":\"0000001\",\"durations\":\"30\",\"nextDayNum\":3,\"weekDay\":7}]"),
                new ArrayList<>());
        WateringActivity activity = Robolectric.setupActivity(WateringActivity.class);
        ListView est = activity.findViewById(R.id.estWateringEventListView);
        ListView west = activity.findViewById(R.id.westWateringEventListView);
        // The adapter is set only when the answer arrives, and Retrofit delivers it on the main
        // looper that waitFor idles.
        assertTrue(Host.waitFor(() -> est.getAdapter() != null));

        assertEquals(1, est.getAdapter().getCount());
        assertEquals(2, west.getAdapter().getCount());
        String[] today = row(est, 0);
        // nextDayNum 0 gives "Oggi" and 1 gives "Domani". Event 7, with nextDayNum 6 and weekDay
        // 3, gives "Mercoledì".
        assertEquals("Oggi 07:05", today[0]);
        // 135 seconds shows as 02:15 and "A" as AUTO. Each zone is followed by three tabs.
        assertEquals("Zona 1: 02:15\t\t\tZona 2: AUTO\t\t\t", today[1]);
        assertEquals("Domani 06:00", row(west, 0)[0]);
        assertEquals("Mercoledì 20:15", row(west, 1)[0]);
        // 6000 seconds is 100 minutes, which shows as 100:00, so minutes are not limited to two
        // digits.
        assertEquals("Zona 1: 100:00\t\t\t", row(west, 1)[1]);

        // Row 1 holds event 7, and the editor receives its id as the string "7".
        west.performItemClick(null, 1, 7);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(WateringEventActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("7", editor.getStringExtra("id"));
    }

    @Test
    public void serverErrorsAreToasted() throws Exception {
        // With no answers, every path gets a 404, and Retrofit's error text "HTTP 404 Not Found"
        // is toasted.
        server = Host.wateringServer(Map.of(), new ArrayList<>());
        Robolectric.setupActivity(WateringActivity.class);
        assertTrue(Host.waitFor(() -> "HTTP 404 Not Found".equals(ShadowToast.getTextOfLatestToast())));

        // Retrofit still points at the stopped server's port, so the second load fails to connect,
        // and its message names the host.
        server.stop(0);
        server = null;
        ShadowToast.reset();
        Robolectric.setupActivity(WateringActivity.class);
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
    }

    @Test
    public void switchesShowCachedStateAndFollowRefresh() {
        ApplicationSettings settings = ApplicationSettings.getIstance();
        // A null value removes the cache entry, which leaves the west garden and its zone off.
        settings.set("giardino/irrigazione/ovest/status", null);
        settings.set("giardino/irrigazione/ovest/zona1/status", null);
        // The lowercase "on" still turns the east toggle on, as checked below.
        settings.set("giardino/irrigazione/est/status", "on");
        settings.set("giardino/irrigazione/est/zona1/status", "ON");
        settings.set("giardino/irrigazione/est/zona2/status", "OFF");
        settings.set("giardino/irrigazione/est/zona3/status", null);
        WateringActivity activity = Robolectric.setupActivity(WateringActivity.class);

        ToggleButton estGarden = activity.findViewById(R.id.tbIrrigazioneEst);
        Switch estZone1 = activity.findViewById(R.id.sw_est_zona_1);
        Switch westZone1 = activity.findViewById(R.id.sw_west_zona_1);
        assertTrue(estGarden.isChecked());
        assertTrue(estZone1.isChecked() && estZone1.isClickable());
        assertFalse(((Switch) activity.findViewById(R.id.sw_est_zona_2)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.sw_est_zona_3)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.tbIrrigazioneOvest)).isChecked());
        // A zone switch is unchecked and cannot be clicked while its garden is off.
        assertFalse(westZone1.isChecked() || westZone1.isClickable());

        settings.set("giardino/irrigazione/ovest/status", "ON");
        settings.set("giardino/irrigazione/ovest/zona1/status", "ON");
        settings.set("giardino/irrigazione/est/status", "OFF");
        // The cache is changed without any MQTT message, so only this broadcast can make the
        // activity read it again.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REFRESH_UI_EVENT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(westZone1.isChecked() && westZone1.isClickable());
        assertFalse(estGarden.isChecked() || estZone1.isClickable());
    }

    @Test
    public void togglesPublishTheirTopics() throws Exception {
        // Paho calls the listener on its own thread while the test reads the list, so the list is
        // synchronized.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        MqttClient watcher = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        watcher.connect();
        // The # wildcard receives every topic under the east garden, zones included.
        watcher.subscribe("giardino/irrigazione/est/#", (topic, message) -> seen.add(topic + " " + message));
        try {
            // The east garden must be on so that its zone switches can be clicked.
            ApplicationSettings.getIstance().set("giardino/irrigazione/est/status", "ON");
            Robolectric.setupActivity(MainActivity.class);
            Host.startRequestedService();
            // Presses publish through the service's client, so the test waits for it to connect.
            assertTrue(Host.waitFor(MyMqttService::isConnected));
            WateringActivity activity = Robolectric.setupActivity(WateringActivity.class);
            ToggleButton estGarden = activity.findViewById(R.id.tbIrrigazioneEst);
            Switch zone2 = activity.findViewById(R.id.sw_est_zona_2);
            // Starting unchecked means the click below turns zone 2 on.
            zone2.setChecked(false);

            // Messages from before this point, retained ones included, are dropped so that only
            // the presses count.
            seen.clear();
            zone2.performClick();
            assertTrue(Host.waitFor(() -> seen.contains("giardino/irrigazione/est/zona2/status ON")));

            // The toggle is checked first so that the click turns the garden off.
            estGarden.setChecked(true);
            estGarden.performClick();
            assertFalse(zone2.isChecked());
            // That makes five messages: the earlier zone 2 ON, then OFF for zones 1 to 3 in order,
            // then the garden OFF last.
            assertTrue(Host.waitFor(() -> seen.size() == 5));
            assertEquals(List.of("giardino/irrigazione/est/zona2/status ON",
                    "giardino/irrigazione/est/zona1/status OFF",
                    "giardino/irrigazione/est/zona2/status OFF",
                    "giardino/irrigazione/est/zona3/status OFF",
                    "giardino/irrigazione/est/status OFF"), seen);
        } finally {
            // The watcher disconnects even when an assertion fails.
            watcher.disconnect();
            watcher.close();
        }
    }
}
