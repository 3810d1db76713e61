/*
 * Home screen that starts MyMqttService on launch unless the service's static instance flag is
 * already set. Its buttons open the watering and log screens. The test button toasts whether the
 * service appears among the running services and whether its MQTT client is connected.
 */
package it.jalvaza.ambrogino;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        // Skips a second start; startService on a running service would deliver another
        // onStartCommand and so another connect attempt.
        if (!MyMqttService.isInstanceCreated()) {
            startService(new Intent(this, MyMqttService.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void btnGardenHanlder(View v) {
        Intent myIntent = new Intent(this, WateringActivity.class);
        this.startActivity(myIntent);
    }

    public void btnLogsHandler(View v) {
        Intent myIntent = new Intent(this, LogsActivity.class);
        this.startActivity(myIntent);
    }

    public void btnTestHandler(View v) {
        // The name must match the service's fully qualified class name exactly, or it reports NOT
        // running even while the service runs.
        Toast.makeText(getApplicationContext(),"MyMqttService: " + (isRunning(getApplicationContext(),"it.jalvaza.ambrogino.MyMqttService") ? "running" : "NOT running"),
                Toast.LENGTH_SHORT).show();

        // isConnected reads the static client that the service builds in its onCreate.
        Toast.makeText(getApplicationContext(),"MqttClient: " + (MyMqttService.isConnected() ? "connected" : "NOT connected"),
                Toast.LENGTH_SHORT).show();
    }

    public static boolean isRunning(Context context, String serviceName) {
        // Looks at most at 40 running services and returns true on the first whose class name
        // equals serviceName.
        List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(40);
        for (int i = 0; i < runningServices.size(); i++) {
            if (runningServices.get(i).service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

}
