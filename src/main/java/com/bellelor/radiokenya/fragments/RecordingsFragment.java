/*
 * Lists the files in the app's external cache directory as recordings, newest first, in a ListView
 * with pull-to-refresh and an empty-state layout. onCreateView wires an initially empty adapter
 * and the swipe listener, then calls loadRecordings, which reads the directory, sorts it and
 * passes the files to the adapter. The same load runs on swipe, on view creation and whenever the
 * pager makes the page visible. It does nothing until the view exists, and both of its later exits
 * stop the refresh spinner.
 */
package com.bellelor.radiokenya.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bellelor.radiokenya.adapters.RecordingsAdapter;
import com.bellelor.radiokenya.e.StationListener;
import com.google.android.gms.common.util.ArrayUtils;
import com.nodemtech.radiobrasil.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecordingsFragment extends Fragment {
    private ListView listView;
    private StationListener listener;
    private RecordingsAdapter recordingsAdapter;
    private LinearLayout emptyLayout;

    private SwipeRefreshLayout swipeRefresh;

    public RecordingsFragment() {

    }

    public static RecordingsFragment newInstance(StationListener listener) {
        RecordingsFragment fg = new RecordingsFragment();
        fg.listener = listener;
        return fg;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement StationListener or the cast throws; this replaces any
        // listener given to newInstance.
        listener = (StationListener) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadRecordings();
        }
    }

    public void loadRecordings() {
        // emptyLayout is set only in onCreateView, so a visibility hint that arrives before the
        // view exists returns here without touching any view.
        if (emptyLayout == null) {
            return;
        }
        Environment.getExternalStorageDirectory();

        File file = requireActivity().getExternalCacheDir();
        // Creates the directory when it is missing, so a first run lists an empty folder and shows
        // the empty layout.
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
        // The cache dir is null when external storage is not mounted, and listFiles returns null
        // when the directory cannot be listed.
        File[] files = file == null ? null : file.listFiles();
        if (files == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        if (files.length > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        ArrayList<File> fileList = ArrayUtils.toArrayList(files);

        // Newest recordings first
        Collections.sort(fileList, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // The difference is mapped to -1, 0 or 1 rather than cast to int, which could
                // overflow for timestamps far apart; e.g. 1000 and 3000 give -2000, so -1, and the
                // older file sorts first until the reverse below flips the order.
                long ls = f1.lastModified() - f2.lastModified();
                if (ls > 0) {
                    return 1;
                } else if (ls == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        Collections.reverse(fileList);

        recordingsAdapter.updateRecordings(fileList);
        swipeRefresh.setRefreshing(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.fragment_recordings, null);
        emptyLayout = view.findViewById(R.id.lyEmpty);

        listView = view.findViewById(R.id.list_stations);
        // Starts with an empty list; the loadRecordings call at the end of this method fills it.
        recordingsAdapter = new RecordingsAdapter(getActivity(), new ArrayList<File>(), listener);
        listView.setAdapter(recordingsAdapter);
        swipeRefresh = view.findViewById(R.id.swipeToRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRecordings();
            }
        });
        loadRecordings();
        return view;
    }

}
