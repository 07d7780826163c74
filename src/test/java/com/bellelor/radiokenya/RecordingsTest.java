/*
 * Tests two recording paths and the Recordings tab. With permissions already granted, btnRecord
 * starts a MediaRecorder on the microphone that writes a .3gp file into the external cache dir.
 * When the grant arrives through onRequestPermissionsResult, the activity's recordTask instead
 * downloads the station's stream from a loopback HttpServer into an .mp3 file. The Recordings tab
 * lists files from that same cache dir. The server field is shared between recordAfterGrant and
 * the @After hook, so each test's server is stopped even when an assertion fails.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ListView;

import com.bellelor.radiokenya.f.Station;
import com.nodemtech.radiobrasil.R;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Recording the playing station, the Recordings tab, and the stream download after a permission grant. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    /**
     * The order matters: recordAfterGrant compares the requested permissions to this array element
     * by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set only by recordAfterGrant; other tests leave it null, which stopServer checks for.
     */
    private HttpServer server;

    @Test
    public void recordsThePlayingStationAndSavesOnYes() throws Exception {
        // Granting before launch makes the record click start recording at once instead of asking
        // for permissions.
        shadowOf(TestApp.app()).grantPermissions(PERMISSIONS);
        MainActivity activity = TestApp.start();
        TestApp.tapStation(activity, "Radio 06");
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtRecord).getVisibility());
        // recorder is a private field, read by reflection to reach its shadow.
        Field field = MainActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(activity));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File output = new File(recorder.getOutputPath());
        assertEquals(activity.getExternalCacheDir(), output.getParentFile());
        // The name must be the station name, a hyphen, digit groups of 4, 2, 2 and 6 joined by
        // underscores, and .3gp. The actual name is the failure message.
        assertTrue(output.getName(), output.getName().matches("Radio 06-\\d{4}_\\d{2}_\\d{2}_\\d{6}\\.3gp"));

        // A second click stops recording and shows a confirmation dialog; its positive button
        // saves.
        activity.findViewById(R.id.btnRecord).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the toast and the view updates posted by the save run before they are
        // checked.
        TestApp.idle();
        assertEquals("Recording Saved :)", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.txtRecord).getVisibility());
    }

    @Test
    public void recordingsTabListsNewestFirstPlaysOneAndEmptiesOnRefresh() throws Exception {
        MainActivity activity = TestApp.start();
        File older = new File(activity.getExternalCacheDir(), "Old-show.3gp");
        File newer = new File(activity.getExternalCacheDir(), "New-show.3gp");
        Files.write(older.toPath(), new byte[] {1});
        Files.write(newer.toPath(), new byte[] {2});
        // Modification times 1,000,000 ms and 2,000,000 ms make the New file the newer one by
        // 1,000 s.
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
        View page = TestApp.tab(activity, R.id.nav_recordings);
        ListView list = page.findViewById(R.id.list_stations);
        // Adapter items are File objects, so each is compared with the written file by path.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(newer, list.getAdapter().getItem(0));
        assertEquals(older, list.getAdapter().getItem(1));

        // Builds and clicks the row for the older file. Playing a recording makes its absolute
        // path the service station's streamUrl, shows the progress timer and hides the record and
        // favourite buttons.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(older.getAbsolutePath(), TestApp.service.getStation().streamUrl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyProgressTimer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnRecord).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnFav).getVisibility());

        // With both files gone, a refresh must show the empty layout instead of a list.
        older.delete();
        newer.delete();
        TestApp.pull(page.findViewById(R.id.swipeToRefresh));
        assertEquals(View.VISIBLE, page.findViewById(R.id.lyEmpty).getVisibility());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Plays a station whose stream a server on this machine answers at /live, taps record and grants the permissions. */
    private MainActivity recordAfterGrant(String path, HttpHandler live) throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 takes the default. Only /live has
        // a handler, so any other path gets HttpServer's 404 reply.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/live", live);
        server.start();
        MainActivity activity = TestApp.start();
        Station station = new Station();
        station.name = "Local FM";
        // The URL uses localhost with the chosen port; path picks between the live handler and a
        // 404.
        station.streamUrl = "http://localhost:" + server.getAddress().getPort() + path;
        // Registers media info for this URL, because ShadowMediaPlayer rejects a data source it
        // has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.streamUrl), new ShadowMediaPlayer.MediaInfo(60000, 10));
        activity.onStationSelected(station);
        activity.findViewById(R.id.btnRecord).performClick();
        // Without permissions the click requests both, with request code 1, instead of recording.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Grants in the shadow application before delivering the result, so permission checks
        // inside the activity also pass.
        shadowOf(TestApp.app()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtRecord).getVisibility());
        return activity;
    }

    @Test
    public void grantingThePermissionsRecordsTheLiveStreamUntilYesStopsIt() throws Exception {
        // The handler answers 200 with length 0, which means a chunked body of unknown length. It
        // writes the chunk every 10 ms until a write fails once the client disconnects; it then
        // counts down ended. listening opens after the first chunk is flushed.
        byte[] chunk = "ID3 radio stream bytes".getBytes();
        CountDownLatch listening = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        MainActivity activity = recordAfterGrant("/live", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try {
                while (true) {
                    exchange.getResponseBody().write(chunk);
                    exchange.getResponseBody().flush();
                    listening.countDown();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                ended.countDown();
            }
        });
        // Waits until at least one chunk is sent, so the saved file has content.
        assertTrue(listening.await(10, TimeUnit.SECONDS));
        activity.findViewById(R.id.btnRecord).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Confirming must cancel recordTask. That closes the connection, the handler's next write
        // throws, and ended opens.
        assertTrue(activity.recordTask.isCancelled());
        assertTrue(ended.await(10, TimeUnit.SECONDS));

        // Exactly one file is saved. Its last digit group has 4 digits and it ends in .mp3, and it
        // begins with the streamed bytes.
        File[] saved = activity.getExternalCacheDir().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Local FM-\\d{4}_\\d{2}_\\d{2}_\\d{4}\\.mp3"));
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).startsWith("ID3 radio stream bytes"));
        // The new recording also appears first on the Recordings tab.
        ListView list = TestApp.tab(activity, R.id.nav_recordings).findViewById(R.id.list_stations);
        assertEquals(saved[0], list.getAdapter().getItem(0));
    }

    @Test
    public void aMissingStreamSavesNoFile() throws Exception {
        // /missing matches no context, so the server's 404 never reaches the handler. The task's
        // result string must begin with the HTTP error, and it is awaited for up to 10 s.
        MainActivity activity = recordAfterGrant("/missing", exchange -> exchange.close());
        assertTrue(activity.recordTask.get(10, TimeUnit.SECONDS).startsWith("Server returned HTTP 404"));
        // A failed download leaves no partial file in the cache dir.
        assertEquals(0, activity.getExternalCacheDir().listFiles().length);
    }
}
