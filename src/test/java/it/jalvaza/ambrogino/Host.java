package it.jalvaza.ambrogino;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, and no more: binds paho's service, creates
 * the service that the app started, reports it running, lets the main looper run.
 */
public class Host {
    static ServiceController<MqttService> paho;
    static ServiceController<MyMqttService> service;

    /** Android returns an ArrayList here, which the app casts to. */
    @Implements(ActivityManager.class)
    public static class ShadowRunningServices extends ShadowActivityManager {
        @Implementation
        @Override
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            return new ArrayList<>(super.getRunningServices(maxNum));
        }
    }

    /** Creates and starts the service that the app asked for, with paho's service bound. */
    static MyMqttService startRequestedService() {
        Application app = RuntimeEnvironment.getApplication();
        paho = Robolectric.buildService(MqttService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                paho.get().onBind(new Intent(app, MqttService.class)));
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MyMqttService.class, started).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        return service.get();
    }

    /** Disconnects from the broker and forgets the service, as Android would on stopping them. */
    static void stopServices() {
        if (service != null) {
            service.destroy();
            paho.destroy();
            service = null;
            ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
            shadowOf(am).setServices(Collections.emptyList());
        }
    }

    /** Lets the main looper run until the condition holds; false after ten seconds. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * A watering server for the tests, which the app is pointed at: answers each path with the
     * JSON given (404 for others) and keeps the bodies it receives.
     */
    static HttpServer wateringServer(Map<String, String> answers, List<String> received) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = answers.get(exchange.getRequestURI().getPath());
            byte[] body = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("watering.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        RetrofitClientInstance.retrofit = null;
        return server;
    }

    /** Publishes as mosquitto_pub would. */
    static void publish(String topic, String payload, boolean retained) throws Exception {
        MqttClient client = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes(), 1, retained);
        client.disconnect();
        client.close();
    }
}
