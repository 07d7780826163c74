/*
 * Lists favourite stations in a ListView, one row each with name and genre, and hands the tapped
 * station to the StationListener given at construction. updateFavorites swaps in a new list and
 * redraws.
 */
package com.bellelor.radiokenya.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellelor.radiokenya.e.StationListener;
import com.bellelor.radiokenya.f.Station;
import com.nodemtech.radiobrasil.R;

import java.util.ArrayList;

/**
 * Favourite stations by name and genre; a tap plays the station.
 */
public class FavoritesAdapter extends BaseAdapter {

    private final Activity activity;
    private ArrayList<Station> favorites;
    private final StationListener listener;

    public FavoritesAdapter(Activity activity, ArrayList<Station> favorites, StationListener listener) {
        this.activity = activity;
        this.favorites = favorites;
        this.listener = listener;
    }

    public void updateFavorites(ArrayList<Station> list) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show after the
        // next redraw.
        favorites = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    @Override
    public Station getItem(int position) {
        return favorites.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.item_row, parent, false);
        Station station = getItem(position);
        ((TextView) view.findViewById(R.id.txtName)).setText(station.name);
        ((TextView) view.findViewById(R.id.txtDetail)).setText(station.genre);
        // Set on every bind, so a recycled row plays the station now at its position rather than
        // the one it showed before.
        view.setOnClickListener(v -> listener.onStationSelected(station));
        return view;
    }
}
