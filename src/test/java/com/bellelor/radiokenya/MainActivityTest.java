package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nodemtech.radiobrasil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity from the launcher intent with MusicService bound. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarTabsAndStations() {
        MainActivity activity = TestApp.start();
        assertNotNull(activity.getSupportActionBar());
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        assertEquals(4, nav.getMenu().size());
        assertEquals(R.id.nav_explore, nav.getMenu().getItem(0).getItemId());
        assertEquals(R.id.nav_reminders, nav.getMenu().getItem(3).getItemId());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertTrue(TestApp.stationList(activity).getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.player).getVisibility());
    }
}
