package com.bellelor.radiokenya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.bellelor.radiokenya.f.Station;
import com.nodemtech.radiobrasil.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Recording the playing station, the Recordings tab, and the stream download after a permission grant. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void recordsThePlayingStationAndSavesOnYes() throws Exception {
        shadowOf(TestApp.app()).grantPermissions(PERMISSIONS);
        MainActivity activity = TestApp.start();
        TestApp.tapStation(activity, "Radio 06");
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtRecord).getVisibility());
        Field field = MainActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(activity));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        File output = new File(recorder.getOutputPath());
        assertEquals(activity.getExternalCacheDir(), output.getParentFile());
        assertTrue(output.getName(), output.getName().matches("Radio 06-\\d{4}_\\d{2}_\\d{2}_\\d{6}\\.3gp"));

        activity.findViewById(R.id.btnRecord).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("Recording Saved :)", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.txtRecord).getVisibility());
    }

    @Test
    public void recordingsTabListsNewestFirstAndPlaysOne() throws Exception {
        MainActivity activity = TestApp.start();
        File older = new File(activity.getExternalCacheDir(), "Old-show.3gp");
        File newer = new File(activity.getExternalCacheDir(), "New-show.3gp");
        Files.write(older.toPath(), new byte[] {1});
        Files.write(newer.toPath(), new byte[] {2});
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
        ListView list = TestApp.tab(activity, R.id.nav_recordings).findViewById(R.id.list_stations);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(newer, list.getAdapter().getItem(0));
        assertEquals(older, list.getAdapter().getItem(1));

        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(older.getAbsolutePath(), TestApp.service.getStation().streamUrl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyProgressTimer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnRecord).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnFav).getVisibility());
    }

    /** Plays a station whose stream a server on this machine answers, taps record and grants the permissions. */
    private static String recordAfterGrant(String path, byte[] stream) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/live", exchange -> {
            exchange.sendResponseHeaders(200, stream.length);
            exchange.getResponseBody().write(stream);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = TestApp.start();
            Station station = new Station();
            station.name = "Local FM";
            station.streamUrl = "http://localhost:" + server.getAddress().getPort() + path;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station.streamUrl), new ShadowMediaPlayer.MediaInfo(60000, 10));
            activity.onStationSelected(station);
            activity.findViewById(R.id.btnRecord).performClick();
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            shadowOf(TestApp.app()).grantPermissions(PERMISSIONS);
            activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertEquals(View.VISIBLE, activity.findViewById(R.id.txtRecord).getVisibility());
            return activity.recordTask.get(10, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void grantingThePermissionsDownloadsTheStream() throws Exception {
        byte[] stream = "ID3 radio stream bytes".getBytes();
        assertNull(recordAfterGrant("/live", stream));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "ExampleLabs").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("Local FM-\\d{4}_\\d{2}_\\d{2}_\\d{4}\\.mp3"));
        assertArrayEquals(stream, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void aMissingStreamSavesNoFile() throws Exception {
        assertTrue(recordAfterGrant("/missing", new byte[0]).startsWith("Server returned HTTP 404"));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "ExampleLabs").listFiles();
        assertFalse(saved != null && saved.length > 0);
    }
}
