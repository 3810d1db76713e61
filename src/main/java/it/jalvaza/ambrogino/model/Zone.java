package it.jalvaza.ambrogino.model;

/**
 * One zone of a watering event: its position, its label and its duration in seconds as text.
 */
public class Zone {
    int id;
    String name;
    String duration;

    public Zone(int id, String name, String duration) {
        this.id = id;
        this.name = name;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
