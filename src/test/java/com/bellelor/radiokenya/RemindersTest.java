/*
 * Tests drive a reminder from a station row's reminder button through a TimePickerDialog and a day
 * dialog, then check PreferenceStore, the AlarmManager schedule and the Reminders tab rows.
 * setReminder saves in the static prefilled the time the picker opened with, so a test can see
 * what the dialog offered. Alarms are read from the ShadowAlarmManager. The last test hands a
 * scheduled alarm's saved Intent to AlarmReceiver and follows the notification's content intent
 * back into MainActivity.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellelor.radiokenya.broadcast.AlarmReceiver;
import com.bellelor.radiokenya.f.Reminder;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.nodemtech.radiobrasil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Setting, listing and deleting reminders, and the alarm that opens the station. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Overwritten by each setReminder as hour and minute without zero padding, so 8 and 0 give
     * "8:0".
     */
    private static String prefilled;

    /** Taps the station's reminder button, sets the time, ticks the days and answers the day dialog. */
    private static void setReminder(MainActivity activity, String station, int hour, int minute, boolean ok, int... days) {
        reminderButton(activity, station).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Read before updateTime, so it holds the time the dialog opened with, not the one the
        // test sets.
        prefilled = shadowOf(time).getHourOfDay() + ":" + shadowOf(time).getMinute();
        time.updateTime(hour, minute);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the day dialog appear after the time dialog closes.
        TestApp.idle();
        AlertDialog dayDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Day indexes start at Monday: 0 is Monday, 2 Wednesday, 4 Friday and 6 Sunday.
        assertEquals("Monday", dayDialog.getListView().getAdapter().getItem(0).toString());
        for (int day : days) {
            shadowOf(dayDialog).clickOnItem(day);
        }
        // ok picks the positive button, which saves, or the negative one, which cancels.
        dayDialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
    }

    /**
     * Finds the laid-out row whose txtName equals the station name. Rows without txtName are
     * skipped, and a missing row throws AssertionError.
     */
    private static ImageView reminderButton(MainActivity activity, String station) {
        RecyclerView list = TestApp.stationList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtName);
            if (name != null && station.contentEquals(name.getText())) {
                return list.getChildAt(i).findViewById(R.id.btnReminder);
            }
        }
        throw new AssertionError("no row " + station);
    }

    /**
     * Builds the filter the button is expected to carry; assertEquals relies on
     * PorterDuffColorFilter comparing color and mode.
     */
    private static ColorFilter tint(int color) {
        return new PorterDuffColorFilter(TestApp.app().getColor(color), PorterDuff.Mode.SRC_IN);
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Lays the list out in a 1000 by 5000 px box so RecyclerView creates row views. Each row
     * becomes name, time and days joined by spaces.
     */
    private static List<String> rows(View page) {
        RecyclerView list = page.findViewById(R.id.rcReminders);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.txtName)).getText() + " " + ((TextView) row.findViewById(R.id.txtTime)).getText()
                    + " " + ((TextView) row.findViewById(R.id.txtDays)).getText());
        }
        return rows;
    }

    @Test
    public void setsListsSortsAndDeletesReminders() {
        MainActivity activity = TestApp.start();
        // A station without a reminder shows a grey button, and it turns accent-coloured once one
        // is saved.
        assertEquals(tint(R.color.colorGrey), reminderButton(activity, "Radio 02").getColorFilter());
        setReminder(activity, "Radio 02", 7, 30, true, 0, 2);
        assertEquals(tint(R.color.colorAccent), reminderButton(activity, "Radio 02").getColorFilter());
        List<Reminder> stored = new PreferenceStore(activity).getReminders();
        assertEquals(1, stored.size());
        // Stored time is zero-padded 24-hour text, and days are stored as three-letter codes.
        assertEquals("07:30", stored.get(0).time);
        assertEquals(List.of("MON", "WED"), stored.get(0).days);
        assertEquals("st02", stored.get(0).stationId);
        List<Integer> alarmDays = new ArrayList<>();
        // One repeating alarm per ticked day, each at 07:30 and repeating every 7 × 24 × 60 × 60 ×
        // 1000 = 604,800,000 ms. Days are sorted because the alarm order is not fixed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(7 * 24 * 60 * 60 * 1000L, alarm.getIntervalMs());
            assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, when.get(Calendar.MINUTE));
            alarmDays.add(when.get(Calendar.DAY_OF_WEEK));
        }
        alarmDays.sort(null);
        assertEquals(List.of(Calendar.MONDAY, Calendar.WEDNESDAY), alarmDays);

        setReminder(activity, "Radio 01", 9, 0, true, 4);
        // Friday for Radio 01 adds a third alarm to Radio 02's two.
        assertEquals(3, alarms().size());
        View page = TestApp.tab(activity, R.id.nav_reminders);
        // Rows show 12-hour time with AM and full day names. The later-added Radio 01 is listed
        // first even though its time is later.
        assertEquals(List.of("Radio 01 09:00 AM Friday", "Radio 02 07:30 AM Monday, Wednesday"), rows(page));

        RecyclerView list = page.findViewById(R.id.rcReminders);
        // Deleting the second row before the first keeps each index valid after a removal.
        list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        // Deleting both reminders cancels all three alarms and empties the store.
        assertEquals(0, alarms().size());
        assertTrue(new PreferenceStore(activity).getReminders().isEmpty());
        // Leaving the tab and returning reloads the page, which then shows its empty layout.
        TestApp.tab(activity, R.id.nav_explore);
        assertEquals(View.VISIBLE, TestApp.tab(activity, R.id.nav_reminders).findViewById(R.id.lyEmpty).getVisibility());
    }

    @Test
    public void cancellingTheDaysSavesNothingAndASecondReminderReplacesTheFirst() {
        MainActivity activity = TestApp.start();
        // Cancelling the day dialog after picking a time must save neither a reminder nor an
        // alarm.
        setReminder(activity, "Radio 02", 7, 30, false, 0);
        assertTrue(new PreferenceStore(activity).getReminders().isEmpty());
        assertTrue(alarms().isEmpty());

        setReminder(activity, "Radio 02", 7, 30, true, 0, 2);
        // With no reminder stored, the picker opens at 8:00.
        assertEquals("8:0", prefilled);
        // The picker opens at the stored 7:30 and the day dialog starts with the stored MON and
        // WED ticked. Clicking index 0 unticks Monday, so the saved replacement keeps only WED at
        // 21:15.
        setReminder(activity, "Radio 02", 21, 15, true, 0);
        assertEquals("7:30", prefilled);
        List<Reminder> stored = new PreferenceStore(activity).getReminders();
        assertEquals(1, stored.size());
        assertEquals("21:15", stored.get(0).time);
        assertEquals(List.of("WED"), stored.get(0).days);
    }

    @Test
    public void theAlarmNotifiesAndItsTapPlaysTheStation() {
        MainActivity activity = TestApp.start();
        // Index 6 ticks Sunday, giving one alarm at 18:05.
        setReminder(activity, "Radio 03", 18, 5, true, 6);
        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
        // Calls the receiver directly with the alarm's intent instead of waiting for AlarmManager
        // to fire it.
        new AlarmReceiver().onReceive(TestApp.app(), alarm);
        List<Notification> posted = shadowOf((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Radio 03", posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        // The notification's content intent targets MainActivity, and launching with it makes the
        // service take st03.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MainActivity> controller = TestApp.start(true, open);
        assertEquals("st03", TestApp.service.getStation().stationId);
        // After tapping Radio 05, a pause and resume must not replay the launch intent's station,
        // so st05 stays.
        TestApp.tapStation(controller.get(), "Radio 05");
        controller.pause().resume();
        TestApp.idle();
        assertEquals("st05", TestApp.service.getStation().stationId);
    }
}
