/*
 * Callback through which a selected Station is handed to a listener.
 */
package com.bellelor.radiokenya.e;

import com.bellelor.radiokenya.f.Station;

public interface StationListener {
    void onStationSelected(Station station);
}
