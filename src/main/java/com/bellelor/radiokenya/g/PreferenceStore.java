/*
 * Wraps the "PREFS" SharedPreferences. It holds flags and counters for first run, sessions, rating
 * and the privacy-policy prompt, plus reminders, favourites and the last station stored as
 * ObjectSerializer strings. Each list change reads the whole list, builds a new list and writes it
 * back with commit(). Reminders and favourites are matched by stationId, so stored entries need a
 * non-null stationId.
 */
package com.bellelor.radiokenya.g;

import android.content.Context;

import com.bellelor.radiokenya.f.Reminder;
import com.bellelor.radiokenya.f.Station;

import java.io.IOException;
import java.util.ArrayList;

public class PreferenceStore  {

    /**
     * Every read and write goes through this context's "PREFS" file.
     */
    private Context context;

    public PreferenceStore(Context con) {
        context = con;
    }

    public boolean isFirstRun() {
        return context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getBoolean("isFirstRun", true);
    }

    public void setFirstRun(boolean isFirstRun) {
        // commit() writes synchronously and returns a success flag, which is ignored here and in
        // the other setters.
        context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", isFirstRun).commit();
    }

    /**
     * Starts from 0 when no count is stored, so the first call stores 1.
     */
    public void incrementSessionCount() {
        int sc = getSessionCount();
        sc++;
        context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putInt("session_count", sc).commit();
    }

    public int getSessionCount() {
        return context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getInt("session_count", 0);
    }

    public void markRated() {
        context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putBoolean("hasRated", true).commit();
    }

    public boolean hasRated() {
        return context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getBoolean("hasRated", false);
    }

    /**
     * Defaults to true, so the prompt counts as due until setShowPrivacyPolicy(false) is stored.
     */
    public boolean shouldShowPrivacyPolicy() {
        return context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getBoolean("showPrivacyPolicy", true);
    }

    public void setShowPrivacyPolicy(boolean show) {
        context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putBoolean("showPrivacyPolicy", show).commit();
    }

    public ArrayList<Reminder> getReminders() {
        try {
            // The default is a serialized empty ArrayList<Station>; generics are erased, so it
            // deserializes to an empty list usable as ArrayList<Reminder>. Any exception,
            // including a failed cast, yields a fresh empty list.
            return (ArrayList<Reminder>) ObjectSerializer.deserialize(
                    context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                            .getString("reminder", ObjectSerializer.serialize(new ArrayList<Station>())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<Reminder>();
    }

    public Reminder getReminderForStation(Station station) {

        // Returns the first reminder whose stationId equals the station's stationId.
        for (Reminder reminder : getReminders()) {
            if (reminder.stationId.equals(station.stationId)) {
                return reminder;
            }
        }
        // When nothing matches, an empty Reminder is returned instead of null; hasReminder tells
        // the two cases apart.
        return new Reminder();
    }

    public void setReminder(Reminder reminder) {
        ArrayList<Reminder> reminders = getReminders();

        // This replaces by stationId: stored [A(s1), B(s2)] plus C(s1) becomes [B, C], so the new
        // reminder always ends up last.
        ArrayList<Reminder> filteredReminders = new ArrayList<>();

        for (Reminder r : reminders) {
            if (!r.stationId.equals(reminder.stationId)) {
                filteredReminders.add(r);
            }
        }

        filteredReminders.add(reminder);
        try {
            context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("reminder", ObjectSerializer.serialize(filteredReminders)).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addFavourite(Station station) {
        ArrayList<Station> favouriteStations = getFavourites();
        // There is no duplicate check, so adding a station twice stores it twice; removeFavourite
        // drops every copy with that id.
        favouriteStations.add(station);
        try {
            context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("favourites", ObjectSerializer.serialize(favouriteStations)).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void removeFavourite(String stationId) {
        ArrayList<Station> favouriteStations = getFavourites();

        ArrayList<Station> favouriteFilteredStations = new ArrayList<>();

        for (Station s : favouriteStations) {
            if (!s.stationId.equals(stationId)) {
                favouriteFilteredStations.add(s);
            }
        }

        try {
            context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("favourites", ObjectSerializer.serialize(favouriteFilteredStations)).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void removeReminder(Reminder reminder) {
        ArrayList<Reminder> favouriteReminders = getReminders();

        ArrayList<Reminder> favouriteFilteredReminders = new ArrayList<>();

        // Drops every stored reminder whose stationId matches, not only the object passed in.
        for (Reminder r : favouriteReminders) {
            if (!r.stationId.equals(reminder.stationId)) {
                favouriteFilteredReminders.add(r);
            }
        }

        try {
            context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("reminder", ObjectSerializer.serialize(favouriteFilteredReminders)).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Station> getFavourites() {
        try {
            // Missing key: the default is a serialized empty list. Failures also end in a new
            // empty list.
            return (ArrayList<Station>) ObjectSerializer.deserialize(
                    context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                            .getString("favourites", ObjectSerializer.serialize(new ArrayList<Station>())));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return new ArrayList<Station>();
    }

    public void saveStation(Station station) {
        try {
            // A null station serializes to "", and getStation then deserializes that to null and
            // returns null.
            context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("station", ObjectSerializer.serialize(station)).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Station getStation() {
        try {
            // When no station has been saved, the default is a serialized new Station, so a
            // Station with default fields is returned.
            return (Station) ObjectSerializer.deserialize(
                    context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                            .getString("station", ObjectSerializer.serialize(new Station())));
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return new Station();
    }

    // true when a reminder exists for the station
    public boolean hasReminder(Station station) {
        ArrayList<Reminder> reminders = getReminders();

        for (Reminder r : reminders) {
            if (r.stationId.equals(station.stationId)) {
                return true;
            }
        }
        return false;
    }
}
