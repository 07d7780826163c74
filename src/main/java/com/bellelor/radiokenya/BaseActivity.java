/*
 * Sets up what every screen of the app shares and manages the link to MusicService. onCreate
 * builds the preference store, analytics and download task, and adds one to the session count on
 * each creation, recreation included. Subclasses call bindMusicService and receive the service
 * through onServiceConnected, then call unbindMusicService to drop it. musicService stays null
 * until the connection reports in, and again after any disconnect or unbind.
 */
package com.bellelor.radiokenya;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bellelor.radiokenya.g.PreferenceStore;
import com.bellelor.radiokenya.g.ShowDownloader;
import com.bellelor.radiokenya.service.MusicService;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds what the app's activities share: the preference store, analytics, the stream download
 * task and the binding to MusicService.
 */
public class BaseActivity extends AppCompatActivity {

    protected MusicService musicService;
    protected PreferenceStore prefs;
    protected FirebaseAnalytics analytics;
    protected ShowDownloader recordTask;

    /**
     * Records whether bindService accepted the request; unbindMusicService checks it because
     * unbinding a connection that was never registered throws IllegalArgumentException.
     */
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BaseActivity.this.onServiceConnected(((MusicService.LocalBinder) binder).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceStore(this);
        analytics = FirebaseAnalytics.getInstance(this);
        recordTask = new ShowDownloader(this);
        prefs.incrementSessionCount();
    }

    protected void bindMusicService() {
        bound = bindService(new Intent(this, MusicService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hook for subclasses; an override that skips super leaves musicService null.
     */
    protected void onServiceConnected(MusicService service) {
        musicService = service;
    }

    protected void unbindMusicService() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        musicService = null;
    }

    /**
     * True when recording and saving are both allowed; otherwise asks for both with request code 1.
     */
    protected boolean hasRecordPermission() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // At the first missing permission it asks for both at once. The answer arrives
                // later in onRequestPermissionsResult with request code 1, so a false return means
                // the caller must try again after the user replies.
                ActivityCompat.requestPermissions(this, permissions, 1);
                return false;
            }
        }
        return true;
    }
}
