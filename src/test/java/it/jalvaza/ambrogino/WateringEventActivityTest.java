/*
 * Drives WateringEventActivity, opened with an id extra, against Host's HTTP server. GET
 * /WateringEvent/get/{id} loads the event into a 24-hour time picker, seven day toggles and
 * per-zone minute and second pickers. Save sends the edited event with POST /WateringEvent/post
 * and toasts the answer. Error statuses, a stopped server and the navigation buttons are covered
 * too. received is copy-on-write because the server thread adds bodies while the test reads them.
 */
package it.jalvaza.ambrogino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import it.jalvaza.ambrogino.model.WateringEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WateringEventActivityTest {
    /**
     * Character i of days maps to toggle tbDay(i+1). durations gives seconds per zone, separated
     * by "|".
     */
    static final String EVENT = "{\"id\":7,\"garden\":\"EST\",\"startTime\":\"07:05\",\"days\":\"1010001\",\"durations\":\"137|60\",\"nextDayNum\":0,\"weekDay\":1}";
    HttpServer server;
    List<String> received = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Every test assigns server before anything else.
        server.stop(0);
    }

    WateringEventActivity open() {
        Intent intent = new Intent().putExtra("id", "7");
        WateringEventActivity activity = Robolectric.buildActivity(WateringEventActivity.class, intent).setup().get();
        ListView zones = activity.findViewById(R.id.listviewZone);
        // waitFor idles the main looper, where Retrofit's callbacks run, until the zone list has a
        // row. It fails after ten seconds.
        assertTrue(Host.waitFor(() -> zones.getChildCount() > 0));
        return activity;
    }

    /** What a picker does when the user turns it to a value. */
    static void turn(NumberPicker picker, int value) throws Exception {
        // The public setValue does not notify the change listener, so this calls the private
        // method with notify set to true, as a user's turn does.
        Method setValue = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        setValue.setAccessible(true);
        setValue.invoke(picker, value, true);
    }

    @Test
    public void loadsTheEventIntoTheWidgets() throws Exception {
        server = Host.wateringServer(Map.of("/WateringEvent/get/7", EVENT), received);
        WateringEventActivity activity = open();

        TimePicker time = activity.findViewById(R.id.tpStartTime);
        assertTrue(time.is24HourView());
        assertEquals(7, time.getHour());
        assertEquals(5, time.getMinute());
        // "1010001" means days 1, 3 and 7 are on.
        boolean[] days = {true, false, true, false, false, false, true};
        for (int i = 0; i < 7; i++) {
            int id = activity.getResources().getIdentifier("tbDay" + (i + 1), "id", activity.getPackageName());
            assertEquals(days[i], ((ToggleButton) activity.findViewById(id)).isChecked());
        }
        View zone1 = ((ListView) activity.findViewById(R.id.listviewZone)).getChildAt(0);
        assertEquals("Zona 1", ((TextView) zone1.findViewById(R.id.tvZona)).getText().toString());
        NumberPicker minutes = zone1.findViewById(R.id.tpMinuti);
        NumberPicker seconds = zone1.findViewById(R.id.tpSecondi);
        // Minutes stop at 9.
        assertEquals(9, minutes.getMaxValue());
        assertEquals(2, minutes.getValue());
        // 137 seconds is 2 minutes and 17 seconds. The seconds picker moves in steps of 5 up to
        // "55", so it shows "15".
        assertEquals("15", seconds.getDisplayedValues()[seconds.getValue()]);
        assertEquals("55", seconds.getDisplayedValues()[seconds.getMaxValue()]);
    }

    @Test
    public void savePutsTheEditedEventAndToastsTheAnswer() throws Exception {
        // More zones than the screen shows
        String zones = "137|60|45|45|45|45|45|45|45|45";
        // The POST answer carries durations "125|60", and that text becomes the toast.
        server = Host.wateringServer(Map.of("/WateringEvent/get/7", EVENT.replace("137|60", zones),
                "/WateringEvent/post", EVENT.replace("137|60", "125|60")), received);
        WateringEventActivity activity = open();
        ((TimePicker) activity.findViewById(R.id.tpStartTime)).setHour(21);
        ((ToggleButton) activity.findViewById(R.id.tbDay2)).setChecked(true);
        View zone1 = ((ListView) activity.findViewById(R.id.listviewZone)).getChildAt(0);
        // Index 1 is 5 seconds, so zone 1 becomes 2×60+5 = 125.
        turn(zone1.findViewById(R.id.tpSecondi), 1);
        // The GET's empty body is dropped, so entry 0 is the POST body.
        received.clear();

        activity.btnSaveHandler(null);
        assertTrue(Host.waitFor(() -> "125|60".equals(ShadowToast.getTextOfLatestToast())));
        WateringEvent sent = new Gson().fromJson(received.get(0), WateringEvent.class);
        assertEquals(7, sent.getId());
        assertEquals("21:05", sent.getStartTime());
        // Adding day 2 to "1010001" gives "1110001".
        assertEquals("1110001", sent.getDays());
        // Only zone 1 changed, and the zones past those on screen are sent back unchanged.
        assertEquals("125|60|45|45|45|45|45|45|45|45", sent.getDurations());
    }

    @Test
    public void serverDownIsToasted() throws Exception {
        server = Host.wateringServer(Map.of(), received);
        // The server is stopped while Retrofit still points at its port, so the load fails to
        // connect.
        server.stop(0);
        Robolectric.buildActivity(WateringEventActivity.class, new Intent().putExtra("id", "7")).setup();
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
    }

    @Test
    public void errorStatusesAreToastedAndSaveWaitsForTheEvent() throws Exception {
        server = Host.wateringServer(Map.of("/WateringEvent/get/7", EVENT), received);
        // Only the GET path is answered, so the POST gets a 404.
        open().btnSaveHandler(null);
        assertTrue(Host.waitFor(() -> "HTTP 404 Not Found".equals(ShadowToast.getTextOfLatestToast())));

        ShadowToast.reset();
        // Id 8 has no answer, so the load itself gets a 404.
        WateringEventActivity missing = Robolectric.buildActivity(WateringEventActivity.class,
                new Intent().putExtra("id", "8")).setup().get();
        assertTrue(Host.waitFor(() -> "HTTP 404 Not Found".equals(ShadowToast.getTextOfLatestToast())));
        // Nothing loaded, nothing to save
        missing.btnSaveHandler(null);
    }

    @Test
    public void buttonsCancelAndNavigate() throws Exception {
        server = Host.wateringServer(Map.of("/WateringEvent/get/7", EVENT), received);
        WateringEventActivity activity = open();
        // Garden and Logs start their screens while the editor stays open. Only Cancel finishes
        // it.
        activity.btnGardenHanlder(null);
        assertEquals(WateringActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.btnLogsHandler(null);
        assertEquals(LogsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        activity.btnCancelHandler(null);
        assertTrue(activity.isFinishing());
    }
}
