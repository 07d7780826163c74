/*
 * Robolectric tests that drive MusicService through MainActivity and through the service's own
 * start commands. They check player state, the metadata text, the station saved in PreferenceStore
 * and the foreground notification. Each test begins with TestApp.start, which seeds the station
 * store, binds a fresh MusicService into TestApp.service and idles the main looper. Later checks
 * read the player through that static field. Time moves with TestApp.idleFor on the paused main
 * looper, and real sleeping is added only while polling for the notification.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.widget.TextView;

import com.bellelor.radiokenya.f.Station;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.bellelor.radiokenya.service.MusicService;
import com.nodemtech.radiobrasil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

/** Playback through MusicService: the player, pause and resume, the last station and the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Reads a view's current text by id; the cast throws ClassCastException if the id is not a
     * TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The player's progress updates queued on the main looper. */
    private static int progressLoops(MainActivity activity) throws Exception {
        // Counts pending main-looper messages whose callback is the activity's private
        // progressRunnable. It walks the MessageQueue's private linked list from mMessages through
        // each Message.next, so the fields must be made accessible first.
        Field runnable = MainActivity.class.getDeclaredField("progressRunnable");
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        runnable.setAccessible(true);
        head.setAccessible(true);
        next.setAccessible(true);
        int loops = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            // The comparison is by identity, so only that exact Runnable instance counts, not
            // other posted work.
            loops += m.getCallback() == runnable.get(activity) ? 1 : 0;
        }
        return loops;
    }

    @Test
    public void playsATappedStationAndRemembersIt() throws Exception {
        // Uses the two-argument start to keep the controller, because the activity is later driven
        // through pause, stop and destroy.
        ActivityController<MainActivity> controller = TestApp.start(true, null);
        MainActivity activity = controller.get();
        TestApp.tapStation(activity, "Radio 07");
        assertEquals("Radio 07", text(activity, R.id.txtStationName));
        // Seeded streams have a 10 ms preparation delay, so advancing 50 ms lets the player finish
        // preparing and start.
        TestApp.idleFor(50);
        assertTrue(TestApp.service.isPlaying());
        // The data source must be STREAM plus the station id, the same URL TestApp.station wrote
        // as stream_url.
        assertEquals(DataSource.toDataSource(TestApp.STREAM + "st07"), shadowOf(TestApp.service.getPlayer()).getDataSource());
        assertEquals("Now Playing...", text(activity, R.id.txtMeta));
        assertEquals("st07", new PreferenceStore(activity).getStation().stationId);

        // While playing, the first btnPlay click pauses and the second resumes.
        activity.findViewById(R.id.btnPlay).performClick();
        assertFalse(TestApp.service.isPlaying());
        assertEquals("paused", text(activity, R.id.txtMeta));
        activity.findViewById(R.id.btnPlay).performClick();
        assertTrue(TestApp.service.isPlaying());
        // Selecting the station that is already playing, after a resume, must still leave exactly
        // one progress update queued, not one per start.
        TestApp.tapStation(activity, "Radio 07");
        TestApp.idleFor(50);
        assertEquals(1, progressLoops(activity));

        // Tears down the first activity and advances 500 ms so its pending work runs before a
        // second launch.
        controller.pause().stop().destroy();
        TestApp.idleFor(500);
        // start() creates a new MusicService. The station shown here therefore comes from
        // PreferenceStore, and the idle view shows the seeded bitrate instead of playback text.
        MainActivity next = TestApp.start();
        assertEquals("Radio 07", text(next, R.id.txtStationName));
        assertEquals("128 kbps", text(next, R.id.txtMeta));
    }

    @Test
    public void notificationShowsTheStationAndItsActionsControlThePlayer() throws Exception {
        MainActivity activity = TestApp.start();
        MusicService service = TestApp.service;
        Station station = new Station();
        station.stationId = "st03";
        station.name = "Radio 03";
        station.streamUrl = TestApp.STREAM + "st03";
        station.description = new File("src/main/res/drawable/ic_play.png").getAbsolutePath();
        // Selects a hand-built station directly rather than through a list row, so it need not be
        // in the seeded store.
        activity.onStationSelected(station);
        Notification notification = null;
        // Polls up to 100 times. Each pass advances the looper 50 ms and sleeps 20 ms of real
        // time, so work outside the main looper also gets time: at most about 5 s of looper time
        // and 2 s of real time.
        for (int i = 0; i < 100 && notification == null; i++) {
            TestApp.idleFor(50);
            Thread.sleep(20);
            notification = shadowOf(service).getLastForegroundNotification();
        }
        assertNotNull(notification);
        assertEquals("Radio 03", notification.extras.getString(Notification.EXTRA_TITLE));

        // ACTION_PLAY toggles: the first pauses the playing stream and the second resumes it. Each
        // call uses a distinct start id.
        service.onStartCommand(new Intent("ACTION_PLAY"), 0, 1);
        assertFalse(service.isPlaying());
        service.onStartCommand(new Intent("ACTION_PLAY"), 0, 2);
        assertTrue(service.isPlaying());

        // ACTION_REMOVE releases the player and sends the user to the home screen through a
        // HOME-category intent.
        service.onStartCommand(new Intent("ACTION_REMOVE"), 0, 3);
        assertNull(service.getPlayer());
        assertTrue(shadowOf(TestApp.app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // After removal, btnPlay starts the station the service still holds.
        activity.findViewById(R.id.btnPlay).performClick();
        assertEquals("st03", service.getStation().stationId);
        // After a second removal, tapping another station must create a new player and play.
        service.onStartCommand(new Intent("ACTION_REMOVE"), 0, 4);
        TestApp.tapStation(activity, "Radio 07");
        TestApp.idleFor(50);
        assertTrue(service.isPlaying());
    }
}
