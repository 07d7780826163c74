/*
 * Starts MainActivity the way the launcher does. Each start reseeds the Firestore "stations"
 * collection, sets the privacy-policy flag, creates a MusicService with Robolectric and registers
 * its binder so MainActivity's bindService gets that instance. It then launches and idles the main
 * looper. The static service field is replaced on every start, so it always holds the latest
 * launch's service. The other helpers act like a user on the resulting views and idle the looper
 * afterwards, so posted work runs before assertions.
 */
package com.bellelor.radiokenya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bellelor.radiokenya.fragments.FavoritesFragment;
import com.bellelor.radiokenya.fragments.RecordingsFragment;
import com.bellelor.radiokenya.fragments.RemindersFragment;
import com.bellelor.radiokenya.fragments.StationsFragment;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.bellelor.radiokenya.service.MusicService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nodemtech.radiobrasil.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Starts the app as the launcher does, with MusicService bound, on a known station store. */
public final class TestApp {

    /**
     * Indexed by ViewPager page number; tab() matches fragments against PAGES[currentItem], so
     * this order must follow the pager's pages.
     */
    private static final Class<?>[] PAGES = {StationsFragment.class, FavoritesFragment.class, RecordingsFragment.class, RemindersFragment.class};
    /**
     * Each station's stream_url is STREAM plus its id, and that same URL is registered with
     * ShadowMediaPlayer.
     */
    public static final String STREAM = "http://localhost/stream/";
    /**
     * Reassigned by every start, so it refers to the service bound to the most recently launched
     * activity.
     */
    public static MusicService service;

    /** Radio 01 to Radio 13 by position 13 down to 1, Jazz Late without a position, one inactive, one without image. */
    public static void seedStations() {
        for (int i = 1; i <= 13; i++) {
            station(String.format("st%02d", i), String.format("Radio %02d", i), (long) (14 - i), 1L, "/no/image.png");
        }
        station("st14", "Jazz Late", null, null, "/no/image.png");
        station("st15", "Hidden FM", 20L, 0L, "/no/image.png");
        station("st16", "No Image FM", 21L, 1L, null);
    }

    /**
     * A null position, active or image leaves that field out of the document instead of storing
     * null.
     */
    public static void station(String id, String name, Long position, Long active, String image) {
        Map<String, Object> data = new HashMap<>();
        data.put("station_name", name);
        data.put("stream_url", STREAM + id);
        data.put("genre", "Genre " + id);
        data.put("bitrate", "128 kbps");
        if (position != null) data.put("position", position);
        if (active != null) data.put("active", active);
        if (image != null) data.put("img_url", image);
        // set writes the whole map as the document, so fields from an earlier write of this id are
        // not kept.
        FirebaseFirestore.getInstance().collection("stations").document(id).set(data);
        // MediaInfo of 60000 ms duration and 10 ms preparation delay: the player prepares once the
        // looper advances 10 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM + id), new ShadowMediaPlayer.MediaInfo(60000, 10));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity from the launcher intent, with the privacy policy accepted unless told. */
    public static ActivityController<MainActivity> start(boolean acceptedPolicy, Intent intent) {
        seedStations();
        // The store holds whether to show the policy, the inverse of accepted; true here means the
        // launch shows the policy.
        new PreferenceStore(app()).setShowPrivacyPolicy(!acceptedPolicy);
        service = Robolectric.setupService(MusicService.class);
        // Without this, Robolectric's bindService would not deliver this service's binder, and the
        // activity would not talk to TestApp.service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicService.class), service.onBind(null));
        // A null intent falls back to the package's launcher intent.
        Intent launch = intent != null ? intent : app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup runs the activity through create, start, resume and visible before returning.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    public static MainActivity start() {
        return start(true, null).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike idle, which runs only work already due, this advances the looper clock by millis and
     * runs what falls due.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Selects a bottom navigation tab and returns the view of the page it shows. */
    public static View tab(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNav)).setSelectedItemId(item);
        idle();
        // The selected tab sets the pager's current item, which picks the fragment class to look
        // for.
        int page = ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == PAGES[page]) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + page);
    }

    /** The Stations page's list, laid out so its rows exist. */
    public static RecyclerView stationList(MainActivity activity) {
        // An exact 1000 by 10000 px box makes RecyclerView create a view for every seeded row.
        RecyclerView list = activity.findViewById(R.id.list_stations);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        return list;
    }

    /** Pulls the list down, as a user does to refresh it. */
    public static void pull(SwipeRefreshLayout swipe) throws Exception {
        // mListener is private; calling its onRefresh runs the same path a finished pull gesture
        // triggers.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    /** Taps the station row with this name on the Stations page. */
    public static void tapStation(MainActivity activity, String name) {
        // Clicks the first laid-out row whose txtName equals name. The ad row has no txtName and
        // is skipped. Idling lets the selection's posted work run.
        RecyclerView list = stationList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            android.widget.TextView text = row.findViewById(R.id.txtName);
            if (text != null && name.contentEquals(text.getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
