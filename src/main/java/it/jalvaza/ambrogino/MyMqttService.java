/*
 * Foreground service that holds one MQTT connection, subscribes to every topic under "giardino/",
 * and writes connection events and messages to the log table through DbHandler. onCreate builds
 * the static client. onStartCommand posts the foreground notification and calls
 * doClientConnection, whose callbacks subscribe on connect and pass each message to
 * dispatchMessage. dispatchMessage records the latest value per topic in ApplicationSettings,
 * broadcasts "REFRESH_UI_EVENT" locally, and posts a notification when a known status topic
 * changes from a value seen before. Static members let activities check the connection and publish
 * without binding.
 */
package it.jalvaza.ambrogino;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MyMqttService extends Service {
    public final String TAG = MyMqttService.class.getSimpleName();

    /**
     * One id joins the service notification, the channel made in createNotificationChannel and the
     * message notifications; changing it here changes all three.
     */
    public final String NOTIFICATION_CHANNEL_ID = "MyMqttServiceChannel";
    public final String NOTIFICATION_GROUP_NAME = "MyMqttServiceChannelGroup";
    // The system property "mqtt.server" points it at another broker.
    private final String server = System.getProperty("mqtt.server", "ssl://m24.cloudmqtt.com:26416");
    /**
     * The "#" wildcard matches every level below "giardino/", so all the status topics handled in
     * dispatchMessage arrive through this one subscription.
     */
    private final String subscribeTopic = "giardino/#";
    private final String username = "YOUR_MQTT_USERNAME";
    private final String password = "YOUR_MQTT_PASSWORD";

    /**
     * Static so isConnected and sendMessage can reach it without an instance; each onCreate
     * replaces it with a new client.
     */
    private static MqttAndroidClient mqttAndroidClient;
    /**
     * One shared options object: doClientConnection sets its fields before connecting, and
     * connectComplete reads the timeout and keepalive back from it for the log.
     */
    private static MqttConnectOptions mqttConnectionOptions = new MqttConnectOptions();
    /**
     * Only an initial value; onCreate replaces it with a generated id before building the client,
     * and the last-will topic is built from it.
     */
    private static String mqttClientId = "AmbroginoApp";
    /**
     * Counts connect attempts since the last success; onSuccess sets it back to 0, and it appears
     * only in the toast and the log.
     */
    private static int connectionAttempts = 0;
    /**
     * Static, yet assigned in every constructor, so all callbacks and the static sendMessage log
     * through the database helper of the latest instance.
     */
    private static DbHandler db;

    /**
     * Set in onCreate and cleared in onDestroy; isInstanceCreated reports whether it is set.
     */
    private static MyMqttService instance = null;

    private MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectionLost(Throwable cause) {
            // Only logged here; with automatic reconnect on, the client retries by itself, and
            // connectComplete runs again when it succeeds.
            db.addLog("Connection lost");
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // The payload is decoded with the platform default charset, logged, then handed on.
            db.addLog(topic + ": " + new String(message.getPayload()));
            MyMqttService.this.dispatchMessage(topic, message);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            db.addLog("Mqtt connection completed");
            try {
                db.addLog("Connection complete (timeout=, " + mqttConnectionOptions.getConnectionTimeout() +
                        "keepalive=" + mqttConnectionOptions.getKeepAliveInterval() + ")");
                // Subscribing on every connect, automatic reconnects included, at QoS 2 restores
                // the subscription even if the broker kept no session.
                mqttAndroidClient.subscribe(subscribeTopic, 2);
            } catch (MqttException e) {
                db.addLog("mqttCallback: connectComplete exception");
            }
        }
    };

    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Clears the attempt count shown in the "Connecting..." toast and log.
            connectionAttempts = 0;
            db.addLog("Connect to MQTT server");
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            // The failure is only logged; nothing schedules a retry here, so the next attempt
            // needs another onStartCommand.
            db.addLog("Connection Failure: " + exception.getMessage());
        }
    };


    public MyMqttService() {
        // The constructor runs before onCreate; SQLiteOpenHelper opens the database only on first
        // use, so no file is touched yet.
        db = new DbHandler(this);
    }

    public static boolean isConnected() {
        // Reads the static client, so it works only after onCreate has built it.
        return mqttAndroidClient.isConnected();
    }

    private void doClientConnection() {
        // Once connected, a repeated onStartCommand skips the whole setup and starts no second
        // connection.
        if (!mqttAndroidClient.isConnected()) {
            mqttAndroidClient.setCallback(mqttCallback);

            mqttConnectionOptions.setUserName(username);
            mqttConnectionOptions.setPassword(password.toCharArray());
            // A non-clean session asks the broker to keep the subscriptions and queued QoS 1 and 2
            // messages for this client id across disconnects.
            mqttConnectionOptions.setCleanSession(false);
            mqttConnectionOptions.setAutomaticReconnect(true);
            // 180 s to establish the connection; the 60 s keepalive makes the client ping an idle
            // broker, so a dead link is noticed.
            mqttConnectionOptions.setConnectionTimeout(180);
            mqttConnectionOptions.setKeepAliveInterval(60);

            // If this client drops without a clean disconnect, the broker publishes a retained
            // "DISCONNECTED" at QoS 2 on "app/<client id>/status".
            mqttConnectionOptions.setWill("app/" + mqttClientId + "/status", "DISCONNECTED".getBytes(), 2, true);

            // Any non-zero type (1, 2 or 3) counts as online; 0 skips the attempt and only logs
            // it.
            if (getConnectionType(getApplicationContext()) > 0) {
                connectionAttempts++;
                Toast.makeText(getApplicationContext(), "Connecting... (" + connectionAttempts +")", Toast.LENGTH_SHORT).show();
                db.addLog("Connecting... [connectionTimeout = " + mqttConnectionOptions.getConnectionTimeout() + ", keepAliveInterval=" + mqttConnectionOptions.getKeepAliveInterval() + "] (" + connectionAttempts + ")");

                try {
                    // The call is asynchronous: the result arrives later in iMqttActionListener,
                    // and the subscription is made in connectComplete.
                    mqttAndroidClient.connect(mqttConnectionOptions, null, iMqttActionListener);
                } catch (Exception e) {
                    db.addLog("Mqtt connection error: " + e.getMessage());
                }
            } else {
                db.addLog("No internet connection available");
            }
        }
    }

    public static int getConnectionType(Context context) {
        int result = 0; // Returns connection type. 0: none; 1: mobile data; 2: wifi; 3: VPN
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 the active network's transports are checked in order, Wi-Fi first, so a VPN
        // running over Wi-Fi gives 2, not 3; a network with none of the three transports, such as
        // ethernet, stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        result = 2;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = 1;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        result = 3;
                    }
                }
            }
        } else {
            // Before API 23 the deprecated NetworkInfo type is used; other types likewise leave
            // the result at 0.
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        result = 2;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        result = 1;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
                        result = 3;
                    }
                }
            }
        }
        return result;
    }

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        // A new random client id on each creation means the broker sees a new client, so a
        // non-clean session from an earlier run is not resumed.
        mqttClientId = MqttClient.generateClientId();
        mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), server, mqttClientId);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        Notification notification = getServiceNotification("");
        // On API 26+ the channel must exist before startForeground, hence the call order; id 1
        // does not clash with the message notification ids 10 to 13.
        startForeground(1, notification);

        doClientConnection();

        // If the system kills the service, it is not recreated until something calls startService
        // again, as MainActivity does on launch.
        return Service.START_NOT_STICKY;
    }

    private Notification getServiceNotification(String message) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the ongoing service notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // setGroupSummary makes this notification the summary of the group that the message
        // notifications join through setGroup.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{0L})
                .setSound(null)
                .setGroup(NOTIFICATION_GROUP_NAME)
                .setGroupSummary(true)
                .build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This importance covers every notification posted on the channel, the message
            // notifications included; calling this again with the same id keeps a single channel,
            // so running it on each start is fine.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel serviceChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Foreground Service Channel",
                    importance
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs the event; nothing here stops the service when its task is removed.
        db.addLog("MyMqttService: onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Clears instance so isInstanceCreated returns false afterwards, and lets the client go, as the
     * next creation makes a new one.
     */
    @Override
    public void onDestroy() {
        instance = null;
        db.addLog("MyMqttService: onDestroy");
        try {
            // Disconnects only a connected client; unregisterResources below releases the client's
            // binding and receivers in either case.
            if (mqttAndroidClient.isConnected()) {
                mqttAndroidClient.disconnect();
            }
        } catch (MqttException e) {
            db.addLog("Mqtt disconnection error: " + e.getMessage());
        }
        mqttAndroidClient.unregisterResources();
    }

    public static void sendMessage(String topic, String message) {
        // Publishes retained by default, so the broker hands the last value to anyone who
        // subscribes later.
        sendMessage(topic, message, true);
    }

    public static void sendMessage(String topic, String message, boolean retained) {
        MqttMessage connMessage = new MqttMessage();
        // Encoded with the platform default charset; QoS 2 asks for exactly-once delivery.
        connMessage.setPayload(message.getBytes());
        connMessage.setQos(2);
        connMessage.setRetained(retained);

        try {
            // Publishes through the static client, so the service must have been created; a
            // failure is logged, not rethrown.
            mqttAndroidClient.publish(topic, connMessage);
        } catch (MqttException e) {
            db.addLog("sendMessage error:!" + e.getMessage());
        }
    }


    private void dispatchMessage(String topic, MqttMessage message) {
        String notificationTitle = "";
        String notificationMessage = "";

        String messageString = new String(message.getPayload());
        Class<?> notificationClass = null;
        int notificationId = 2;

        // The previous value decides whether to notify. The first message on a topic (null) only
        // records the value, so retained values arriving right after subscribing fill the map
        // silently. The same value again, compared ignoring case, does not notify either: "OFF"
        // then "ON" notifies, "ON" then "on" does not.
        String oldSettingValue = ApplicationSettings.getIstance().get(topic);

        boolean createNotify = false;
        if (oldSettingValue != null && !oldSettingValue.equalsIgnoreCase(messageString)) {
            createNotify = true;
        }
        ApplicationSettings.getIstance().set(topic, messageString);

        // Sent for every message, changed or not, so listening screens can read the new values
        // from ApplicationSettings.
        Intent intent = new Intent("REFRESH_UI_EVENT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // A changed value on a topic not listed below reaches the default branch and returns
        // without a notification.
        if (createNotify) {
            switch (topic) {
                case "giardino/irrigazione/ovest/zona1/status":
                    notificationTitle = "Irrigazione";
                    // Any payload other than "ON", ignoring case, gets the "terminata" text.
                    notificationMessage = messageString.equalsIgnoreCase("ON") ? "Irrigazione giardino fronte casa avvivata" : "Irrigazione giardino fronte casa terminata";
                    notificationClass = WateringActivity.class;
                    // Each zone has its own id from 10 to 13, so a new message replaces that
                    // zone's earlier notification instead of adding another.
                    notificationId = 10;
                    break;
                case "giardino/irrigazione/est/zona1/status":
                    notificationTitle = "Irrigazione";
                    notificationMessage = messageString.equalsIgnoreCase("ON") ? "Irrigazione giardino retro casa zona 1 avvivata" : "Irrigazione giardino retro casa zona 1 terminata";
                    notificationClass = WateringActivity.class;
                    notificationId = 11;
                    break;
                case "giardino/irrigazione/est/zona2/status":
                    notificationTitle = "Irrigazione";
                    notificationMessage = messageString.equalsIgnoreCase("ON") ? "Irrigazione giardino retro casa zona 2 avvivata" : "Irrigazione giardino retro casa zona 2 terminata";
                    notificationClass = WateringActivity.class;
                    notificationId = 12;
                    break;
                case "giardino/irrigazione/est/zona3/status":
                    notificationTitle = "Irrigazione";
                    notificationMessage = messageString.equalsIgnoreCase("ON") ? "Irrigazione giardino retro casa zona 3 avvivata" : "Irrigazione giardino retro casa zona 3 terminata";
                    notificationClass = WateringActivity.class;
                    notificationId = 13;
                    break;
                default:
                    // No notification for topics without a target activity
                    return;
            }

            Intent actionIntent = new Intent(getApplicationContext(), notificationClass);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Adds the target activity's declared parents below it, so Back goes to a parent
            // instead of leaving the app; every zone uses request code 0 with FLAG_UPDATE_CURRENT,
            // so they share one PendingIntent, and all four open the same activity.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack
            stackBuilder.addNextIntentWithParentStack(actionIntent);
            // Gets a PendingIntent containing the entire back stack
            PendingIntent wateringPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // No content intent is set, so the "open" action button is what opens the watering
            // screen.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationMessage)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setGroup(NOTIFICATION_GROUP_NAME)
                    .addAction(R.drawable.ic_stat_name, getString(R.string.open), wateringPendingIntent);

            notificationManager.notify(notificationId, builder.build());
        }

    }


}
