/*
 * Drives one MediaPlayer to play playlist tracks, one-off URLs or bundled assets, and reports
 * state, title, position, track changes and errors by local broadcast. Commands arrive as
 * onStartCommand actions or as direct calls through the binder. Each command either reuses the
 * prepared track or calls prepareItem, which resets the player, sets the source and prepares
 * asynchronously; onPrepared then plays or pauses according to playWhenReady. A list that is not
 * loaded yet is requested through a PendingIntent and adopted when the manager later hands it over
 * on the main thread. Focus and the foreground notification are taken when playback starts.
 */
package com.bramelio.lagump3letralirik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist through MediaPlayer: assets under the list's folder, files and
 * URLs. Screens bind it (action audio.action.START) and send it the commands its action getters
 * name; it tells them of every change by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	/**
	 * Preparing spans prepareAsync to onPrepared; Paused can also be reached directly from
	 * Preparing when playWhenReady is false.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	enum FocusState { NoFocus, Focused }

	static final String PREFIX = "com.bramelio.lagump3letralirik.";
	static final String ACTION_URL = PREFIX + "audio.action.URL";
	static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
	static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
	/**
	 * Carries the new state's name in EXTRA_STATE and a player type of 0.
	 */
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/**
	 * Kept separate from the cache services' channel id.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_manager_notification_channel";
	/**
	 * The cache services use ids 2 and 3, so none of these notifications replaces another.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the managers' hand-over of loaded lists. */
	private static volatile AudioService running;

	/** Start position (ms) of the next prepared track. */
	public int startPosition;
	/**
	 * setPlaybackState mirrors this into playlist.playerState and broadcasts it, so assign it
	 * through that method.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	PlayerController adManager;
	FocusListener focusListener;
	FocusState focusState = FocusState.NoFocus;

	/**
	 * Player callbacks and adopted list hand-overs both run on this main-thread handler, so they
	 * never overlap.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * True only from onPrepared until the next reset or error. It guards position, duration and
	 * seek, which need a prepared player.
	 */
	private boolean prepared;
	/**
	 * onPrepared reads this to choose between play and pause, so a pause during preparation only
	 * has to clear it.
	 */
	private boolean playWhenReady;
	private boolean autoResume;
	/**
	 * Holds the start offset until onPrepared, because MediaPlayer cannot seek before it is
	 * prepared.
	 */
	private int pendingSeek;
	private String nowPlayingText = "";
	private AudioFocusRequest audioFocusRequest;
	/**
	 * Id of a requested list that has not been handed over yet; waitingIndex is the track to play
	 * when it arrives, and -1 falls back to the list's current track.
	 */
	private String waitingPlaylistId;
	private int waitingIndex = -1;

	/**
	 * Carries the player commands. Its ad part is a stand-in: no ad plays here, so every command
	 * may run.
	 */
	class PlayerController {
		enum Command { SEEK_TO }

		/**
		 * Always true, so seekTo is gated by prepared alone.
		 */
		boolean canPerform(Command command) {
			return true;
		}

		void seekTo(int ms) {
			player.seekTo(ms);
		}
	}

	/** Asks for and gives up audio focus; a loss pauses playback, a regained focus resumes it. */
	class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * Set only when a transient loss paused playback, so regaining focus undoes that pause but
		 * no other.
		 */
		private boolean resumeOnGain;

		private AudioManager audioManager() {
			return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * Path for API levels below 26: registers this listener directly with the stream type and
		 * gain hint.
		 */
		boolean requestFocusCompat(int gainHint) {
			return audioManager().requestAudioFocus(this, getStreamType(), gainHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocusCompat() {
			return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (resumeOnGain && isPaused()) {
					play(new Intent(getPlayAction()));
				}
				resumeOnGain = false;
			} else if (focusChange < 0) {
				// All loss codes are negative, so permanent, transient and can-duck losses all
				// pause. Only a permanent loss clears focusState, which makes the next start
				// request focus again.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					focusState = FocusState.NoFocus;
				}
				if (isPlaying()) {
					// Example: a transient loss while playing sets this to true and pauses;
					// AUDIOFOCUS_GAIN then plays again. AUDIOFOCUS_LOSS sets it to false, and
					// playback stays paused.
					resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
					pause(true);
				}
			}
		}
	}

	/**
	 * onStartCommand compares incoming actions with these getters, so overriding one changes which
	 * action is accepted.
	 */
	public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }

	public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }

	public String getStopAction() { return PREFIX + "audio.action.STOP"; }

	public String getSkipAction() { return PREFIX + "audio.action.SKIP"; }

	public String getRewindAction() { return PREFIX + "audio.action.REWIND"; }

	/**
	 * Full gain, used both for the API 26 request object and for the older call.
	 */
	int getFocusGainType() { return AudioManager.AUDIOFOCUS_GAIN; }

	int getStreamType() { return AudioManager.STREAM_MUSIC; }

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
	}

	/** Hands the list a running service plays, or waits for, over to it: the manager loaded it. */
	public static void onPlaylistLoaded(Playlist playlist) {
		adopt(playlist);
	}

	/** As onPlaylistLoaded, for a list the manager expanded. */
	public static void onPlaylistExpanded(Playlist playlist) {
		adopt(playlist);
	}

	private static void adopt(final Playlist newPlaylist) {
		// Read once into a local because onDestroy may clear the volatile field; with no service
		// or no list there is nothing to hand over.
		final AudioService service = running;
		if (service != null && newPlaylist != null) {
			// Posted so the swap runs on the main thread between player callbacks, not from the
			// caller's thread.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.adoptPlaylist(newPlaylist);
				}
			});
		}
	}

	private void adoptPlaylist(Playlist newPlaylist) {
		// The list this service was waiting for has arrived, so the remembered track plays now.
		if (newPlaylist.id != null && newPlaylist.id.equals(waitingPlaylistId)) {
			waitingPlaylistId = null;
			playlist = newPlaylist;
			playIndex(waitingIndex);
		} else if (playlist != null && playlist != newPlaylist && playlist.isSamePlaylist(newPlaylist)) {
			// A new copy of the list already in use replaces it without restarting. Its index is
			// pointed at the playing track, found by URI (-1 when the track is absent or nothing
			// is current), and the copy takes the current state. Any other list is ignored.
			int index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
			if (newPlaylist.isValidIndex(index)) {
				newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.playerState = playbackState;
			playlist = newPlaylist;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		// Attributes must be set before any prepare; they carry the same legacy stream type used
		// for focus.
		player.setAudioAttributes(getAudioAttributes());
		// A partial wake lock keeps the CPU running during playback with the screen off; it needs
		// the WAKE_LOCK permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Set before the overridable onPrepared runs, so it already sees a prepared
				// player.
				prepared = true;
				AudioService.this.onPrepared(mp);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onPlaybackComplete();
				// Unless the hook started another track, the ended one stops.
				if (playbackState == PlaybackState.Playing) {
					// stop also gives up focus, removes the notification and ends the started
					// service.
					stop();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Cleared first so position and duration report -1 instead of reading a player in
				// an error state.
				prepared = false;
				fail();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		adManager = new PlayerController();
		focusListener = new FocusListener();
		// Published last, once the player and listeners exist, so a hand-over posted by adopt
		// finds a ready service.
		running = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first so adopt posts no new hand-over to a service that is shutting down.
		running = null;
		abandonAudioFocus();
		stopForeground(true);
		// The player is released only here; every other path resets it, so one player serves every
		// track.
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and unknown actions fall through to the return value without effect.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if (ACTION_URL.equals(action)) {
				playUrl(intent);
			} else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
				pauseIfPlaying();
			} else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
				playIfPaused(intent);
			}
		}
		// After being killed by the system, the service is not restarted without a new command, so
		// playback never resumes on its own.
		return START_NOT_STICKY;
	}

	// PLAYLIST AND STATE

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a track prepared by a skip or rewind while paused starts by itself. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public int getCurrentPosition() {
		// Returns -1 while no track is prepared, so callers can tell that apart from position 0.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (prepared && adManager.canPerform(PlayerController.Command.SEEK_TO)) {
			adManager.seekTo(ms);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
		}
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** Playing (or about to) from the network. */
	public boolean isStreaming() {
		// Also true while Preparing or Paused on a URL; only Stopped counts as not streaming.
		return currentItem != null && currentItem.isUrl() && playbackState != PlaybackState.Stopped;
	}

	public boolean hasTrack() {
		return prepared;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a list, the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		// The player type extra is always 0 here.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	String getCurrentTitle() {
		if (currentItem == null) {
			return "";
		}
		// Falls back to the URI when the title is null or empty, for example for a URL played
		// without EXTRA_TITLE.
		return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
	}

	// COMMANDS

	/**
	 * Plays TRACK_INDEX of the list (-1: its current track). A list named by PLAYLIST_ID that is not
	 * here is first loaded through PLAYLIST_LOAD_INTENT; its track plays once the manager hands it over.
	 */
	void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A list id that differs from the loaded list, or any id when no list is loaded, defers
		// playback. The id and index are remembered, and adoptPlaylist plays them when that list
		// is handed over.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			waitingPlaylistId = playlistId;
			waitingIndex = index;
			String title = intent.getStringExtra(EXTRA_TITLE);
			if (title != null) {
				setTitle(title);
			}
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent, the wait stays recorded and is met only if a list with that
			// id is handed over later.
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load drops the wait, so a later hand-over of that list does not
					// start playback.
					waitingPlaylistId = null;
				}
			}
			return;
		}
		playIndex(index);
	}

	private void playIndex(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Example: index -1, or one past the end, falls back to the list's current index if that
		// is valid, and to 0 otherwise.
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// If the same track is still preparing, it is only asked to start when ready rather than
		// prepared again.
		if (item.isSameAs(currentItem) && playbackState == PlaybackState.Preparing) {
			playWhenReady = true;
		} else if (item.isSameAs(currentItem) && prepared) {
			// If the same track is already prepared, it resumes in place and keeps its position.
			setPlaybackState(PlaybackState.Playing);
			updateNotification(getCurrentTitle());
			startPlayer();
		} else {
			prepareItem(item, true);
		}
	}

	/** PAUSE; a stopped service stays stopped when ignoreIfStopped, else loads its track paused. */
	void pause(boolean ignoreIfStopped) {
		if (playbackState == PlaybackState.Stopped) {
			// With ignoreIfStopped false, a stopped service loads the list's current track without
			// playing it, so onPrepared leaves it Paused.
			if (!ignoreIfStopped && playlist != null && playlist.getCurrentItem() != null) {
				prepareItem(playlist.getCurrentItem(), false);
			}
			return;
		}
		// While preparing, clearing playWhenReady is all that is needed: onPrepared will pause
		// instead of play.
		playWhenReady = false;
		if (playbackState == PlaybackState.Preparing) {
			return;
		}
		if (playbackState == PlaybackState.Playing) {
			// The player is paused only when it was playing; an already Paused state just
			// broadcasts again.
			player.pause();
		}
		enterPaused();
	}

	private void enterPaused() {
		setPlaybackState(PlaybackState.Paused);
		// false keeps the notification but leaves the foreground, so a paused service can be
		// reclaimed by the system.
		stopForeground(false);
		onPlaybackPaused();
	}

	void skip() {
		move(true);
	}

	void rewind() {
		move(false);
	}

	private void move(boolean forward) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// Read before moving: the new track plays if the old one was playing, was preparing to
		// play, or autoResume is set.
		boolean play = isPlaying() || (playbackState == PlaybackState.Preparing && playWhenReady) || autoResume;
		if (forward) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
		} else {
			playlist.previous();
		}
		// A stopped service only moves the list's position; the new track is prepared by the next
		// play.
		if (playbackState != PlaybackState.Stopped) {
			prepareItem(playlist.getCurrentItem(), play);
		}
	}

	void stop() {
		playWhenReady = false;
		prepared = false;
		// reset returns the player to idle for reuse; prepared is already false, so queries return
		// -1.
		player.reset();
		abandonAudioFocus();
		setPlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		// stopSelf ends the started service, but it stays alive while a client is still bound.
		stopSelf();
		onPlaybackStopped();
	}

	private void fail() {
		stop();
		onPlaybackError();
	}

	/** Plays the URL the intent carries as its data, outside any playlist. */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// The one-off item is never added to the list; currentItem points at it while the list
			// keeps its own index.
			prepareItem(new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, AudioItem.TrackType.AUDIO), true);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	// PLAYER

	private void prepareItem(AudioItem item, boolean play) {
		currentItem = item;
		// Cleared before the reset so nothing reads the old track's position while the new one
		// prepares.
		prepared = false;
		playWhenReady = play;
		player.reset();
		setTitle(getCurrentTitle());
		try {
			String path = item.uri;
			if (item.isAsset()) {
				// Example: uri a.mp3 with folder rock opens rock/a.mp3; without a list or folder,
				// the path is taken from the assets root.
				path = item.assetPath(playlist != null ? playlist.folder : null);
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				// An asset is a region inside the package file, so the descriptor's offset and
				// length limit what is played.
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// Closing is allowed once setDataSource returns, because the player keeps its own
				// reference.
				descriptor.close();
			} else {
				player.setDataSource(path);
			}
			// startPosition is used once: it becomes the pending seek and is reset to 0, so later
			// tracks start at the beginning.
			prepareSource(path, startPosition);
			startPosition = 0;
			setPlaybackState(PlaybackState.Preparing);
			// Preparing is set before prepareAsync, so a pause or play that arrives before
			// onPrepared sees it.
			player.prepareAsync();
		} catch (IOException e) {
			// If openFd or setDataSource fails, the service stops and an error is broadcast.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Example: startPosition 30000 gives pendingSeek 30000, which is applied here and then
		// cleared.
		if (pendingSeek > 0) {
			player.seekTo(pendingSeek);
			pendingSeek = 0;
		}
		if (playWhenReady) {
			setPlaybackState(PlaybackState.Playing);
			updateNotification(getCurrentTitle());
			startPlayer();
		} else {
			// When not asked to play, the prepared track waits in Paused, as after a skip while
			// paused without autoResume.
			enterPaused();
		}
	}

	void startPlayer() {
		// Focus is requested before every start; requestAudioFocus does nothing while focus is
		// already held.
		requestAudioFocus();
		player.start();
	}

	// HOOKS

	/** The source at path is being prepared to start at offset ms. */
	protected void prepareSource(String path, long offset) {
		// Narrowed to int because MediaPlayer.seekTo takes int milliseconds.
		pendingSeek = (int) offset;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
	}

	/** The now-playing text changed. */
	protected void setTitle(String title) {
		nowPlayingText = title;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
	}

	/** The track ended: the list moves on by its repeat and shuffle modes. */
	protected void onPlaybackComplete() {
		// The list advances only if the ended track is still its current one; for a one-off URL
		// the list stays put and the completion listener stops playback.
		if (playlist != null && currentItem != null && currentItem.isSameAs(playlist.getCurrentItem())) {
			playlist.next(Playlist.AdvanceReason.COMPLETED);
			// If the list reports no current item after advancing, nothing is prepared and the
			// completion listener stops playback.
			if (playlist.getCurrentItem() != null) {
				prepareItem(playlist.getCurrentItem(), true);
			}
		}
	}

	/** The track could not be played; playback has stopped. */
	protected void onPlaybackError() {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, getCurrentTitle())));
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	// NOTIFICATION AND FOCUS

	void updateNotification(String text) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Tapping the notification opens the list's owner activity when one is named, and the
		// app's launch activity otherwise.
		Intent open = playlist != null && playlist.ownerClassName != null
				? new Intent().setClassName(this, playlist.ownerClassName)
				: getPackageManager().getLaunchIntentForPackage(getPackageName());
		open.putExtra("fromNotification", true);
		// UPDATE_CURRENT replaces the extras of a matching pending intent; IMMUTABLE keeps
		// receivers from altering it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
		// Called on every start of playback, so the service re-enters the foreground and the text
		// follows the current track.
		startForeground(NOTIFICATION_ID, notification);
	}

	AudioFocusRequest buildAudioFocusRequest() {
		// Built once and reused, because abandoning focus on API 26 and later needs the same
		// request object that was granted.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(getFocusGainType())
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return audioFocusRequest;
	}

	void requestAudioFocus() {
		// Skipped while focus is held; focusState changes only when a request is granted.
		if (focusState != FocusState.Focused && focusListener != null
				&& (Build.VERSION.SDK_INT >= 26 ? focusListener.requestFocus(buildAudioFocusRequest()) : focusListener.requestFocusCompat(getFocusGainType()))) {
			focusState = FocusState.Focused;
		}
	}

	void abandonAudioFocus() {
		// Focus is given up only while held, and only a successful release clears focusState.
		if (focusState == FocusState.Focused && focusListener != null
				&& (Build.VERSION.SDK_INT >= 26 ? focusListener.abandonFocus(buildAudioFocusRequest()) : focusListener.abandonFocusCompat())) {
			focusState = FocusState.NoFocus;
		}
	}

	private void broadcast(Intent intent) {
		// Local broadcasts reach only receivers inside this app's process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
