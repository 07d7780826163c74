/*
 * Robolectric tests that drive MainActivity through TestApp helpers to check the favourites flow.
 * The player's heart button adds and removes the playing station, and the Favourites page reflects
 * the change after it reloads. Recreated activities must still rebuild the Favourites and
 * Reminders pages, and tapping a stored favourite must start it in the service and in the player.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bellelor.radiokenya.f.Station;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.nodemtech.radiobrasil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The player's heart and the Favourites tab. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void heartAddsThenRemovesTheStation() {
        MainActivity activity = TestApp.start();
        TestApp.tapStation(activity, "Radio 04");
        activity.findViewById(R.id.btnFav).performClick();
        // The heart acts on the station just tapped; the toast shows whether it was added or
        // removed.
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        View page = TestApp.tab(activity, R.id.nav_favs);
        ListView list = page.findViewById(R.id.list_stations);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Radio 04", ((Station) list.getAdapter().getItem(0)).name);
        assertEquals(View.GONE, page.findViewById(R.id.lyEmpty).getVisibility());

        activity.findViewById(R.id.btnFav).performClick();
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        // Leaving the page and coming back makes Favourites reload, because the pages refresh when
        // their visibility changes.
        TestApp.tab(activity, R.id.nav_explore);
        page = TestApp.tab(activity, R.id.nav_favs);
        assertEquals(0, ((ListView) page.findViewById(R.id.list_stations)).getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.lyEmpty).getVisibility());
    }

    /** A tab two pages away is restored without its view; showing it again must not crash. */
    @Test
    public void aRecreatedActivityShowsTheFavouritesAndRemindersTabsAgain() {
        ActivityController<MainActivity> controller = TestApp.start(true, null);
        ((ViewPager) controller.get().findViewById(R.id.container)).setCurrentItem(3, false);
        controller.recreate();
        assertEquals(View.VISIBLE, TestApp.tab(controller.get(), R.id.nav_favs).findViewById(R.id.lyEmpty).getVisibility());
        ((ViewPager) controller.get().findViewById(R.id.container)).setCurrentItem(0, false);
        controller.recreate();
        assertEquals(View.VISIBLE, TestApp.tab(controller.get(), R.id.nav_reminders).findViewById(R.id.lyEmpty).getVisibility());
    }

    @Test
    public void tappingAFavouritePlaysIt() {
        PreferenceStore prefs = new PreferenceStore(TestApp.app());
        // Favourites are stored before the activity starts, so the page shows them on its first
        // load, in the order they were added.
        for (String id : new String[] {"st08", "st09"}) {
            Station station = new Station();
            station.stationId = id;
            station.name = "Fav " + id;
            station.streamUrl = TestApp.STREAM + id;
            prefs.addFavourite(station);
        }
        MainActivity activity = TestApp.start();
        ListView list = TestApp.tab(activity, R.id.nav_favs).findViewById(R.id.list_stations);
        // Builds row 1 straight from the adapter, bypassing ListView layout; it must hold the
        // second favourite added.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Fav st09", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        row.performClick();
        assertEquals("st09", TestApp.service.getStation().stationId);
        assertEquals("Fav st09", ((TextView) activity.findViewById(R.id.txtStationName)).getText().toString());
    }
}
