/*
 * Hosts the radio player screen: a four-page pager with a bottom navigation bar, a player panel,
 * favourites, recording, rating and privacy-policy prompts. Selecting a station (from a pager
 * page, a reminder extra or a saved preference) goes through onStationSelected or updatePlayerUi
 * into musicService.playStation. Player callbacks then drive the panel: onBufferingUpdate shows
 * the load percent and onPrepared starts a 100 ms progress loop. The current station is shared by
 * every click handler, which falls back to the station stored in preferences when it is null. The
 * service is bound in onResume and unbound in onPause, and the last station is saved in onDestroy.
 */
package com.bellelor.radiokenya;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bellelor.radiokenya.c.StationPagerAdapter;
import com.bellelor.radiokenya.e.StationListener;
import com.bellelor.radiokenya.f.Reminder;
import com.bellelor.radiokenya.f.Station;
import com.bellelor.radiokenya.g.MediaUtils;
import com.bellelor.radiokenya.g.ObjectSerializer;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.bellelor.radiokenya.service.MusicService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nodemtech.radiobrasil.R;

import eu.gsottbauer.equalizerview.EqualizerView;

import com.codemybrainsout.ratingdialog.RatingDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as the StationListener handed to the pager adapter, so pages report a chosen station back
 * through onStationSelected, and as the MediaPlayer listener for preparation and buffering events.
 */
public class MainActivity extends BaseActivity implements StationListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener { // Player Layouts

    /**
     * Built in onCreate with this activity as listener and attached to the pager, which owns the
     * page fragments.
     */
    private StationPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private BottomNavigationView bottomNav;

    private SeekBar seekBar;

    private TextView stationNameText, metaText, progressText, maxTimeText;

    private LinearLayout playerLayout, timerLayout;
    /**
     * Recording controls and the favourite toggle are hidden for enabled stations and shown for
     * the rest.
     */
    private ImageView albumArt, playButton, recordButton, favButton;
    private EqualizerView equalizerView;
    private Chronometer recordTimer;

    // Current station
    private Station currentStation = null;

    /**
     * Non-null only while a microphone recording made by startRecording is running; stopRecording
     * and onDestroy test it to decide what to tear down.
     */
    private MediaRecorder recorder = null;

    // Seek Bar
    private Handler handler = new Handler();

    /**
     * Refreshes the time labels and seek bar, then reposts itself every 100 ms until the service
     * or its player is gone, at which point it resets the play icon and stops the equalizer.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if ((musicService == null || musicService.getPlayer() == null) && playButton != null) {
                playButton.setImageResource(R.drawable.ic_play);
                equalizerView.stopBars();
                return;
            }

            long maxDuration = musicService.getPlayer().getDuration();
            long currentDuration = musicService.getPlayer().getCurrentPosition();

            maxTimeText.setText("" + MediaUtils.formatTime(maxDuration));
            progressText.setText("" + MediaUtils.formatTime(currentDuration));

            // Updating progress bar
            int progress = (MediaUtils.calculateProgress(currentDuration, maxDuration));

            // progress is an int, so this holds only when it is 0 or below, e.g. a live stream at
            // its start, and the label is then forced to "00:00".
            if (progress < .01) {
                progressText.setText("00:00");
            }

            seekBar.setProgress(progress);

            // Self-rescheduling keeps the loop alive; onPrepared removes pending copies before
            // starting a new one.
            handler.postDelayed(this, 100);

        }
    }; // Member variables for recording

    /**
     * True from the moment a recording is started until the user confirms stopping it in the
     * record button dialog.
     */
    private boolean recording = false;

    /**
     * Single switch the record handlers use so start and stop logic stays in one place.
     */
    private void toggleRecording(boolean value) {
        if (value) {
            startRecording();
        } else {
            stopRecording();
        }
    } // Rating dialog

    /**
     * Holds the last star value so the feedback form callback can log it with the typed text.
     */
    float rating = 0;

    /**
     * Builds the rating prompt and shows it only on every fifth session count while the user has
     * not rated: counts 5, 10 or 0 show it, 7 does not.
     */
    private void showRatingDialog() {
        RatingDialog.Builder builder = new RatingDialog.Builder(this);
        // With a threshold of 2, ratings at or below it lead to the in-app feedback form handled
        // below.
        builder.threshold(2.f);
        builder.title("Do you enjoy using " + getString(R.string.app_name) + "? Please take a moment and rate us. Thank you for your support. ");
        builder.formTitle("Send us Feedback");
        builder.formHint("Tell us where we can improve");
        builder.formSubmitText("Submit");
        builder.formCancelText("Cancel");
        builder.onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {

            @Override
            public void onRatingSelected(float rate, boolean submitted) {
                // Stored before logging so the later form submission reports the same star value.
                rating = rate;
                if (submitted) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", "Redirected to PlayStore");
                    bundle.putFloat("rating", rating);
                    analytics.logEvent("APP_RATE", bundle);
                }
                // Any rating, submitted or not, marks the app as rated, so hasRated blocks the
                // prompt in later sessions.
                prefs.markRated();
            }
        });

        builder.onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {

            @Override
            public void onFormSubmitted(String feedback) {
                Bundle bundle = new Bundle();
                bundle.putString("message", "" + feedback);
                bundle.putFloat("rating", rating);
                analytics.logEvent("APP_RATE", bundle);
            }
        });

        RatingDialog dialog = builder.build();
        int counter = prefs.getSessionCount();
        if (counter % 5 == 0 && !prefs.hasRated()) {
            dialog.show();
        }
    }

    /**
     * Records from the microphone into the external cache directory as AMR narrowband 3GP audio.
     */
    private void startRecording() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        String date = formatter.format(new Date());
        // Strips characters that are neither word characters nor whitespace, so "Radio 1 (FM)"
        // becomes "Radio 1 FM" before it is joined with "-" and the yyyy_MM_dd_HHmmss stamp.
        String new_name = currentStation.name.replaceAll("[^\\w\\s]", "");
        String filePath = getExternalCacheDir().getAbsolutePath() + "/" + new_name.trim() + "-" + date + ".3gp";

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(filePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            Log.e("Record-Audio", "prepare() failed! :: " + e.getMessage());
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Stops and releases a microphone recording if one runs; otherwise it cancels recordTask, the
     * stream recording started from onRequestPermissionsResult.
     */
    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        } else {
            recordTask.cancel(true);
            Toast.makeText(getApplicationContext(), "Starting your recording!...", Toast.LENGTH_SHORT).show();
        }
    }

    // Play a station
    private void updatePlayerUi(Station mCurrentStation) {
        if (musicService != null) {
            if (musicService.getPlayer() != null) {

                // Only the playing case changes the button and equalizer here; a paused player
                // leaves them as they are.
                if (musicService.getPlayer().isPlaying()) {
                    playButton.setImageResource(R.drawable.ic_pause);
                    equalizerView.animateBars();
                    metaText.setText("Now playing " + musicService.isPlaying());
                }

            } else {
                musicService.onCreate();
                musicService.playStation(mCurrentStation);
                metaText.setText("Loading...");
            }
        }

        // A station with no name hides the whole player panel, which is how an empty stored
        // station shows nothing.
        if (mCurrentStation.name == null) {
            playerLayout.setVisibility(View.GONE);
        } else {
            // Enabled stations show the progress timer row; others hide it.
            if (mCurrentStation.enabled) {
                timerLayout.setVisibility(View.VISIBLE);
            } else {
                timerLayout.setVisibility(View.GONE);

            }

            playerLayout.setVisibility(View.VISIBLE);

            // The description field serves as the artwork source: empty gives the radio outline
            // icon, "Recording" the recordings image, anything else is loaded by Glide; null
            // leaves the current image.
            String description = mCurrentStation.description;
            if (description != null) {
                if (description.isEmpty()) {
                    albumArt.setImageResource(R.drawable.ic_radio_outline);
                } else
                    //  load from path
                    if (mCurrentStation.description.equals("Recording")) {
                        albumArt.setImageResource(R.drawable.ill_recordings_empty);
                    } else {
                        com.bumptech.glide.Glide.with(this).load(mCurrentStation.description).into(albumArt);
                    }
            }

            stationNameText.setText("" + mCurrentStation.name);
            // The meta line shows the station's logoUrl field once the panel is filled.
            metaText.setText("" + mCurrentStation.logoUrl);

        }
    }

    @Override
    protected void onServiceConnected(MusicService service) {
        super.onServiceConnected(service);
        if (getIntent().hasExtra("show")) {
            try {
                // The extra is a serialized Reminder string; read or class errors are only printed
                // and the screen opens without playing it.
                Reminder r = (Reminder) ObjectSerializer.deserialize(getIntent().getStringExtra("show"));
                if (r.station != null) {
                    onStationSelected(r.station);
                    // Removing the extra stops the same reminder from restarting playback on a
                    // later reconnect.
                    getIntent().removeExtra("show");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        musicService.setPreparedListener(this);
        musicService.setBufferingListener(this);
        updatePlayerUi(prefs.getStation());
    }

    /**
     * Hands a plain-text message with the app name and its store page built from the package name
     * to any app that accepts ACTION_SEND.
     */
    public void shareApp() {
        // Implement sharing intent
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm Listening to Kenyan Radio on "
                + getString(R.string.app_name) + " App: https://play.google.com/store/apps/details?id=" + getPackageName() + " Check it out, its Free!");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    } // Show Privacy Policy

    /**
     * Modal dialog that cannot be dismissed by tapping outside: accepting clears the flag that
     * onCreate checks, rejecting closes the activity.
     */
    public void showPrivacyPolicy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Privacy Policy");
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.privacy_policy));
        builder.setPositiveButton("Accept & Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.setShowPrivacyPolicy(false);
            }
        });
        builder.setNegativeButton("Reject & Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onStationSelected(Station station) {

        currentStation = station;

        playerLayout.setVisibility(View.VISIBLE);
        // Animate the player from the bottom
        playerLayout.setAlpha(0.0f);
        playerLayout.animate().translationY(0).alpha(1.0f);
        if (stationNameText != null) {
            stationNameText.setText(station.name);
        }

        metaText.setText("Loading...");
        // The constant is compared first so a null description cannot throw here.
        if ("Recording".equals(station.description)) {
            albumArt.setImageResource(R.drawable.ill_recordings_empty);
        } else if (station.description != null) {
            com.bumptech.glide.Glide.with(this).load(station.description).into(albumArt);
        }
        // Enabled stations get the recordings image with padding, overriding any artwork loaded
        // just above, and lose the record and favourite buttons.
        if (station.enabled) {
            albumArt.setPadding(5, 5, 5, 5);
            albumArt.setImageResource(R.drawable.ill_recordings_empty);
            recordButton.setVisibility(View.GONE);
            favButton.setVisibility(View.GONE);
            timerLayout.setVisibility(View.VISIBLE);
        } else {
            timerLayout.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            favButton.setVisibility(View.VISIBLE);

        }
        // The pause icon is shown at once, before the stream is prepared; onPrepared sets it again
        // when playback starts.
        playButton.setImageResource(R.drawable.ic_pause);
        musicService.playStation(station);
        Bundle bundle = new Bundle();
        bundle.putString("station_name", station.name);
        analytics.logEvent("ACTION_PLAY_RADIO", bundle);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.v("MusicUtil", "Buffering Main" + percent);
        metaText.setText("Loading...");
        if (percent % 20 == 0) {
            metaText.setText("Loading ..." + percent + "%");
        }
        // At 100 the percent text set just above is replaced, since 100 is also a multiple of 20.
        if (percent == 100) {
            metaText.setText("Now Playing|");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = new Intent();
        intent.setClass(this, MusicService.class);
        // Starting the service, not just binding it, lets it run while no activity is bound, such
        // as after onPause unbinds.
        startService(intent);

        // Captured once here and used by the click handlers below as the fallback whenever
        // currentStation is still null.
        Station station = prefs.getStation();

        AdView adViewBanner = findViewById(R.id.adBannerFixed);
        AdRequest adRequest = new AdRequest.Builder().build();
        adViewBanner.loadAd(adRequest);

        equalizerView = findViewById(R.id.equalizer);
        equalizerView.stopBars(); // Assign views

        viewPager = findViewById(R.id.container);
        bottomNav = findViewById(R.id.bottomNav); // Handle navigation item selected from bottom navigation view

        // Keeps the bottom bar in step with swipes; pages 0 to 3 map to explore, favourites,
        // recordings and reminders.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { // Sliding layout
                if (position == 0) {
                    bottomNav.setSelectedItemId(R.id.nav_explore);
                } // Sliding layout
                if (position == 1) {
                    bottomNav.setSelectedItemId(R.id.nav_favs);
                } // Sliding layout
                if (position == 2) {
                    bottomNav.setSelectedItemId(R.id.nav_recordings);
                } // Sliding layout
                if (position == 3) {
                    bottomNav.setSelectedItemId(R.id.nav_reminders);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) { // Set action to perform when any menu-item is selected.

                // Checked by hand because the listener returns false.
                item.setChecked(true);
                int selectedId = item.getItemId();
                switch (selectedId) {
                    case R.id.nav_explore -> { // Refresh the pager with the updated station list
                        // The explore tab asks the adapter to refresh its pages before showing
                        // page 0.
                        viewPager.getAdapter().notifyDataSetChanged();
                        viewPager.setCurrentItem(0);
                    }
                    case R.id.nav_favs -> {
                        viewPager.setCurrentItem(1);
                    }
                    case R.id.nav_recordings -> {
                        viewPager.setCurrentItem(2);
                    }
                    case R.id.nav_reminders -> {
                        viewPager.setCurrentItem(3);
                    } default -> {
                        viewPager.setCurrentItem(0);
                    }
                }
                return false;
            }
        });
        // Setting adapter to view pager.
        pagerAdapter = new StationPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the visible one alive.
        viewPager.setOffscreenPageLimit(1);
        // Initializing the player views
        maxTimeText = findViewById(R.id.txt_max_2);
        progressText = findViewById(R.id.txt_progress);

        seekBar = findViewById(R.id.seekBar);
        playerLayout = findViewById(R.id.player);
        timerLayout = findViewById(R.id.lyProgressTimer);
        stationNameText = findViewById(R.id.txtStationName);
        metaText = findViewById(R.id.txtMeta);

        favButton = findViewById(R.id.btnFav);
        albumArt = findViewById(R.id.albumArt);

        // Tapping the artwork restarts the current station, or the stored one if none has been
        // chosen yet.
        albumArt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (currentStation == null) {
                    currentStation = station;
                }
                if (musicService != null) {
                    musicService.playStation(currentStation);
                    metaText.setText("Loading...");
                }
            }
        });
        playButton = findViewById(R.id.btnPlay);
        recordTimer = findViewById(R.id.txtRecord);
        recordTimer.setVisibility(View.GONE);

        recordButton = findViewById(R.id.btnRecord);

        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // While recording, the button asks for confirmation; only "Yes" stops the recorder
                // and resets the timer and icon.
                if (recording) { // Stop recording, cancel timer
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Stop Recoding " + recordTask.fileName + " and Save File.");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            toggleRecording(false);
                            recording = false;
                            metaText.setText("" + currentStation.logoUrl);
                            recordTimer.stop();
                            recordButton.setImageResource(R.drawable.ic_record);
                            recordTimer.setVisibility(View.GONE);
                            Bundle bundle = new Bundle();
                            bundle.putString("station_name", currentStation.name);
                            analytics.logEvent("ACTION_SAVE_RECORDING", bundle);
                            Toast.makeText(MainActivity.this, "Recording Saved :)", Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setNegativeButton("Keep Recording", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                } else { // Set selected station
                    if (currentStation == null) {
                        currentStation = station;
                    }

                    metaText.setText("Recording...");
                    // Without record permission the handler stops here; recording then starts from
                    // onRequestPermissionsResult once request code 1 is granted.
                    if (!hasRecordPermission()) {
                        return;
                    }

                    // Enabled stations cannot be recorded, matching the hidden record button for
                    // them.
                    if (currentStation.enabled) {
                        return;
                    } // Start recording and start timer
                    recording = true;
                    toggleRecording(true);
                    recordButton.setImageResource(R.drawable.ic_stop_recording);
                    recordTimer.setVisibility(View.VISIBLE);
                    // The chronometer counts up from this moment.
                    recordTimer.setBase(SystemClock.elapsedRealtime());
                    recordTimer.start();
                    Bundle bundle = new Bundle();
                    bundle.putString("station_name", currentStation.name);
                    analytics.logEvent("ACTION_RECORD_RADIO", bundle);
                }
            }
        });
        // Initialize play/pause button state based on service state
        if (musicService != null) {
            // Initial icon from the service state at creation; with no service yet it shows play.
            if (musicService.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause);
            } else {
                playButton.setImageResource(R.drawable.ic_play);
            }
        } else {
            playButton.setImageResource(R.drawable.ic_play);
        }

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clicks do nothing until the service is available.
                if (musicService == null) {
                    return;
                }
                if (musicService.isPlaying()) {
                    //service onPause
                    musicService.pausePlayback();
                    playButton.setImageResource(R.drawable.ic_play);
                    metaText.setText("paused");
                    equalizerView.stopBars();
                } else { // onResume
                    // Resume is used only when both a chosen station and a player exist; otherwise
                    // the player is re-created if missing and playback restarts from the chosen or
                    // stored station.
                    if (currentStation != null && musicService.getPlayer() != null) {
                        musicService.resumePlayback();
                        metaText.setText("Now playing");
                        equalizerView.animateBars();
                    } else {
                        if (musicService.getPlayer() == null) {
                            musicService.onCreate();
                        }
                        musicService.playStation(currentStation != null ? currentStation : station);
                        metaText.setText("Loading...");

                    }
                    playButton.setImageResource(R.drawable.ic_pause);
                }
            }
        }); // Check whether or not current station is in favorites

        favButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) { // if current station is null set it
                if (currentStation == null) {
                    currentStation = station;
                } // Remove station from favourites
                // Membership is decided by stationId, not object identity, so a freshly loaded
                // copy of the same station still counts as a favourite.
                if (prefs.getFavourites().stream().anyMatch(s -> s.stationId.equals(currentStation.stationId))) {

                    prefs.removeFavourite(currentStation.stationId);
                    ((ImageView) view).setColorFilter(getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);
                    Bundle bundle = new Bundle();
                    bundle.putString("station_name", currentStation.name);
                    analytics.logEvent("ACTION_REMOVE_FAV", bundle);
                    Toast.makeText(MainActivity.this, "Removed from favourites", Toast.LENGTH_SHORT).show();
                } else {
                    prefs.addFavourite(currentStation);
                    ((ImageView) view).setColorFilter(getResources().getColor(R.color.colorRedLove), PorterDuff.Mode.SRC_IN);
                    Bundle bundle = new Bundle();
                    bundle.putString("station_name", currentStation.name);
                    analytics.logEvent("ACTION_ADD_FAV", bundle);
                    Toast.makeText(MainActivity.this, "Added to favourites", Toast.LENGTH_SHORT).show();
                }
            }
        });

        updatePlayerUi(station);

        // Runs on every creation; the session-count test inside decides whether the dialog
        // appears.
        showRatingDialog();
        if (prefs.shouldShowPrivacyPolicy()) {
            showPrivacyPolicy();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (recorder != null) {
            stopRecording();
        }
        if (currentStation != null) {
            new PreferenceStore(this).saveStation(currentStation);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and about are handled here; other items go to the default handling.
        int id = item.getItemId(); // Handle item selection
        if (id == R.id.action_share) {
            shareApp();
            return true;
        }
        if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindMusicService();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        seekBar.setProgress(0);
        seekBar.setMax(100);
        metaText.setText("Now Playing...");
        playButton.setImageResource(R.drawable.ic_pause);
        // One progress loop at a time: a loop from an earlier station is taken off first.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 100);
        equalizerView.animateBars();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission granted, do the recording-related task you need to do.
                    Log.d("Permission", "accepted");
                    if (currentStation != null) {
                        if (!currentStation.enabled) {
                            recordTask.execute(currentStation.streamUrl + "", currentStation.name);
                            metaText.setText("Recording...");
                            recordButton.setImageResource(R.drawable.ic_stop_recording);
                            recordTimer.setVisibility(View.VISIBLE);
                            recordTimer.setBase(SystemClock.elapsedRealtime());
                            recordTimer.start();
                            recording = true;
                            Bundle bundle = new Bundle();
                            bundle.putString("station_name", currentStation.name);
                            analytics.logEvent("ACTION_RECORD_RADIO", bundle);
                        }
                    }
                } else { // Permission not granted, show a Toast that app needs permission to save recordings.
                    // Any denial or empty result, including a cancelled request, only shows this
                    // message.
                    Toast.makeText(MainActivity.this, "Need Write access to save recordings offline", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (musicService != null) {
            currentStation = musicService.getStation();
            if (currentStation != null) {
                updatePlayerUi(currentStation);
            }
        } else {
            bindMusicService();
        }
    }

}
