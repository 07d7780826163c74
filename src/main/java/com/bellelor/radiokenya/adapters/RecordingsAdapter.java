/*
 * Lists recording files in a ListView, showing each file's name and its length as formatted time.
 * A tap wraps the file in a new Station whose stream URL is the file's absolute path and passes it
 * to the StationListener. Recordings therefore play through the same path as radio stations.
 */
package com.bellelor.radiokenya.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellelor.radiokenya.e.StationListener;
import com.bellelor.radiokenya.f.Station;
import com.bellelor.radiokenya.g.MediaUtils;
import com.nodemtech.radiobrasil.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Recording files by name and length; a tap plays the file as a recording station.
 */
public class RecordingsAdapter extends BaseAdapter {

    private final Activity activity;
    private ArrayList<File> recordings;
    private final StationListener listener;

    public RecordingsAdapter(Activity activity, ArrayList<File> recordings, StationListener listener) {
        this.activity = activity;
        this.recordings = recordings;
        this.listener = listener;
    }

    public void updateRecordings(ArrayList<File> list) {
        recordings = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return recordings.size();
    }

    @Override
    public File getItem(int position) {
        return recordings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; the texts and click listener below are reset on
        // every bind, so no stale data carries over.
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_row, parent, false);
        File file = getItem(position);
        ((TextView) view.findViewById(R.id.txtName)).setText(file.getName());
        ((TextView) view.findViewById(R.id.txtDetail)).setText(MediaUtils.formatTime(MediaUtils.getDuration(activity, file.getAbsolutePath())));
        // The Station is built fresh on each tap and has no stationId; its name, file path, the
        // "Recording" description and the enabled flag are all it carries.
        view.setOnClickListener(v -> {
            Station station = new Station();
            station.name = file.getName();
            station.streamUrl = file.getAbsolutePath();
            station.description = "Recording";
            station.enabled = true;
            listener.onStationSelected(station);
        });
        return view;
    }
}
