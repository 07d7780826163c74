/*
 * Turns a reminder's alarm into a notification. The intent's "show" extra is deserialized into a
 * Reminder for its title and station id. The same string is forwarded unchanged to MainActivity
 * through the notification's tap action.
 */
package com.bellelor.radiokenya.broadcast;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bellelor.radiokenya.MainActivity;
import com.bellelor.radiokenya.f.Reminder;
import com.bellelor.radiokenya.g.ObjectSerializer;
import com.nodemtech.radiobrasil.R;

import java.io.IOException;

/**
 * Receives a reminder's alarm and posts a notification that opens MainActivity on its station.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Reminder reminder;
        try {
            reminder = (Reminder) ObjectSerializer.deserialize(intent.getStringExtra("show"));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // A string that fails to deserialize ends the broadcast with no notification posted.
            return;
        }

        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("show", intent.getStringExtra("show"));
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP removes any
        // activities stacked above an existing MainActivity.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.radio_icon)
                .setContentTitle(reminder.title)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the id matches the one given to the builder, and
        // creating a channel that already exists leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(context.getString(R.string.app_name),
                    "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH));
        }
        // Keyed by station id, so a new alarm for the same station replaces that station's earlier
        // notification.
        manager.notify(reminder.stationId.hashCode(), builder.build());
    }
}
