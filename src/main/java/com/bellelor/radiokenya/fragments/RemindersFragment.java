/*
 * Shows saved reminders from PreferenceStore in a RecyclerView, ordered by station name and,
 * within one station, by hour, with an empty-state layout when there are none. onCreate creates
 * the store, reads the reminders for the adapter's first list and sets up the Firestore instance
 * with default settings. onCreateView builds the list and calls loadReminders, which rereads the
 * store, sorts and hands the result to the adapter. The pager's visibility hint repeats that load,
 * which acts only once the view exists.
 */
package com.bellelor.radiokenya.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bellelor.radiokenya.adapters.RemindersAdapter;
import com.bellelor.radiokenya.e.StationListener;
import com.bellelor.radiokenya.f.Reminder;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.nodemtech.radiobrasil.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RemindersFragment extends Fragment {

    private ArrayList<Reminder> reminders;
    private FirebaseFirestore firestore;
    private RecyclerView recyclerView;
    private RemindersAdapter remindersAdapter;
    TextView messageText;
    LinearLayout emptyLayout;
    private PreferenceStore reminderStore;

    public RemindersFragment() {

    }

    /**
     * The listener argument is not kept; the instance comes from the empty constructor alone.
     */
    public static RemindersFragment newInstance(StationListener listener) {
        return new RemindersFragment();
    }

    private void loadReminders() {
        // Does nothing before onCreateView has set emptyLayout, after onCreate created the store.
        if (emptyLayout != null) {
            reminders = reminderStore.getReminders();
            // Sort by hour, then (stable) by station name
            Collections.sort(reminders, new Comparator<Reminder>() {
                @Override
                public int compare(Reminder r1, Reminder r2) {
                    // Reads the hour as the first two characters of time, so time must start with
                    // two digits, e.g. "09:30" gives 9; a shorter string or a non-numeric prefix
                    // throws.
                    return (Integer.parseInt(r1.time.substring(0, 2)) - Integer.parseInt(r2.time.substring(0, 2)));
                }
            });

            // Collections.sort is stable, so this second pass makes station name the main key and
            // keeps equal names in the hour order of the first pass; e.g. B 08, A 20, A 07 becomes
            // A 07, B 08, A 20 and then A 07, A 20, B 08.
            Collections.sort(reminders, new Comparator<Reminder>() {
                @Override
                public int compare(Reminder r1, Reminder r2) {
                    return (r1.station.name.compareTo(r2.station.name));
                }
            });
            Log.v("Reminders", "Refresh Size:" + reminders.size());
            if (reminders.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            remindersAdapter.updateReminders(reminders);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadReminders();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reminderStore = new PreferenceStore(requireActivity());
        reminders = reminderStore.getReminders();
        firestore = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .build();
        firestore.setFirestoreSettings(settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_reminders, null);
        messageText = view.findViewById(R.id.txtMessage);
        emptyLayout = view.findViewById(R.id.lyEmpty);

        recyclerView = view.findViewById(R.id.rcReminders);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // Starts with the list read in onCreate; loadReminders below replaces it with a freshly
        // read and sorted one.
        remindersAdapter = new RemindersAdapter(requireActivity(), reminders);
        recyclerView.setAdapter(remindersAdapter);
        loadReminders();
        return view;
    }

}
