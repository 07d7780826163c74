/*
 * Receives Firebase Cloud Messaging messages and turns each one into a visible notification. The
 * title and body come from the notification part, then the data map can override them and supply
 * an integer action. showNotification builds a tap intent for MainActivity that carries that
 * action, posts the notification and, on Android O and later, creates the channel first.
 */
package com.bellelor.radiokenya.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bellelor.radiokenya.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nodemtech.radiobrasil.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    private void showNotification(String title, String body, String click_action, int action) {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("action", action);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top of the stack receives the
        // intent instead of a new instance being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The action code is the request code, so a message with another action gets its own
        // PendingIntent instead of reusing an earlier one with a stale action extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), action, intent, 0);

        // On Android O and later the channel id given here is replaced below by the app-name
        // channel created there.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "radio-kenya");
        notificationBuilder.setSmallIcon(R.mipmap.radio_icon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating the channel on every message is allowed; for an id that already exists, the
            // call keeps the existing channel's importance.
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.app_name),
                    "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

            notificationBuilder.setChannelId(getString(R.string.app_name));
            notificationManager.createNotificationChannel(channel);
        }

        // The id comes from the truncated current time, so each message shows as its own
        // notification instead of replacing the last one.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        Log.d("MyFirebaseMsgService", "Data: " + remoteMessage.getData());
        Log.d("MyFirebaseMsgService", "Message data payload: " + new JSONObject(remoteMessage.getData()).toString());

        // Used when the message has neither a notification part nor a "title" data key.
        String title = "Pixi";
        String body = "";
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // Stays -1 when there is no usable "action" key, and is then also the PendingIntent
        // request code.
        int action = -1;
        if (remoteMessage.getData().size() > 0) {
            // Data values are strings, so getInt parses them: {"action":"3","message":"Hi"} gives
            // action 3 and body "Hi". A non-numeric action throws JSONException, which skips the
            // "message" and "title" reads and leaves action at -1.
            try {
                JSONObject data = new JSONObject(remoteMessage.getData());
                if (data.has("action")) {
                    action = data.getInt("action");
                }
                if (data.has("message")) {
                    body = data.getString("message");
                }
                if (data.has("title")) {
                    title = data.getString("title");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showNotification(title, body, "" , action);
    }

    @Override
    public void onNewToken(String token) {
        // No token is stored or sent here.
        super.onNewToken(token);
    }
}
