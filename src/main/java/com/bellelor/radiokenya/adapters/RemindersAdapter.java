/*
 * Shows saved reminders in a RecyclerView, each row with the station name, the time in 12-hour
 * form and the expanded day names joined by commas. The delete button removes the reminder from
 * the PreferenceStore and cancels its alarms through AlarmScheduler. It then drops the row from
 * the adapter's list with a single-row removal notice.
 */
package com.bellelor.radiokenya.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bellelor.radiokenya.f.Reminder;
import com.bellelor.radiokenya.g.AlarmScheduler;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.nodemtech.radiobrasil.R;

import java.util.ArrayList;

/**
 * Reminder rows with station, time and days; delete removes the reminder and its alarms.
 */
public class RemindersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private ArrayList<Reminder> reminders;

    public RemindersAdapter(Activity activity, ArrayList<Reminder> reminders) {
        this.activity = activity;
        this.reminders = reminders;
    }

    public void updateReminders(ArrayList<Reminder> list) {
        reminders = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass serves; the row's
        // views are looked up by id on each bind.
        return new RecyclerView.ViewHolder(activity.getLayoutInflater().inflate(R.layout.item_reminder, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Reminder reminder = reminders.get(position);
        ArrayList<String> days = new ArrayList<>();
        // Stored day codes, such as "MON" from StationAdapter's DAYS, are turned into full names
        // before joining.
        for (String day : reminder.days) {
            days.add(AlarmScheduler.expandDayName(day));
        }
        ((TextView) holder.itemView.findViewById(R.id.txtName)).setText(reminder.station.name);
        ((TextView) holder.itemView.findViewById(R.id.txtTime)).setText(AlarmScheduler.to12HourTime(reminder.time));
        ((TextView) holder.itemView.findViewById(R.id.txtDays)).setText(TextUtils.join(", ", days));
        holder.itemView.findViewById(R.id.btnDelete).setOnClickListener(view -> {
            new PreferenceStore(activity).removeReminder(reminder);
            AlarmScheduler.cancelAlarms(activity, reminder);
            // Looks up the reminder's current index instead of using the bound position, which
            // goes stale once rows above it have been removed.
            int index = reminders.indexOf(reminder);
            reminders.remove(index);
            notifyItemRemoved(index);
        });
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }
}
