package it.jalvaza.ambrogino;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/**
 * Runs the app in its host, Robolectric, outside the tests (mvn test -Dtest=RunApp): launches
 * MainActivity, does Android's part, lets the main looper run for the system property
 * "run.seconds" (30 by default) while messages can arrive, then prints the stored log lines and
 * the posted notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowRunningServices.class)
public class RunApp {

    @Test
    public void run() {
        Robolectric.setupActivity(MainActivity.class);
        Host.startRequestedService();
        int seconds = Integer.getInteger("run.seconds", 30);
        long end = System.currentTimeMillis() + 1000L * seconds;
        System.out.println("App running for " + seconds + " s");
        while (!Host.waitFor(() -> System.currentTimeMillis() > end)) {
        }

        System.out.println("--- Logs");
        for (HashMap<String, String> line : new DbHandler(RuntimeEnvironment.getApplication()).GetLogs()) {
            System.out.println(line.get("timestamp") + "  " + line.get("message"));
        }
        System.out.println("--- Notifications");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            System.out.println(posted.getId() + "  " + posted.getNotification().extras.getCharSequence("android.title")
                    + "  " + posted.getNotification().extras.getCharSequence("android.text"));
        }
        Host.stopServices();
    }
}
