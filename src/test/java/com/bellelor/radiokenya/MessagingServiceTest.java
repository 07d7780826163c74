/*
 * Robolectric tests that feed MessagingService a RemoteMessage built from a Bundle and read back
 * the one notification it posts. The checks cover which title and text win between the data pairs
 * and the notification block. They also cover the "action" extra in the intent that opens
 * MainActivity.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bellelor.radiokenya.fcm.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Push messages become notifications that open MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /** Delivers a message with a notification block (when title is given) and data pairs; returns the notification posted. */
    private static Notification receive(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        // The sender key plus the gcm.n. keys below make RemoteMessage carry a notification block
        // with this title and body.
        bundle.putString("from", "sender");
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        // The remaining arguments are read as key and value pairs, for example "action" then "3".
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        List<Notification> posted = shadowOf((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must be posted per call, which is why a test that sends twice
        // clears the first notification in between.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void dataTitleMessageAndActionMakeTheNotification() {
        // The data title, message and numeric action take precedence over the block's title and
        // body.
        Notification notification = receive("Block title", "Block body", "title", "New show", "message", "Tonight at nine", "action", "3");
        assertEquals("New show", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Tonight at nine", text(notification, Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("action", 0));
    }

    @Test
    public void aLaterMessageOpensWithItsOwnAction() {
        receive("First", "Body", "action", "3");
        // Clears the first notification so the single-notification check in receive holds for the
        // second message.
        TestApp.app().getSystemService(NotificationManager.class).cancelAll();
        Notification later = receive("Second", "Body", "action", "5");
        // The second notification's tap intent must carry its own action, 5, and not the first
        // message's 3.
        assertEquals(5, shadowOf(later.contentIntent).getSavedIntent().getIntExtra("action", 0));
    }

    @Test
    public void notificationBlockAloneGivesTitleAndBody() {
        Notification notification = receive("Block title", "Block body");
        assertEquals("Block title", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Block body", text(notification, Notification.EXTRA_TEXT));
        // With no action pair the intent carries -1, not the getIntExtra default of 0.
        assertEquals(-1, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("action", 0));
    }

    @Test
    public void nonNumericActionKeepsTheNotificationBlock() {
        // A non-numeric action makes the service ignore the data pairs, keeping the block's title
        // and body.
        Notification notification = receive("Block title", "Block body", "title", "Ignored", "message", "Ignored", "action", "open");
        assertEquals("Block title", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Block body", text(notification, Notification.EXTRA_TEXT));
    }
}
