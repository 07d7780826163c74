/*
 * A startable Android service that can also be bound, streaming a station's URL through one shared
 * MediaPlayer and showing a media notification while it plays. Clients bind through LocalBinder,
 * call playStation and register listeners. playStation resets the player and prepares it
 * asynchronously. onPrepared then starts playback, posts the notification, saves the station and
 * forwards the event to the client. Notification buttons come back as intents to onStartCommand,
 * which toggles pause and resume or releases the player and leaves the foreground. The player
 * field may be null after a release, a destroy or an error.
 */
package com.bellelor.radiokenya.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bellelor.radiokenya.MainActivity;
import com.bellelor.radiokenya.f.Station;
import com.bellelor.radiokenya.g.PreferenceStore;
import com.nodemtech.radiobrasil.R;

import java.io.IOException;

public class MusicService extends Service implements
		OnErrorListener,
		OnCompletionListener,
		OnPreparedListener,
		OnBufferingUpdateListener {

	// Player
	private MediaPlayer player;

	/**
	 * Returned from onBind; clients cast it to LocalBinder and call getService to call this
	 * instance's public methods directly.
	 */
	private final IBinder binder = new LocalBinder();

	// Listeners
	private OnBufferingUpdateListener bufferingListener;
	/**
	 * Holds one client listener at a time; setting another replaces it, and null stops forwarding.
	 */
	private OnPreparedListener preparedListener;

	private Notification notification;
	private PendingIntent pIntent;
	/**
	 * The last station passed to playStation, kept even when its URL is empty; onPrepared and the
	 * play action read it.
	 */
	private Station station = null;

	// Notification actions
	private String actionPlay = "ACTION_PLAY";
	/**
	 * onStartCommand compares incoming intent actions with these strings to tell the
	 * notification's buttons apart.
	 */
	private String actionRemove = "ACTION_REMOVE";
	private String actionMain = "ACTION_MAIN";

	public class LocalBinder extends Binder {

		public MusicService getService() {
			// Return this instance so clients can call public methods
			return MusicService.this;
		}
	}

	public Station getStation() {
		return station;
	}

	public MediaPlayer getPlayer() {
		return this.player;
	}

	public boolean isPlaying() {
		// After a release, destroy or error the player is null, so this reports not playing
		// instead of throwing.
		if (player == null){
			return false;
		}
		return player.isPlaying();
	}

	public void pausePlayback() {

		// Unlike isPlaying, there is no null check, so the player must exist when this is called.
		if (player.isPlaying()){
			player.pause();
			player.getCurrentPosition();
		}
	}

	public void playStation(Station pStation){

		// The station is stored before the URL check, so an empty URL still replaces the current
		// station but leaves the player untouched.
		this.station = pStation;

		if (TextUtils.isEmpty(pStation.streamUrl)){
			return;
		}
		// The stop action releases the player, so the next station gets a new one.
		if (player == null) {
			player = new MediaPlayer();
		}
		// reset returns the player to the idle state from any earlier state, which setDataSource
		// requires.
		player.reset();

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			player.setDataSource(pStation.streamUrl);

			player.setOnBufferingUpdateListener(this);
			player.setOnPreparedListener(this);
	        player.setOnCompletionListener(this);
	        player.setOnErrorListener(this);

			player.setLooping(true);
			player.setVolume(100.0f, 100.0f);

			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int
						extra) {
					return true;
				}
			});

			// Returns at once; playback starts later in onPrepared. If any step above throws, the
			// trace is printed and nothing is prepared or reported to listeners.
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void resumePlayback() {
		// Expects a non-null, prepared player.
		if (!player.isPlaying()){
			player.start();
	    }
	}

	public void setBufferingListener(OnBufferingUpdateListener listener) {
		this.bufferingListener = listener;
	}

	public void setPreparedListener(OnPreparedListener listener) {
		this.preparedListener = listener;
	}

	public void showNotification(Station pStation) {

	    Log.v("NOTIFY", "Boomba show notification");

		Intent notificationIntent = new Intent(MusicService.this, MainActivity.class);
		notificationIntent.setAction(actionMain);
		notificationIntent.putExtra("isFromNotification", 1);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// All three PendingIntents use request code 0. The play and remove intents still differ
		// because their actions differ.
		pIntent = PendingIntent.getActivity(MusicService.this,
				0, notificationIntent, 0);

		Intent notificationIntentPlay = new Intent(MusicService.this, MusicService.class);
		notificationIntentPlay.setAction(actionPlay);
		PendingIntent playActionPendingIntent = PendingIntent.getService(
				MusicService.this, 0, notificationIntentPlay, 0);

		Intent notificationIntentRemove = new Intent(MusicService.this, MusicService.class);
		notificationIntentRemove.setAction(actionRemove);
		PendingIntent removeActionPendingIntent = PendingIntent.getService(
				MusicService.this, 0, notificationIntentRemove, 0);

		// The bitmap is loaded from the station's description field. The notification is built
		// only once loading succeeds, so it appears later, and not at all if loading fails.
		RequestBuilder<Bitmap> builder = Glide.with(this).asBitmap();
		builder.load(pStation.description);
		builder.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						NotificationCompat.Builder
								notificationBuilder =
								new NotificationCompat.Builder(
										getApplicationContext(), "radio-kenya");

						// The play/pause action is index 0 and stop is index 1, matching
						// setShowActionsInCompactView(0,1). The pause or play icon is chosen from
						// isPlaying when the notification is built, so each toggle must rebuild
						// it.
						notificationBuilder
								.setSmallIcon(R.mipmap.radio_icon)
								.setShowWhen(true)
								.setColor(getResources().getColor(R.color.colorPrimary))
								.setColorized(true)
								.setContentTitle(pStation.name + "")
								.setContentText(pStation.logoUrl + "")
								.addAction(isPlaying() ? R.drawable.ic_notify_pause_small : R.drawable.ic_notify_play_small, "Play",
                                        playActionPendingIntent)
								.addAction(R.drawable.ic_stop_small, "Stop Player",
                                        removeActionPendingIntent)
								.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
										.setShowActionsInCompactView(0,1))
								.setLargeIcon(resource)
								.setContentIntent(pIntent);

						NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

						// From Android O on, a notification needs a channel. The app name is used
						// as the channel id here, overriding the id given to the builder; creating
						// a channel with an existing id does not add a second one.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

							int importance = NotificationManager.IMPORTANCE_LOW;
							NotificationChannel notificationChannel =
									new NotificationChannel(
											getString(R.string.app_name),
											getString(R.string.app_name)+" Live Stream",
											importance);

							notificationBuilder.setChannelId(getString(R.string.app_name));
							manager.createNotificationChannel(notificationChannel);
						}
						notification = notificationBuilder.build();

						// Calling startForeground again with the same id replaces the posted
						// notification, so each rebuild updates it in place.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForeground(2, notification);
						} else {
							startForeground(1, notification);
						}
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {
					}
				});
	}

	/**
	 * The player stays null until playStation or onCreate makes a new one, so pause and resume must
	 * not be called before that.
	 */
	public void releasePlayer() {
		player.stop();
		player.release();
		player = null;
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.v("MusicUtil", "Buffering" + percent);
		if (this.bufferingListener != null) {
			this.bufferingListener.onBufferingUpdate(mp, percent);
		}
	}

	public void onCompletion(MediaPlayer mp) { }

	public void onCreate() {
		super.onCreate();
		// Gives playStation and the play action a player before the first release.
		player = new MediaPlayer();
	}

	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			try {
				player.stop();
				player.release();
			} finally {
				// Clears the field even if stop throws, such as when the player was never
				// prepared; the exception still propagates.
				player = null;
			}
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {

		Toast.makeText(this, "music player failed", Toast.LENGTH_SHORT).show();
		if (player != null) {
			try {
				player.stop();
				player.release();
			} finally {
				player = null;
			}
		}
		// Returning false makes MediaPlayer also invoke onCompletion, which does nothing here.
		return false;
	}

	public void onPrepared(MediaPlayer mp) {
		// Starts playback before the notification is built, so the icon chosen from isPlaying
		// shows pause.
		this.player = mp;
	    player.start();

		if (this.station != null){
			showNotification(station);

			// Save the current station
			PreferenceStore store = new PreferenceStore(this);
			store.saveStation(station);
		}

		 if (this.preparedListener != null) {
			// Runs after the service's own handling, so the client sees playback already started
			// and the notification requested.
			this.preparedListener.onPrepared(mp);
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed, and on that restart
	 * the intent can be null.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null || intent.getAction() == null){
			return START_STICKY;
		}

		if (intent.getAction().equals(actionRemove)) {

			if (player != null){
				releasePlayer();
			}
			// Passing true removes the notification along with the foreground state; the
			// home-screen intent then sends the user out of the app.
			stopForeground(true);

			final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(homeIntent);
		}

		if (intent.getAction().equals(actionPlay)) {
			// Requires a non-null player and a station set by playStation; after the remove action
			// the player stays null until playStation runs again.
			if (player.isPlaying()){
				pausePlayback();
			}else {
				resumePlayback();
			}
			showNotification(station);
		}
		return START_STICKY;
	}
}
