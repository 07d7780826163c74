package com.bellelor.radiokenya.g;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bellelor.radiokenya.broadcast.AlarmReceiver;
import com.bellelor.radiokenya.f.Reminder;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Each reminder weekday gets its own weekly alarm, which broadcasts to AlarmReceiver with the
 * serialized reminder in the "show" extra.
 */
public class AlarmScheduler {

    /**
     * Extras are ignored when matching PendingIntents. The action "alarm_<trimmed title>_<day>",
     * the receiver and request code 0 (weekly) or 1 (one-off) must match scheduling, so reminders
     * with the same trimmed title share alarms. A null title throws.
     */
    public static void cancelAlarm(Context context, Reminder reminder, int day) {
        /* Request code for future PendingIntent */
        int reminderRequestCode = 0;
        /* Broadcast intent delivered to AlarmReceiver */
        Intent intent = new Intent().setClass(context, AlarmReceiver.class);
        try {
            intent.putExtra("show", ObjectSerializer.serialize(reminder));
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.setAction("alarm_"+reminder.title.trim()+"_"+day);
        intent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

        /* Same pending intent as the one used when scheduling */
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                reminderRequestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        /* Cancel the alarm for this weekday */
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        alarmManager.cancel(PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancelAlarms(Context context, Reminder reminder) {
        // Calendar.DAY_OF_WEEK numbering runs from SUNDAY 1 to SATURDAY 7. Unrecognised names fall
        // through to 0.
        for (String day : reminder.days) {
            int d = 0;
            if (day.equals("MON")) d = 2;
            if (day.equals("TUE")) d = 3;
            if (day.equals("WED")) d = 4;
            if (day.equals("THU")) d = 5;
            if (day.equals("FRI")) d = 6;
            if (day.equals("SAT")) d = 7;
            if (day.equals("SUN")) d = 1;
            AlarmScheduler.cancelAlarm(context, reminder, d);
        }

    }

    /**
     * Turns "MON" into "Monday" in the default locale. It returns null when the abbreviation does
     * not parse in that locale.
     */
    public static String expandDayName(String day) {
        SimpleDateFormat inSDF = new SimpleDateFormat("EEE");
        SimpleDateFormat outSDF = new SimpleDateFormat("EEEE");

        try {
            Date date = inSDF.parse(day);
            return outSDF.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns "14:30" into "02:30 PM", with the AM/PM text taken from the default locale. It returns
     * null on a parse failure.
     */
    public static String to12HourTime(String time) {
        SimpleDateFormat inSDF = new SimpleDateFormat("HH:mm");
        SimpleDateFormat outSDF = new SimpleDateFormat("hh:mm a");

        try {
            Date date = inSDF.parse(time);
            return outSDF.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void scheduleAlarms(Context context, Reminder reminder, boolean scheduleNow) {
        String time = reminder.time;
        // The time must be "H:mm" or "HH:mm". Otherwise NumberFormatException or
        // ArrayIndexOutOfBoundsException reaches the caller.
        int hour = Integer.parseInt(time.split(":")[0]);
        int minute = Integer.parseInt(time.split(":")[1]);

        for (String day : reminder.days) {
            int d = 0;
            if (day.equals("MON")) d = 2;
            if (day.equals("TUE")) d = 3;
            if (day.equals("WED")) d = 4;
            if (day.equals("THU")) d = 5;
            if (day.equals("FRI")) d = 6;
            if (day.equals("SAT")) d = 7;
            if (day.equals("SUN")) d = 1;
            scheduleRepeatingAlarm(context, reminder, d, hour, minute);
        }

        // Check if we should schedule the notification for today
        if (scheduleNow) {

            // The one-off alarm is for today's weekday, whether or not today is in reminder.days.
            int day = 0;

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            day = cal.get(Calendar.DAY_OF_WEEK);

            // The time is not checked against now here. An alarm set in the past fires
            // immediately.
            scheduleSingleAlarm(context, reminder, day, hour, minute);
        }
    }

    /**
     * Uses the same action and request code as cancelAlarm, so that call can find this alarm.
     */
    private static void scheduleRepeatingAlarm(Context context, Reminder reminder, int dayOfWeek, int hour, int minute) {
        /* Request code for future PendingIntent */
        int reminderRequestCode = 0;
        /* Broadcast intent delivered to AlarmReceiver */
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent().setClass(context, AlarmReceiver.class);
        try {
            intent.putExtra("show", ObjectSerializer.serialize(reminder));
        } catch (IOException e) {
            e.printStackTrace();
        }
        intent.setAction("alarm_"+reminder.title.trim()+"_"+dayOfWeek);
        intent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

        /* Pending intent broadcast when the alarm fires */
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                reminderRequestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        /* Calendar for the reminder time on the given weekday */
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Setting DAY_OF_WEEK moves within the current week, whose first day depends on the
        // locale, so the result may lie in the past.
        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // Milliseconds are left from the current time.
        cal.set(Calendar.SECOND, 00);

        /* Check whether current time passed the notification time */
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            /* Set notification for next week */
            cal.add(Calendar.DAY_OF_YEAR, 7);
        }

        /* Repeat every week */
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7,
                alarmIntent);
    }

    private static void scheduleSingleAlarm(Context context, Reminder reminder, int dayOfWeek, int hour, int minute) {
        /* Request code 1 keeps this PendingIntent apart from the weekly alarm's (0) */
        int reminderRequestCode = 1;
        /* Broadcast intent delivered to AlarmReceiver */
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent().setClass(context, AlarmReceiver.class);
        try {
            intent.putExtra("show", ObjectSerializer.serialize(reminder));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Same action as the weekly alarm for this weekday; only the request code differs, so
        // setting this alarm does not replace the weekly one.
        intent.setAction("alarm_"+reminder.title.trim()+"_"+dayOfWeek);
        intent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

        /* Pending intent broadcast when the alarm fires */
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                reminderRequestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        /* Calendar for the reminder time on the given weekday */
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 00);

        /* One-off alarm */
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(),
                alarmIntent);
    }

    public static String getAppName() {
        return "RadioBR";
    }
}
