/*
 * Checks the log screen against the same database that DbHandler writes. Rows are listed newest
 * first with a timestamp, a swipe pull reloads them and the delete button empties them. A second
 * test checks that a delivered broadcast is toasted with its action and URI.
 */
package it.jalvaza.ambrogino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogsActivityTest {

    static String message(ListView list, int position) {
        // Each adapter item is a map, and the shown text is under the key "message".
        return ((Map<?, ?>) list.getAdapter().getItem(position)).get("message").toString();
    }

    /** What the layout does once a pull passes its threshold: spinner on, then its listener. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener is private. setRefreshing(true) alone never calls it, so it is read by
        // reflection and called by hand.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void listsNewestFirstRefreshesAndDeletes() throws Exception {
        // This uses the same application context as the activity, so the rows added here are the
        // ones the screen loads.
        DbHandler db = new DbHandler(RuntimeEnvironment.getApplication());
        db.addLog("first");
        db.addLog("second");
        LogsActivity activity = Robolectric.setupActivity(LogsActivity.class);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // "second" was added last and is shown at position 0, which is what makes the order newest
        // first.
        assertEquals("second", message(list, 0));
        // Only the shape is checked, two digits each for day, month, hour, minute and second and
        // four for the year, because the value depends on the clock.
        assertTrue(((Map<?, ?>) list.getAdapter().getItem(0)).get("timestamp").toString()
                .matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        // This row is added after the list has loaded, so it can only appear through the pull.
        db.addLog("third");
        SwipeRefreshLayout container = activity.findViewById(R.id.container);
        pull(container);
        assertEquals("third", message(list, 0));
        // The spinner that pull() turned on must be off again, so the activity has to end the
        // refresh itself.
        assertFalse(container.isRefreshing());

        activity.btnDEleteLogsHandler(null);
        assertEquals(0, list.getAdapter().getCount());
        // After the delete, a new row followed by a pull gives exactly one item, so the rows were
        // removed from the database and not only from the list.
        db.addLog("fourth");
        pull(container);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("fourth", message(list, 0));
    }

    @Test
    public void receiverToastsADeliveredBroadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivery runs on the main looper, so the toast exists only after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Action: android.intent.action.BOOT_COMPLETED\nURI: intent:#Intent;action=android.intent.action.BOOT_COMPLETED;end\n",
                ShadowToast.getTextOfLatestToast());
    }
}
