/*
 * Supplies the main screen's four page fragments. Each fragment gets the same StationListener, so
 * a tap on any page reaches one handler.
 */
package com.bellelor.radiokenya.c;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bellelor.radiokenya.e.StationListener;
import com.bellelor.radiokenya.fragments.FavoritesFragment;
import com.bellelor.radiokenya.fragments.RecordingsFragment;
import com.bellelor.radiokenya.fragments.RemindersFragment;
import com.bellelor.radiokenya.fragments.StationsFragment;

/**
 * The four pages in bottom navigation order. The fragments reload on setUserVisibleHint, so the
 * adapter keeps that behaviour.
 */
public class StationPagerAdapter extends FragmentPagerAdapter {

    private final StationListener listener;

    public StationPagerAdapter(FragmentManager fm, StationListener listener) {
        // Makes the adapter call setUserVisibleHint on page changes instead of limiting fragment
        // lifecycles; those calls trigger the pages' reloads.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 1 to 3 are favourites, recordings and reminders; 0 and any other value give
        // the stations page.
        switch (position) {
            case 1:
                return FavoritesFragment.newInstance(listener);
            case 2:
                return RecordingsFragment.newInstance(listener);
            case 3:
                return RemindersFragment.newInstance(listener);
            default:
                return StationsFragment.newInstance(listener);
        }
    }

    @Override
    public int getCount() {
        // Must match the four bottom navigation items, which MainActivityTest checks.
        return 4;
    }
}
