/*
 * Feeds a ListView with one row per upcoming watering event, keeping the given list itself rather
 * than a copy. getView reuses a recycled row or inflates a new one, then writes a day-and-time
 * label and a line of per-zone durations built by formatDuration.
 */
package it.jalvaza.ambrogino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.jalvaza.ambrogino.R;
import it.jalvaza.ambrogino.model.WateringEvent;

import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;

public class ListViewNextWateringEventAdapter extends BaseAdapter {

    private Context context = null;
    private List<WateringEvent> wateringEvents = null;

    public ListViewNextWateringEventAdapter(Context context, List<WateringEvent> wateringEvents) {
        this.context = context;
        this.wateringEvents = wateringEvents;
    }

    @Override
    public int getCount() {
        return this.wateringEvents.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.wateringEvents.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return this.wateringEvents.get(pos).getId();
    }

    /**
     * Returns AUTO for the marker "A" in any letter case, otherwise reads whole seconds as
     * zero-padded minutes and seconds, e.g. "125" gives "02:05". %02d only pads, so 6000 gives
     * "100:00". Any other text makes parseInt throw NumberFormatException.
     */
    private String formatDuration(String s) {

        if (s.equalsIgnoreCase("A"))
            return "AUTO";

        int seconds = Integer.parseInt(s);
        int min, sec;

        min = seconds / 60;
        sec = seconds % 60;

        return String.format("%02d", min) + ":" + String.format("%02d", sec);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View thisRow = view;

        if (thisRow == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);

            thisRow = inflater.inflate(R.layout.wateringevent_list_row, viewGroup, false);
        }

        TextView dayHourTextView = thisRow.findViewById(R.id.tvZona);
        TextView durationsTextView = thisRow.findViewById(R.id.durata);

        WateringEvent thisWateringEvent = this.wateringEvents.get(position);

        // getWeekdays() is 1-based with Sunday at index 1, so weekDay 0 or 7 gives Sunday and 1
        // gives Monday.
        String weekday = new DateFormatSymbols(Locale.ITALIAN).getWeekdays()[(thisWateringEvent.getWeekDay() % 7) + 1];

        // A relative day replaces the name: 0 shows the today string and 1 the tomorrow string.
        if (thisWateringEvent.getNextDayNum() == 0)
            weekday = context.getString(R.string.today);

        if (thisWateringEvent.getNextDayNum() == 1)
            weekday = context.getString(R.string.tomorrow);

        // Only the first letter is raised, e.g. "lunedì" becomes "Lunedì".
        dayHourTextView.setText(weekday.substring(0, 1).toUpperCase() + weekday.substring(1) + " " + thisWateringEvent.getStartTime());

        // The pipe is escaped because split takes a regex. Each piece is one zone in order, so
        // "90|A" gives "Zona 1: 01:30" then "Zona 2: AUTO", each followed by three tabs.
        String[] durations = thisWateringEvent.getDurations().split("\\|");
        String durationString = "";
        for (int i = 0; i < durations.length; i++) {
            durationString += "Zona " + (i + 1) + ": " + formatDuration(durations[i]) + "\t\t\t";
        }

        durationsTextView.setText(durationString);

        return thisRow;
    }
}
