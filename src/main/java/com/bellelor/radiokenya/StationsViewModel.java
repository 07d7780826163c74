package com.bellelor.radiokenya;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.bellelor.radiokenya.f.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the loaded stations so the search box can filter them by name.
 */
public class StationsViewModel extends ViewModel {

    private ArrayList<Station> stations = new ArrayList<>();

    public void setStations(ArrayList<Station> stations) {
        this.stations = stations;
    }

    public void addStations(ArrayList<Station> more) {
        stations.addAll(more);
    }

    /**
     * Emits an ArrayList of the kept stations whose name contains the query, ignoring case.
     */
    public LiveData<List<Station>> search(String query) {
        ArrayList<Station> found = new ArrayList<>();
        for (Station station : stations) {
            if (station.name.toLowerCase().contains(query.toLowerCase())) {
                found.add(station);
            }
        }
        return new MutableLiveData<>(found);
    }
}
