/*
 * Holds one scheduled watering, with JSON keys named by the Gson annotations on its getters. The
 * events adapter reads it: durations is a pipe-separated list of per-zone seconds or "A", weekDay
 * picks the weekday name, and nextDayNum 0 or 1 swaps that name for today or tomorrow.
 */
package it.jalvaza.ambrogino.model;

import com.google.gson.annotations.SerializedName;

public class WateringEvent {
    /**
     * Any value other than 0 or 1 leaves the weekday name in place.
     */
    int nextDayNum;
    long id;
    String garden;
    String durations;
    String startTime;
    String days;
    /**
     * The adapter takes this mod 7 and adds one, so 0 and 7 both mean Sunday.
     */
    int weekDay;

    /**
     * Fields keep Java defaults, 0 and null, until setters or a deserializer fill them.
     */
    public WateringEvent() {
    }

    @SerializedName("nextDayNum")
    public int getNextDayNum() {
        return nextDayNum;
    }

    public void setNextDayNum(int nextDayNum) {
        this.nextDayNum = nextDayNum;
    }

    @SerializedName("id")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SerializedName("garden")
    public String getGarden() {
        return garden;
    }

    public void setGarden(String garden) {
        this.garden = garden;
    }

    @SerializedName("durations")
    public String getDurations() {
        return durations;
    }

    public void setDurations(String durations) {
        this.durations = durations;
    }

    @SerializedName("startTime")
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    @SerializedName("days")
    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    @SerializedName("weekDay")
    public int getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(int weekDay) {
        this.weekDay = weekDay;
    }

    public WateringEvent(int nextDayNum, long id, String garden, String durations, String startTime, String days, int weekDay) {
        this.nextDayNum = nextDayNum;
        this.id = id;
        this.garden = garden;
        this.durations = durations;
        this.startTime = startTime;
        this.days = days;
        this.weekDay = weekDay;
    }

}
