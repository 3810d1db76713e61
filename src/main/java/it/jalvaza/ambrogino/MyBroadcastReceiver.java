/*
 * Logs and toasts each received intent's action and its full URI form; it changes no state.
 */
package it.jalvaza.ambrogino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class MyBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "MyBroadcastReceiver";

    public MyBroadcastReceiver() {
        Log.d(TAG, "MyBroadcastReceiver starts");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // toUri with URI_INTENT_SCHEME turns the whole intent into one "intent:" string, including
        // its data and simple extras.
        String log = "Action: " + intent.getAction() +
                "\nURI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";

        Log.d(TAG, log);
        Toast.makeText(context, log, Toast.LENGTH_LONG).show();
    }
}
