/*
 * Runs MyMqttService against the broker at localhost:1883 under Robolectric. MainActivity asks for
 * the service, and Host creates it and reports it running. Outcomes are read from the log rows in
 * DbHandler, posted notifications, the test buttons' toasts and ApplicationSettings, which holds
 * the last payload seen per topic. setUp empties zone 2's retained and cached value, and tearDown
 * stops the services so the next test's instance check starts clean.
 */
package it.jalvaza.ambrogino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowRunningServices.class)
public class MqttServiceTest {
    static final String ZONE2 = "giardino/irrigazione/est/zona2/status";
    ShadowNotificationManager notifications;
    DbHandler db;

    @Before
    public void setUp() throws Exception {
        // No retained value and no cached one: the next message on zone 2 is its first.
        Host.publish(ZONE2, "", true);
        ApplicationSettings.getIstance().set(ZONE2, null);
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        db = new DbHandler(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Host.stopServices();
    }

    /**
     * This matches by prefix over every stored row, because some messages carry a variable tail
     * after a fixed start, such as "Connection Failure: ".
     */
    boolean logged(String message) {
        for (HashMap<String, String> line : db.GetLogs()) {
            if (line.get("message").startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    static void assertTestButton(Runnable press, String service, String client) {
        // The reset leaves only this press's toasts to match, so the service state and the client
        // state must each be toasted.
        ShadowToast.reset();
        press.run();
        assertTrue(ShadowToast.showedToast("MyMqttService: " + service));
        assertTrue(ShadowToast.showedToast("MqttClient: " + client));
    }

    void publishAndWait(String topic, String payload) throws Exception {
        // Retained, so that a message sent before the app's subscription still reaches it.
        Host.publish(topic, payload, true);
        // The cached value is the only sign here that the service received the message, so this
        // waits, idling the main looper, until it equals the payload.
        assertTrue(Host.waitFor(() -> payload.equals(ApplicationSettings.getIstance().get(topic))));
    }

    @Test
    public void appStartsServiceThatConnectsAndNotifiesZoneChanges() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        MyMqttService service = Host.startRequestedService();
        assertTrue(MyMqttService.isInstanceCreated());
        Notification foreground = notifications.getNotification(1);
        assertEquals("Giardino", shadowOf(foreground).getContentTitle());
        assertEquals(R.drawable.ic_stat_name, foreground.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());
        // This is checked without waiting, so the attempt is logged while the service starts.
        assertTrue(logged("Connecting... [connectionTimeout = 180, keepAliveInterval=60] (1)"));
        assertTrue(Host.waitFor(() -> logged("Mqtt connection completed") && logged("Connect to MQTT server")));
        assertTestButton(() -> main.findViewById(R.id.btnTest).performClick(), "running", "connected");
        WateringEventActivity editor = Robolectric.buildActivity(WateringEventActivity.class,
                new Intent().putExtra("id", "1")).setup().get();
        assertTestButton(() -> editor.btnTestHandler(null), "running", "connected");

        AtomicInteger refreshes = new AtomicInteger();
        // Every REFRESH_UI_EVENT the service sends on its local broadcast manager is counted.
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.incrementAndGet();
            }
        }, new IntentFilter("REFRESH_UI_EVENT"));

        // A first value, and the same one in another case, notify nothing.
        publishAndWait(ZONE2, "ON");
        assertTrue(logged(ZONE2 + ": ON"));
        publishAndWait(ZONE2, "on");
        assertNull(notifications.getNotification(12));
        // Each message must be followed by at least one refresh, and extra broadcasts do not fail
        // the check.
        assertTrue(refreshes.get() >= 2);

        // A change from on to off posts notification 12.
        publishAndWait(ZONE2, "OFF");
        Notification zone = notifications.getNotification(12);
        assertEquals("Irrigazione giardino retro casa zona 2 terminata", shadowOf(zone).getContentText());
        assertEquals("Apri", zone.actions[0].title);
        // The "Apri" action's pending intent holds a back stack of MainActivity and then
        // WateringActivity.
        Intent[] stack = shadowOf(zone.actions[0].actionIntent).getSavedIntents();
        assertArrayEquals(new String[]{MainActivity.class.getName(), WateringActivity.class.getName()},
                Arrays.stream(stack).map(i -> i.getComponent().getClassName()).toArray());

        // A topic outside the four zones is cached but notifies nothing.
        int posted = notifications.size();
        // Both an on and an off value are sent, so a change happens and still nothing may be
        // posted.
        publishAndWait("giardino/pompa/status", "ON");
        publishAndWait("giardino/pompa/status", "OFF");
        assertEquals(posted, notifications.size());

        // Destroyed, the service lets its client go, while paho's service lives on.
        Host.service.destroy();
        assertTrue(Host.waitFor(() -> !MyMqttService.isConnected()));
        Host.stopServices();
        assertFalse(MyMqttService.isInstanceCreated());
        // Once stopServices clears the running list, both parts report "NOT".
        assertTestButton(() -> main.findViewById(R.id.btnTest).performClick(), "NOT running", "NOT connected");
    }

    @Test
    public void refusedConnectionIsLogged() {
        // Port 1 is used so that the connection is refused. The finally block restores the broker
        // address for the tests that follow.
        System.setProperty("mqtt.server", "tcp://localhost:1");
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            Host.startRequestedService();
            assertTrue(Host.waitFor(() -> logged("Connection Failure: ")));
            assertTestButton(() -> main.findViewById(R.id.btnTest).performClick(), "running", "NOT connected");
        } finally {
            System.setProperty("mqtt.server", "tcp://localhost:1883");
        }
    }

    @Test
    public void noNetworkIsLoggedWithoutConnecting() {
        // A null active network makes the service log the absence at once, and no connection
        // attempt may follow.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.setupActivity(MainActivity.class);
        Host.startRequestedService();
        assertTrue(logged("No internet connection available"));
        assertFalse(logged("Connecting..."));
    }
}
