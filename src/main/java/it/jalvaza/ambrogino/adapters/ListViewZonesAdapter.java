/*
 * Feeds a ListView with one editable row per zone: the zone's name, a minutes picker and a seconds
 * picker. getView loads the pickers from the zone's duration in seconds and attaches a listener
 * that writes the pickers' total back into that same Zone object. The list given at construction
 * therefore holds the edited durations.
 */
package it.jalvaza.ambrogino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import it.jalvaza.ambrogino.R;
import it.jalvaza.ambrogino.model.Zone;

import java.util.List;

public class ListViewZonesAdapter extends BaseAdapter {

    private Context context = null;
    private List<Zone> zones = null;

    public ListViewZonesAdapter(Context context, List<Zone> zones) {
        this.context = context;
        this.zones = zones;
    }

    @Override
    public int getCount() {
        return this.zones.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.zones.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return this.zones.get(pos).getId();
    }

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

            thisRow = inflater.inflate(R.layout.wateringzone_list_row, viewGroup, false);
        }

        TextView tvZona = thisRow.findViewById(R.id.tvZona);
        NumberPicker tpMinuti = thisRow.findViewById(R.id.tpMinuti);
        NumberPicker tpSecondi = thisRow.findViewById(R.id.tpSecondi);

        // Minutes run from 0 to 9, so a row can show at most 9:55.
        tpMinuti.setMaxValue(9);
        tpMinuti.setMinValue(0);

        // seconds picker shows 0..55 in 5-second steps
        tpSecondi.setMinValue(0);
        tpSecondi.setMaxValue(11);
        String[] nums = new String[12];

        // Index i displays i*5, so the picker value is a 5-second step count, not seconds.
        for (int i = 0; i <= 11; i++) {
            nums[i] = String.valueOf(i * 5);
        }

        tpSecondi.setDisplayedValues(nums);

        Zone thisZone = this.zones.get(position);

        tvZona.setText(thisZone.getName());

        // The duration must be whole seconds as text, and parseInt throws on anything else,
        // including the "A" that the event adapter accepts. Seconds are floored to a 5-second
        // index: 127 gives minutes 2 and index 1, shown as 5, so the extra 2 seconds are not
        // shown.
        int seconds = Integer.parseInt(thisZone.getDuration());
        tpMinuti.setValue(seconds / 60);
        tpSecondi.setValue((seconds % 60) / 5);

        // The zone keeps what the user turns, as the row is reused for other zones off screen.
        NumberPicker.OnValueChangeListener keepDuration = (picker, oldValue, newValue) ->
                thisZone.setDuration(String.valueOf(tpMinuti.getValue() * 60 + tpSecondi.getValue() * 5));
        // Whichever picker moves, the zone stores minutes*60 + index*5, e.g. minutes 1 and index 3
        // store "75". Setting the listener here replaces the one a recycled row held for its
        // previous zone.
        tpMinuti.setOnValueChangedListener(keepDuration);
        tpSecondi.setOnValueChangedListener(keepDuration);

        return thisRow;
    }
}
