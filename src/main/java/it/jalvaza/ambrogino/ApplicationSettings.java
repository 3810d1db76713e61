/*
 * Keeps a process-wide in-memory map from topic string to its latest value, reached through a
 * lazily created single instance; nothing is saved, so every value is lost when the process ends.
 */
package it.jalvaza.ambrogino;

import java.util.HashMap;
import java.util.Map;

public class ApplicationSettings {
    private static ApplicationSettings istance = null;
    private Map<String, String> settings = new HashMap<>();

    private ApplicationSettings() {

    }

    public static ApplicationSettings getIstance() {
        if (istance == null) {
            istance = new ApplicationSettings();
        }
        return istance;
    }

    public void set(String topic, String value) {
        settings.put(topic, value);
    }

    public String get(String topic) {
        return settings.get(topic);
    }
}
