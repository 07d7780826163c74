/*
 * Tests the Stations tab against the store TestApp seeds: row order and the ad row, search
 * filtering, loading the next page when a drag reaches the end, and pull-to-refresh. rows turns
 * the laid-out rows into names, using "AD" for any row without txtName. The paging test adds
 * documents to the shared store and sets them inactive again in finally, because seedStations
 * never rewrites st18 or st19.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nodemtech.radiobrasil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The Stations tab: listing from the station store, search, refresh and selection. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {

    /**
     * Only rows laid out by stationList's 1000 by 10000 px box are counted.
     */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = TestApp.stationList(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtName);
            names.add(name == null ? "AD" : name.getText().toString());
        }
        return names;
    }

    @Test
    public void listsActiveStationsWithImageByPositionWithAnAdRow() {
        // Seeded positions run 14 - i, so Radio 13 has 1 and Radio 02 has 12. These come in
        // ascending order, then the ad row, then Radio 01 at 13 and Jazz Late without a position.
        // Hidden FM is inactive and No Image FM has no image, so 14 stations plus the ad give 15
        // rows.
        List<String> rows = rows(TestApp.start());
        List<String> expected = new ArrayList<>();
        for (int i = 13; i >= 2; i--) {
            expected.add(String.format("Radio %02d", i));
        }
        expected.add("AD");
        expected.add("Radio 01");
        expected.add("Jazz Late");
        assertEquals(expected, rows);
    }

    @Test
    public void searchFiltersByNameAndClearingRestoresTheList() {
        MainActivity activity = TestApp.start();
        EditText search = activity.findViewById(R.id.edSearch);
        TextView results = activity.findViewById(R.id.txtSearchResults);
        // "JAZZ" matches "Jazz Late", so the match ignores case. The results label counts the
        // matches.
        search.setText("JAZZ");
        assertEquals("Search results: Found 1 Radio Stations", results.getText().toString());
        assertEquals(List.of("Jazz Late"), rows(activity));
        // Clearing hides the label and brings back all 15 rows.
        search.setText("");
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(15, rows(activity).size());
    }

    /** A user's drag that ends at the bottom of the list. */
    private static void dragToEnd(MainActivity activity) throws Exception {
        RecyclerView list = TestApp.stationList(activity);
        Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        state.setAccessible(true);
        state.invoke(list, RecyclerView.SCROLL_STATE_DRAGGING);
        Method scrolled = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        scrolled.setAccessible(true);
        scrolled.invoke(list, 0, 10);
        state.invoke(list, RecyclerView.SCROLL_STATE_IDLE);
        TestApp.idle();
    }

    @Test
    public void draggingToTheEndAddsTheNextPageForSearchAndPullToRefreshListsEachStationOnce() throws Exception {
        MainActivity activity = TestApp.start();
        // Active with position 40, after every seeded station, so it can only arrive with the next
        // page.
        TestApp.station("st18", "Next Page FM", 40L, 1L, "/no/image.png");
        try {
            dragToEnd(activity);
            // The next page appends after the 15 existing rows, at index 15.
            assertEquals("Next Page FM", rows(activity).get(15));
            EditText search = activity.findViewById(R.id.edSearch);
            search.setText("JAZZ");
            assertEquals(List.of("Jazz Late"), rows(activity));
            search.setText("");
            // Clearing the search restores the 15 first-page rows plus the loaded one, 16 in all.
            assertEquals(16, rows(activity).size());

            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
            // After the refresh ends, the same 16 rows must remain with no name repeated, so a
            // page already loaded is not added twice.
            TestApp.pull(swipe);
            assertFalse(swipe.isRefreshing());
            List<String> rows = rows(activity);
            assertEquals(16, rows.size());
            assertEquals(16, new HashSet<>(rows).size());

            // Paging still works after a refresh: position 41 arrives at index 16.
            TestApp.station("st19", "Later Page FM", 41L, 1L, "/no/image.png");
            dragToEnd(activity);
            assertEquals("Later Page FM", rows(activity).get(16));
        } finally {
            // Marks both added stations inactive so later tests list only the seeded ones.
            TestApp.station("st18", "Next Page FM", 40L, 0L, "/no/image.png");
            TestApp.station("st19", "Later Page FM", 41L, 0L, "/no/image.png");
        }
    }

    @Test
    public void tappingARowPlaysThatStation() {
        MainActivity activity = TestApp.start();
        TestApp.tapStation(activity, "Radio 05");
        // Tapping a row shows the player bar and hands the station to the bound service.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player).getVisibility());
        assertEquals("Radio 05", ((TextView) activity.findViewById(R.id.txtStationName)).getText().toString());
        assertEquals("st05", TestApp.service.getStation().stationId);
    }
}
