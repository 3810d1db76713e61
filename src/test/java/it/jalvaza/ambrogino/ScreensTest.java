/*
 * Checks that the home screen's root layout has three children and that its Garden and Logs
 * buttons start WateringActivity and LogsActivity. It also checks that TestActivity shows the
 * watering toggle and the east events list.
 */
package it.jalvaza.ambrogino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void homeScreenOpensGardenAndLogs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content view is the activity's own root layout.
        assertEquals(3, ((ViewGroup) content.getChildAt(0)).getChildCount());

        activity.findViewById(R.id.btnGarden).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked right
        // after it.
        assertEquals(WateringActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btnLogs).performClick();
        assertEquals(LogsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testActivityShowsWateringLayout() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        View toggle = activity.findViewById(R.id.tbIrrigazioneOvest);
        assertNotNull(toggle);
        assertNotNull(activity.findViewById(R.id.estWateringEventListView));
    }
}
