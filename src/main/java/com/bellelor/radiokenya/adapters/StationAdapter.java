/*
 * Shows stations in a RecyclerView, with an ad row wherever a placeholder station is named "AD".
 * Station rows load an image with Glide, show name and genre and pass taps to the StationListener.
 * Each row's reminder button is tinted by whether the PreferenceStore holds a reminder for that
 * station. The button starts pickReminderTime, which chains a time picker and a day-choice dialog,
 * then saves the reminder and schedules its alarms.
 */
package com.bellelor.radiokenya.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bellelor.radiokenya.e.StationListener;
import com.bellelor.radiokenya.f.Reminder;
import com.bellelor.radiokenya.f.Station;
import com.bellelor.radiokenya.g.AlarmScheduler;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nodemtech.radiobrasil.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Station rows with a reminder button, and an ad row for each "AD" placeholder.
 */
public class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_STATION = 0;
    private static final int TYPE_AD = 1;
    /**
     * Day codes in the order the day dialog lists them; reminders store these codes, and
     * AlarmScheduler.expandDayName gives their display names.
     */
    private static final String[] DAYS = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    private final Activity activity;
    private final ArrayList<Station> stations;
    private final StationListener listener;
    private final PreferenceStore prefs;

    public StationAdapter(Activity activity, ArrayList<Station> stations, StationListener listener) {
        this.activity = activity;
        // Copied, so the adapter's list changes only through updateStations and appendStations.
        this.stations = new ArrayList<>(stations);
        this.listener = listener;
        this.prefs = new PreferenceStore(activity);
    }

    public void updateStations(ArrayList<Station> list) {
        stations.clear();
        stations.addAll(list);
        notifyDataSetChanged();
    }

    public void appendStations(ArrayList<Station> list) {
        int start = stations.size();
        stations.addAll(list);
        // Notifies only the new range; for example, 20 stations plus 10 more marks positions 20 to
        // 29 as inserted.
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Ad slots are ordinary Station entries whose name is exactly "AD"; every other entry
        // binds as a station.
        return "AD".equals(stations.get(position).name) ? TYPE_AD : TYPE_STATION;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_AD ? R.layout.item_ad : R.layout.item_station;
        return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Station station = stations.get(position);
        if (getItemViewType(position) == TYPE_AD) {
            ((AdView) holder.itemView).loadAd(new AdRequest.Builder().build());
            return;
        }
        // The image URL is read from the station's description field.
        Glide.with(activity).load(station.description).into((ImageView) holder.itemView.findViewById(R.id.imgStation));
        ((TextView) holder.itemView.findViewById(R.id.txtName)).setText(station.name);
        ((TextView) holder.itemView.findViewById(R.id.txtDetail)).setText(station.genre);
        ImageView reminderButton = holder.itemView.findViewById(R.id.btnReminder);
        // Recomputed on every bind, so the notifyDataSetChanged after saving a reminder recolours
        // the button.
        int color = prefs.hasReminder(station) ? R.color.colorAccent : R.color.colorGrey;
        reminderButton.setColorFilter(activity.getResources().getColor(color), PorterDuff.Mode.SRC_IN);
        reminderButton.setOnClickListener(view -> pickReminderTime(station));
        holder.itemView.setOnClickListener(view -> listener.onStationSelected(station));
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    /**
     * Asks for the time, then the days, and saves the station's reminder with its alarms.
     */
    private void pickReminderTime(Station station) {
        Reminder existing = prefs.getReminderForStation(station);
        // A saved "HH:mm" time seeds the picker, so "07:30" gives 7 and 30; with no saved time the
        // picker opens at 08:00. This relies on getReminderForStation returning a Reminder with a
        // days list even when none is saved.
        int hour = existing.time == null ? 8 : Integer.parseInt(existing.time.split(":")[0]);
        int minute = existing.time == null ? 0 : Integer.parseInt(existing.time.split(":")[1]);
        new TimePickerDialog(activity, (picker, pickedHour, pickedMinute) -> {
            String[] names = new String[DAYS.length];
            // Starts from the saved days and is updated in place by the multi-choice callback, so
            // the OK handler reads the user's final choices.
            boolean[] checked = new boolean[DAYS.length];
            for (int i = 0; i < DAYS.length; i++) {
                names[i] = AlarmScheduler.expandDayName(DAYS[i]);
                checked[i] = existing.days.contains(DAYS[i]);
            }
            new AlertDialog.Builder(activity)
                    .setTitle(station.name)
                    .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton("OK", (dialog, which) -> {
                        Reminder reminder = new Reminder();
                        reminder.station = station;
                        reminder.stationId = station.stationId;
                        reminder.title = station.name;
                        // Zero-padded 24-hour form, so 7 and 5 give "07:05"; Locale.US keeps the
                        // digits ASCII so the split above can parse them back.
                        reminder.time = String.format(Locale.US, "%02d:%02d", pickedHour, pickedMinute);
                        // Days are added in DAYS order, whatever order they were ticked in.
                        for (int i = 0; i < DAYS.length; i++) {
                            if (checked[i]) {
                                reminder.days.add(DAYS[i]);
                            }
                        }
                        prefs.setReminder(reminder);
                        AlarmScheduler.scheduleAlarms(activity, reminder, false);
                        notifyDataSetChanged();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }, hour, minute, true).show();
    }
}
