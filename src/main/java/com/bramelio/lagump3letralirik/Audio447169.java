/*
 * Drives a music-player screen that lists an audio playlist, controls playback through a bound
 * AudioService and mirrors the service's state in a seek bar, time labels, a title line and play,
 * pause, shuffle and repeat controls. The playlist comes either straight from resource arrays or,
 * when it is expandable, from a playlist-manager service. That service loads, expands and saves
 * the list as JSON and reports back by local broadcast, and the receivers then adopt its playlist
 * and reconcile it with the one the audio service holds. Playback commands go out as intents, and
 * state, position and now-playing broadcasts come back through AudioServiceReceiver, which acts
 * only while the service plays this screen's playlist. Per-row context menus set system sounds
 * after a write-settings and storage-permission chain, share tracks, manage cached downloads and
 * open a track-info dialog fed by background metadata tasks. The service binding and every
 * receiver exist only between onStart and onStop.
 */
package com.bramelio.lagump3letralirik;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bramelio.lagump3letralirik.AudioService.PlaybackState;
import com.bramelio.lagump3letralirik.CacheItem.CacheState;
import com.bramelio.lagump3letralirik.Playlist.AdvanceReason;
import com.bramelio.lagump3letralirik.Playlist.RepeatMode;
import com.bramelio.lagump3letralirik.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

// @formatter:off
public class Audio447169 extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Shared by all instances; isParentReachable passes it this activity and a fixed package-name
	 * string.
	 */
	private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Text and scroll offset of the track-info dialog (id 2). showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
	 * across recreation, so the dialog reopens with the same content and scroll.
	 */
	int    trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Content view of the track-info dialog. It is inflated in onCreateDialog and then searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View            trackInfoView;
	/**
	 * True from displayTrackInfo until the dialog's OK or cancel. It is saved, and onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean                 showingTrackInfo;
	/**
	 * Track whose metadata the progress dialog (id 3) is waiting for; non-null means a lookup is
	 * pending. It is saved as a parcelable, so the lookup restarts after recreation.
	 */
	AudioItem               pendingTrack;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask           metadataTask;
	/**
	 * Compared with a live stream's URI by isNewStatusText; a match skips the stream lookup.
	 * Volatile, so a write made on any thread is visible to the UI thread's reads.
	 */
	volatile String         lastBadHtml;

	private static boolean       defaultFlag = true;
	/**
	 * True when the resource track list must be expanded by the playlist manager. It decides
	 * whether the playlist is loaded from file, saved on stop and re-checked on restart.
	 */
	private        boolean       playlistExpandable;
	/**
	 * Request to play row 0 once both playlist and service are available; refreshAdapter and
	 * onServiceConnected consume it.
	 */
	private        boolean       autoplayPending;
	private        boolean       wasRetained;
	protected      RecyclerView  recyclerView;
	protected      LinearLayoutManager layoutManager;
	/**
	 * Refresh action item. It is kept only when needRefreshAction is set and stays null until the
	 * options menu is built.
	 */
	private        MenuItem      refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start it later; it is saved across recreation.
	 */
	private        boolean       refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
	 */
	private        boolean       needRefreshAction;
	private        Playlist      playlist;
	private        CacheSyncTask cacheSyncTask;
	/**
	 * Stays -1 until onCreate resolves it through AppNameResolver; the share fallback text uses
	 * it.
	 */
	int                          stationIndex = -1;

	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and row position, held while permission
	 * dialogs or the write-settings screen are up; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Views are looked up lazily and cached. onStop drops trackTitleView and seekBar so that they
	 * are found again after restart.
	 */
	private SeekBar      seekBar;
	private TextView     currentTimeView;
	private TextView     totalTimeView;
	private TextView     trackTitleView;
	private ImageButton  playButton;
	private ImageButton  pauseButton;
	/**
	 * Single toast that showToast reuses.
	 */
	private Toast        toast = null;

	private AudioService      audioService;
	private AudioCacheService cacheService;

	/**
	 * serviceBinding marks a bindService call whose connection has not arrived yet. Together with
	 * serviceBound it keeps onStart from binding twice and tells onStop to unbind.
	 */
	private boolean      serviceBound = false;
	private boolean      serviceBinding = false;
	private boolean      cacheBound;
	/**
	 * Switches read when building and handling the context menu and the share action.
	 */
	private boolean      ringtoneEnabled = true;
	private boolean      notificationEnabled = true;
	private boolean      alarmEnabled = true;
	private boolean      shareEnabled = true;
	private boolean      shareMenuEnabled = true;
	/**
	 * Tints for active and inactive controls; applyThemeColors replaces them from the toolbar
	 * theme or swatch.
	 */
	private int          activeIconColor = 0xdfffffff;
	private int          inactiveIconColor = 0xdfffffff;
	private int          toolbarColor;
	/**
	 * Visibility that the blink runnable applies next to the current-time label; it flips on every
	 * tick.
	 */
	private boolean      blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity, which is the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; it stays -1 if no display was returned.
	 */
	private int rotation = -1;

	private PlaylistManagerReceiver  playlistReceiver;
	private AudioServiceReceiver     audioServiceReceiver;
	private SetRingtoneReceiver      ringtoneReceiver;
	private LocalBroadcastManager    broadcastManager;
	private CacheLoadTask            cacheServiceProxy;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. refreshAdapter or onServiceConnected resets it once it is used.
	 */
	private int                      pendingAutoPlayTrack = -1;

	/**
	 * Last text given to the title line. Other code compares it with the no_track string before
	 * overwriting, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * Builds the share sentence for a track: the title, then whichever of artist, album and year
	 * are present in parentheses, then the URI for URL tracks, all formatted into listening_to.
	 * Example: title Song, artist Band, no album, year 1999 gives Song (Band, 1999); a URL track
	 * adds a space and its URI. Without a title the URI alone is used, or an empty string when the
	 * item is null or its URI is empty.
	 */
	private String describeTrack(final AudioItem item) {

		String trackText = "";

		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {

			final String title = item.title;
			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;

			final boolean     hasArtist = ((artist != null) && (artist.length() > 0));
			final boolean      hasAlbum = ((album  != null) && (album.length() > 0));
			final boolean       hasYear = ((year   != null) && (year.length() > 0));
			final boolean hasExtraInfo = hasArtist || hasAlbum || hasYear;

			final StringBuilder builder = new StringBuilder(title);

			if (hasExtraInfo) {

				builder.append(" (");

				// Comma-separated list of whichever of artist, album and year are present.
				if (hasArtist) {
					builder.append(artist);
					if (hasAlbum) {
						builder.append(", ");	// Unlocalized.
						builder.append(album);
					}

					if (hasYear) {
						builder.append(", ");
						builder.append(year);
					}
				}
				else if (hasAlbum) {
					builder.append(album);
					if (hasYear) {
						builder.append(", ");
						builder.append(year);
					}
				}
				else if (hasYear) {
					builder.append(year);
				}

				builder.append(")");
			}

			if (item.isUrl()) {
				if (builder.length() > 0) {
					builder.append(" ");
				}

				builder.append(item.uri);
			}

			trackText = builder.toString();
		}
		else {

			String url  = "";

			if (item != null && item.uri != null && item.uri.length() > 0) {
				url = item.uri;
			}

			trackText = url;
		}

		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Storage step of setting a sound, reached once system settings may be written. If storage
	 * permission is already granted the sound is set at once, with requestCode 1, 2 and 3 mapping
	 * to ringtone, notification and alarm. Otherwise the permission is requested under the same
	 * code and onRequestPermissionsResult finishes the job. The type argument carries the row
	 * position from the context menu and reaches setAsSound as its position.
	 */
	private void requestStorageForSound(final int requestCode, final int type) {
		String prompt;
		// Stored before any dialog appears, because the listeners and onRequestPermissionsResult
		// read these fields, not the arguments.
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the prompt comes first and only OK requests
			// the permission; Cancel, any other button or dismissal clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				prompt = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio447169.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showConfirmDialog(prompt, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			switch (requestCode) {
			case 1:
				setAsSound(type, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(type, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Cleared here because the sound was set synchronously and nothing later needs the
			// pair.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * expiration milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; on PLAYLIST_NOT_LOADED, PlaylistManagerReceiver rebuilds the list from resources.
	 */
	private void loadPlaylistFile(final long expiration) {
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.action.LOAD", null, this, Audio447169_PlaylistManager.class);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447169_playlist.json");
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from a metadata result. With real info the title becomes the track
	 * title, a blank line and the info title when that is non-empty. The stream section then lists
	 * status, current and unique listeners, peak, maximum and bitrate on separate lines. With null
	 * or the TrackInfo.empty() instance (an identity comparison) only the track title is kept and
	 * the stream section is empty, which onPrepareDialog hides. Artist, album and year are always
	 * cleared, and the description comes from the track.
	 */
	private void showTrackInfo(final AudioItem track, final TrackInfo info) {

		String shoutcastText;

		if ((info != null) && (info != TrackInfo.empty())) {

			final String separator = System.getProperty("line.separator");

			if (info.getTitle().length() > 0) {
				trackInfoTitle = track.title + separator + separator + info.getTitle();
			}
			else {
				trackInfoTitle = track.title;
			}

			final StringBuilder shoutcast = new StringBuilder();
			// Any non-zero status counts as online.
			shoutcast.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			shoutcast.append(separator);
			String formatted = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcast.append(formatted);
			shoutcast.append(separator);
			formatted = getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcast.append(formatted);
			shoutcast.append(separator);
			formatted = getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcast.append(formatted);
			shoutcast.append(separator);
			formatted = getString(R.string.metadata_bitrate, info.bitrate);
			shoutcast.append(formatted);

			shoutcastText = shoutcast.toString();
		}
		else {
			trackInfoTitle = track.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Final step of a metadata lookup, called from the listener objects. It drops the task and
	 * pending track at once, then on the handler swaps the progress dialog (3) for the info dialog
	 * (2). removeDialog makes the progress dialog be rebuilt on next use rather than reused.
	 * showingTrackInfo must be set before showDialog, because onPrepareDialog returns early
	 * without it.
	 */
	void displayTrackInfo(final AudioItem track, final TrackInfo info) {
		metadataTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					showTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatusText(track.uri);
				}
			});
		}
	}

	// Hooks for the track-info callbacks Audio447169StreamInfoListener, Audio447169TagInfoListener,
	// Audio447169TrackInfoFailure and Audio447169TrackInfoDismiss.
	void clearTrackInfo() {
		metadataTask = null;
		pendingTrack = null;
	}

	void prepareTrackInfoDialog() {
		// Makes the next info dialog open scrolled to the top.
		trackInfoScrollY = 0;
	}

	void updateTrackInfoViews() {
		// showDialog(2) fills the views again in onPrepareDialog.
	}

	/**
	 * Tints the shuffle button. SHUFFLE uses the active colour and keeps the current drawable,
	 * while SEQUENTIAL and any other mode reset the drawable and use the inactive colour. Nothing
	 * happens before the controls are inflated.
	 */
	private void updateShuffleIcon(final ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveIconColor;
				break;

			case SHUFFLE:
				color = activeIconColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode everywhere it lives: the local playlist, the service's playlist, the
	 * button and the PLAYLIST_MODE preference, which getShuffleModeOrDefault reads back as the
	 * deciding value.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Every switch to SHUFFLE reorders the local list again, even if it was already
			// shuffled.
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist active;
		if (audioService != null) {
			active = audioService.getPlaylist();
		}
		else {
			active = null;
		}

		if (active != null) {
			active.shuffleMode = mode;
			// The service's list is reshuffled only when there is no local playlist or
			// hasSameOrder reports an order different from the one just produced, so a service
			// list already in the local order keeps it.
			if ((mode == ShuffleMode.SHUFFLE) && ((playlist == null) || (!active.hasSameOrder(playlist)))) {
				active.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu paths pass null and so raise no toast; only the on-screen shuffle and repeat
		// buttons announce the change.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise. OFF and
	 * unknown modes get the inactive colour, ONE_TRACK and ALL_TRACKS the active one.
	 */
	private void updateRepeatIcon(final RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveIconColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeIconColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeIconColor;
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, which may be different objects, then
	 * updates the icon and stores REPEAT_MODE for getRepeatModeOrDefault. A non-empty message is
	 * shown as a toast.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers back-press or outside-touch dismissal, which fires no click.
	 */
	private void showConfirmDialog(final String prompt,
	                               final DialogInterface.OnClickListener listener,
	                               final DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();

	}

	/**
	 * Shows exactly one of play or pause. Playing counts only when the service is on this screen's
	 * playlist, so playback of another list leaves the play button showing here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {

		final boolean playing = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Turns a cache file name into its full path through the cache service and checks that the
	 * file exists. It returns false when the service is not bound or the name is null or empty.
	 * CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFile(final String path) {
		return ((cacheService != null) && (path != null) && (path.length() > 0) && (new File(cacheService.getCacheFilePath(path)).exists()));
	}

	/**
	 * True when a live-stream URI differs from lastBadHtml, meaning a stream-info lookup should be
	 * tried; null never counts as new.
	 */
	private boolean isNewStatusText(final String htmlCompat) {
		return ((htmlCompat != null) && (!htmlCompat.equals(lastBadHtml)));
	}

	/**
	 * Used when the app may not write system settings. After OK it opens the system's
	 * manage-write-settings screen for this package with request code 50. onActivityResult then
	 * checks again and, if writing is allowed, continues to requestStorageForSound with the saved
	 * pair.
	 */
	private void requestWriteSettings(final int requestCode, final int type) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = type;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.bramelio.lagump3letralirik"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the audio service while keeping the service's
	 * current track selected in it. If the service holds a different playlist altogether, the
	 * method returns without replacing it, so playback of another list is untouched. The new list
	 * also takes the service's playback state. Nothing happens when the service is not bound or
	 * the list is null.
	 */
	private void syncPlaylist(final Playlist newPlaylist) {

		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist active = audioService.getPlaylist();

			if (active != null) {
				Playlist.validate();
				if (!active.isEqualTo((Object)playlist)) {

					if (!active.isSamePlaylist(newPlaylist)) {
						// This return leaves the whole method, so the setPlaylist call further
						// down is skipped too.
						return;
					}

					//-----------------
					// Find current track index
					//-----------------
					int index = active.getCurrentIndex();

					//-----------------
					// Find the currently playing item in the new playlist
					//-----------------
					if (index == -1 || !AudioItem.areSame(active.getItem(index), audioService.getCurrentItem())) {
						// Reached when the service's index is unset or no longer points at the
						// item it is playing. The playing item is looked up in the new list first
						// with indexOf and then by URI, leaving -1 when neither finds it.
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					//-----------------
					// Set the selected item for the new playlist
					//-----------------
					if (newPlaylist.isValidIndex(index)) {
						// An index the new list cannot hold, such as -1, leaves its current index
						// as it was.
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copied even when the active list equals the local one, so the new list always
				// reflects the service's state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}  // syncPlaylist


	/**
	 * Reuses one Toast, so a new message replaces the text of the previous one instead of queuing
	 * another toast. Null or empty messages are ignored.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the control tints. The value 0xffffffff means no colour was supplied: onCreate passes
	 * it so the active colour comes from the toolbar theme's control colour, while
	 * onToolbarSwatchReady passes its title colour. The inactive colour starts equal to the active
	 * one and is then derived from it through the toolbar theme. Play, pause, previous, next and
	 * the time and title texts take the active colour; shuffle and repeat start inactive until
	 * their update methods tint them for the current mode.
	 */
	private void applyThemeColors(final int color) {

		if (color != 0xffffffff) {
			activeIconColor = color;
		}
		else {
			final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeIconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, resId));
			}
		}

		// Without a toolbar theme both tints stay equal, so shuffle and repeat look the same
		// whether on or off.
		inactiveIconColor = activeIconColor;
		final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), activeIconColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeIconColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeIconColor);
		}

		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeIconColor);
		}
	}

	/**
	 * Starts SetRingtoneService for the track at position with a RingtoneManager type. It refuses
	 * with a long toast when external storage is not mounted, there is no playlist, the position
	 * holds no item, or the item is a live stream. A ringtone is also refused on a device without
	 * telephony, while notification and alarm sounds skip that check.
	 */
	private void setAsSound(final int position, final int type) {

		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem selected = null;
				if (playlist.isValidIndex(position)) {
					selected = playlist.getItem(position);
				}

				if (selected != null) {
					if ((selected.type.isLiveStream())) {
						final String name = getSoundTypeName(type);
						final String message = getString(R.string.unable_to_set_live_stream, name);
						Toast.makeText(this, message, Toast.LENGTH_LONG)
								.show();
					}
					else {

						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", selected);
							intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			final String name = getSoundTypeName(type);
			final String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The literal is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage fails.
	 */
	private static boolean isStorageMounted() {
		return ("mounted".equals(Environment.getExternalStorageState()));
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. If the menu is not built yet
	 * the flag stays true, and onCreateOptionsMenu calls this again once refreshMenuItem exists.
	 */
	private void showRefreshMenu() {
		refreshInProgress = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	/**
	 * Also clears the deferred request, so a spinner asked for before the menu existed does not
	 * appear later.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Starts playback of a row. The local playlist's index is set first, then the service gets
	 * that playlist with auto-resume off and a zero start position, and a play intent carrying the
	 * index goes out through startService. Clearing trackTitleView makes updatePlaybackViews take
	 * the title from the service's now-playing text. If the service is unbound, binding here leads
	 * to onServiceConnected, which redraws the views; otherwise they are redrawn now. With no
	 * adapter item or no service, only the local index changes.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if ((item != null)  && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX",  index);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackViews();
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. Before the intent goes out, an empty playlist named like the one onCreate builds
	 * is stored in the manager, carrying the saved shuffle and repeat modes and this class as
	 * owner. The refresh spinner stays up until a PLAYLIST_EXPANDED broadcast or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio447169_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio447169/playlist_8";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.ownerClassName = getClass().getName();
		Audio447169_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447169_track_files);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447169_track_titles);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447169_track_descriptions);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447169_track_types);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447169_playlist.json");
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenu();
	}

	private static String getEventName() {
		// Always yields audio_event.
		return "Audio".toLowerCase() + "_event";    // Unlocalized.
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages. Any other type throws
	 * IllegalArgumentException, so callers must pass ringtone, notification or alarm.
	 */
	private String getSoundTypeName(final int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));    // Unlocalized.
		}

		return getString(resId);
	}

	private void setTrackTitleText(final String text) {
		// Recorded even when the view is missing, so the text survives in statusText and can be
		// saved.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Puts the current playlist into the list, creating the adapter on first use, and restores the
	 * saved scroll before handling any autoplay request. Autoplay starts only if the service is
	 * stopped, or paused on a different playlist, so a paused track of this list is not restarted.
	 * Example: pendingAutoPlayTrack 2 with the service stopped plays row 2 and resets it to -1;
	 * with the service paused on this playlist the request is dropped. Without a service the
	 * requests wait for onServiceConnected.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio447169));
		}
		else {
			PlaylistAdapter adapter  = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if ((playlist != null) && (audioService != null)) {
			if (pendingAutoPlayTrack >= 0) {
				final boolean activePlaylistIsDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (activePlaylistIsDifferent))) {
					playTrackAt(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;
			}
			else if (autoplayPending) {
				final boolean activePlaylistIsDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (activePlaylistIsDifferent))) {
					playTrackAt(0);
				}
			}
			else {
				// Neither request is set, so the method returns here and autoplayPending keeps its
				// value.
				return;
			}
			autoplayPending = false;
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. Scroll position and player
	 * state go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bramelio.lagump3letralirik.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored value wins whenever preferences are available, because readSavedRepeatMode
	 * supplies OFF itself when nothing is stored. The playlist, service and OFF fallbacks apply
	 * only if getPrefs returns null.
	 */
	private RepeatMode getRepeatModeOrDefault() {
		RepeatMode mode = readSavedRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same rule as for repeat: the stored value, defaulting to SEQUENTIAL, wins, and the fallbacks
	 * apply only without preferences.
	 */
	private ShuffleMode getShuffleModeOrDefault() {
		ShuffleMode mode = readSavedShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
	 * name.
	 */
	private RepeatMode readSavedRepeatMode() {

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		return null;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
	 * name.
	 */
	private ShuffleMode readSavedShuffleMode() {

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}

	/**
	 * Scrolls to the row that saveScrollPosition stored, or to row 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's player state name and current index. It runs on pause and before a refresh, so
	 * the list reopens at the same place. Nothing is saved without a layout manager.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Connection used for every bind to AudioService, from onStart and from playTrackAt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder serviceBinder = (ServiceBinder)rawBinder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;

			updatePlaybackViews();

			// A paused service on this playlist starts the blinking time at once instead of
			// waiting for a state broadcast.
			if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				final Playlist service = audioService.getPlaylist();

				if (service != null) {
					if (service.size() != 0) {
						if (playlist.isSamePlaylist(service)) {
							playlist = service;

							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(service);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoplayPending = false;
				}
				else if (autoplayPending) {
					playTrackAt(0);
					autoplayPending = false;
				}
			}

			updateShuffleIcon(getShuffleModeOrDefault());
			updateRepeatIcon(getRepeatModeOrDefault());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder serviceBinder = (ServiceBinder)rawBinder;

			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio447169_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceProxy = null;
		}
	};

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what the audio service is playing, then redraws the list if anything changed. The activity
	 * field must be assigned before execute, because doInBackground reads it without a check. For
	 * each playlist item with a cache record, QUEUED records are queued again when downloads are
	 * allowed and the item is downloadable and not live. A PLAYING or STREAMING record on any item
	 * other than the current one becomes STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio447169 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean notify = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// The flag is read once per pass. A cached file missing on disk unmarks the item and
				// DOWNLOADED records fall back to NONE.
				final boolean syncEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					final boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist active, no item here counts as current; items are
					// compared against AudioItem.empty() instead.
					final AudioItem active = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();

					// isCancelled is checked for each item, so cancel(true) in onStop ends the
					// pass between items.
					for (int index = 0; (index < count) && (!isCancelled()); ++index) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {

							final String url  = item.uri;
							final boolean currentItem = item.isSameAs(active);

							if (activity.cacheService.containsItem(url)) {
								final CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.complete) {
									final boolean fileExists = activity.isCachedFile(cacheItem.fileName);
									if (!fileExists) {
										activity.cacheService.setItemComplete(url, false);
										notify = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									final boolean fileExists = activity.isCachedFile(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemComplete(url, true);
									}
									else {
										activity.cacheService.setItemState(url, CacheState.NONE);
									}

									notify = true;
								}

								final CacheState state = cacheItem.state;
								if ((syncEnabled) && (state == CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
									if ((!matchingPlaylist) || (!currentItem)) {
										activity.cacheService.setItemState(url, CacheState.STOPPED);
										notify = true;
									}
								}
							}

							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// record unchanged.
							if (matchingPlaylist && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(url, CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemState(url, CacheState.PLAYING);
									}

									notify = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheState.PAUSED);
									notify = true;
								}
							}
						}
					}

				}
				else {
					// Without the audio service only the disk checks run, and playback states are
					// left as they are.
					final int count = activity.playlist.size();

					for (int index = 0; (index < count) && (!isCancelled()); ++index) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String url  = item.uri;
							if (activity.cacheService.containsItem(url)) {
								final CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.complete) {
									final boolean fileExists = activity.isCachedFile(cacheItem.fileName);
									if (!fileExists) {
										activity.cacheService.setItemComplete(url, false);
										notify = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									final boolean fileExists = activity.isCachedFile(cacheItem.fileName);
									if (fileExists) {
										activity.cacheService.setItemComplete(url, true);
									}
									else {
										activity.cacheService.setItemState(url, CacheState.NONE);
									}
									notify = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.cacheService;
			}

			// Boxed to Boolean here and unboxed in onPostExecute.
			return notify;
		}

		@Override
		protected final void onCancelled() {
			// Nothing to do.
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final boolean callNotify = (Boolean)result;

			if ((!isCancelled()) && (callNotify)) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, which makes the paused
	 * time blink; BlinkTimer sets the tick interval.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the label visible after stopping. It does nothing while currentTimeView has not yet
	 * been looked up by setCurrentTimeText.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when the bound service holds the same playlist as this screen. It gates seeking, the
	 * service receiver, the play and pause state, and whether previous and next go to the service.
	 */
	private boolean isPlaylistActive() {
		return((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Zeroes the seek bar and shows 0:00 once playback has stopped.
	 */
	private void resetPlaybackProgress() {

		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Redraws the control strip from the service. The seek bar is always looked up again because
	 * onStop clears it. With this playlist active, it sets the maximum to the duration and the
	 * progress to the position, using 0 and 0:00 for a position of -1. It fills both time labels
	 * and, while playing, schedules progressUpdater a second later. Otherwise everything resets to
	 * 0:00 and no_track, blinking stops and the list is redrawn.
	 */
	private void updatePlaybackViews() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {

			if ((audioService != null) && (isPlaylistActive())) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int maxTime = audioService.getDuration();
					seekBar.setMax(maxTime);

					// An existing title, such as an error message, is kept; only a missing view, a
					// missing text or the no_track placeholder is replaced.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					String text;
					int value = audioService.getCurrentPosition();
					if (value != -1) {
						seekBar.setProgress(value);
						text = TimeFormat.format(value);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}

					setCurrentTimeText(text);

					maxTime = audioService.getDuration();
					if (maxTime != -1) {
						text = TimeFormat.format(maxTime);
					}
					else {
						text = "0:00";
					}

					setTotalTimeText(text);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only on this playlist. setProgress calls from the
				// updater report fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if ((fromUser) && (audioService != null)) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do.
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disable the seekbar.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist to save is handed to the manager through setCurrentPlaylist before the SAVE
	 * intent goes out. PLAYLIST_SAVED is the matching broadcast this screen listens for.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.action.SAVE", null, this, Audio447169_PlaylistManager.class);
		intent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447169_playlist.json");
		Audio447169_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns the service's local broadcasts into view updates, but ignores all of them while the
	 * service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;  // This is not the active playlist
			}

			if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals(action)) {
				final String rawState = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
				intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or is not a PlaybackState name.
				final PlaybackState state = PlaybackState.valueOf(rawState);

				switch (state) {

				// Stopped resets progress and blanks the title, but a title that already reads
				// no_track is kept.
				case Stopped:
					resetPlaybackProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitleText("");
					}

					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				case Playing:
					updatePlaybackViews();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Preparing already counts as playing for the buttons, and it resets progress to
				// 0:00 for the coming track.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so the list marks the right track and
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped, any other text is
				// replaced by an empty title unless the title already reads no_track. Example:
				// stopped, with Song A shown and Song B arriving, gives a blank title.
				String text = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
					// Don't set text if we're stopped, *unless* it's "No track"
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}

				setTrackTitleText(text);
			}
			else if ("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.bramelio.lagump3letralirik.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager's results for this screen's playlist file.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// sync is decided before the playlist field is replaced. It is true when the
				// service has no playlist or holds the old local one, and only then is the new
				// list pushed to the service below.
				boolean sync = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				final RepeatMode repeatMode = getRepeatModeOrDefault();
				final ShuffleMode shuffleMode = getShuffleModeOrDefault();

				// The manager's current playlist replaces the local one and takes the saved modes,
				// which override the modes it arrived with.
				final Playlist updated = Audio447169_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());

					// The adopted list, now carrying the current modes, is written back to the
					// JSON file.
					savePlaylistFile();

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackViews();

					if ((audioService != null) && (isPlaylistActive()) && (audioService.getState() == PlaybackState.Paused)) {
						startBlinking();
					}
				}
			}
			else if ("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file exists, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				final boolean sync = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				final RepeatMode repeatMode = getRepeatModeOrDefault();
				final ShuffleMode shuffleMode = getShuffleModeOrDefault();

				final Playlist updated = Audio447169_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hidden even when no playlist came back, so the spinner does not stay up.
				hideRefreshMenu();
			}
			else if ("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;

					default:
						break;

					}
				}
			}
		}
	}

	/**
	 * Before Android M there is no runtime grant for writing system settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSystemSettings() {

		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this)));
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE gives false,
	 * which hides the ringtone entry and makes setAsSound refuse ringtones.
	 */
	private boolean hasTelephony() {

		final TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}

		return false;
	}

	@Override
	public final void onItemClick(int pos) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (pos < 0) {
			return;
		}

		playTrackAt(pos);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if ((playlist == null) || (!playlist.isValidIndex(pos))) {
			return;
		}

		final AudioItem track = playlist.getItem(pos);
		if (track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();

		if (position != -1) {
			Intent intent = null;
			boolean refreshList = false;

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageForSound(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}

				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageForSound(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}

				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSystemSettings()) {
						requestStorageForSound(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}

				break;

			case 6:
				if (playlist != null) {

					final AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Must be set before showDialog, because onPrepareDialog reads it to
						// choose and start a lookup.
						pendingTrack = track;
						showDialog(3);
					}
				}

				break;

			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						final AudioItem track = playlist.getItem(position);

						if (track != null) {
							String shareText = describeTrack(track);
							if (shareText.length() == 0) {
								// Falls back to naming the app when the track yields no text.
								shareText = getString(R.string.listening_to, AppNameResolver.getName(this, stationIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this,
							               R.string.error_could_not_get_selected_item,
							               Toast.LENGTH_LONG)
							     .show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						     .show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;

			case 11:
				if (playlist != null) {
					final AudioItem track = playlist.getItem(position);
					if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
						// The cache service starts the player through this pending intent once the download is done.
						final int requestCode = RequestCodes.next();
						final String title = track.title;

						// The play intent names the track index, the playlist id, the manager
						// prefix and the title when present. It also carries a pending load intent
						// for this playlist's JSON file. Each PendingIntent gets its own request
						// code from RequestCodes.next().
						intent = new Intent("com.bramelio.lagump3letralirik.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", position);
						intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID", playlist.id);
						}

						intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX", Audio447169_PlaylistManager.getActionPrefix());

						if ((title != null) && (!title.isEmpty())) {
							intent.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", title);
						}

						final Intent loadIntent = Audio447169_PlaylistManager.createLoadIntent(this, "Audio447169_playlist.json");
						intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent requestIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (requestIntent != null) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, requestIntent);
							}
							else {
								// Without a bound cache service, the same request goes out as a
								// DOWNLOAD intent with AUTOPLAY set.
								intent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", track.uri);
								intent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
								intent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT", requestIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this,
							               R.string.error_unable_to_start_audio_service,
							               Toast.LENGTH_LONG)
							     .show();
						}
					}
				}

				break;

			case 12:
				if (playlist != null) {

					final AudioItem track = playlist.getItem(position);
					if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
						// Queues a download with no playback, directly or by intent when the cache
						// service is not bound; live streams and non-downloadable items are
						// skipped.
						if (cacheService == null) {
							intent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", track.uri);
							intent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							cacheService.queueDownload(track.uri);
						}
					}
				}

				break;

			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {

					final AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}

				break;

			case 19:
				if (playlist != null) {

					final AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Deletes the cached copy, by intent when the cache service is not bound.
						if (cacheService == null) {
							intent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", track.uri);
							startService(intent);
						}
						else {
							cacheService.deleteItem(track.uri);
						}
					}
				}

				break;

			case 14:
			case 15:
				// Both groups play the row just as a tap does.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop apply only when the row is the current track of the playlist the
				// service plays; any other row is ignored.
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case 17:
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			case 18:
				// Restart: the current row of the active playlist is seeked to 0 and its stored
				// cache progress reset. Any other row only has its cache progress reset, which
				// needs the cache service.
				if ((audioService != null) && (playlist != null)) {
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {

						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
						}

						refreshList = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						refreshList = true;
					}

					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen and decides how the playlist is obtained. Saved state restores the
		// track-info data, title, refresh state and expandability. When the playlist manager is
		// idle, an expandable playlist is loaded from its JSON file and any other is built at once
		// from the resource arrays. When the manager is busy no request is sent, and only the
		// spinner is shown if it is expanding.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio447169_activity_title);

		// The controls come from a ViewStub. With the inflated id set to NO_ID, the inflated view
		// keeps the id from its own layout.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = AppNameResolver.getAppNameResId(this);
		}

		boolean showingOrGettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingOrGettingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingOrGettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {

			// Read only on a fresh start, so recreation after rotation does not start playback
			// again.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoplayPending = false;

		if (!Audio447169_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio447169_track_types, R.array.Audio447169_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A track-info dialog that is showing or being fetched makes the age 0 instead of
				// 86400000 ms (24 hours).
				long expiration = ((!showingTrackInfo) && (!showingOrGettingTrackInfo)) ? 86400000L : 0L;
				loadPlaylistFile(expiration);
			}
			else {
				// Static playlist, built synchronously from the four resource arrays with the
				// saved modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio447169/playlist_8";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio447169_track_files,
				              R.array.Audio447169_track_titles,
				              R.array.Audio447169_track_descriptions,
				              R.array.Audio447169_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleModeOrDefault();
				trackBuilder.repeatMode = getRepeatModeOrDefault();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; after recreation the saved value stands.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio447169_track_types, R.array.Audio447169_track_files);
			}

			if (Audio447169_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		//-----------------
		// Allow user to change playback volume via the MUSIC_STREAM.
		//-----------------
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// 0xffffffff makes applyThemeColors take colours from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 3:
				final ProgressDialog progress;
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog so that it is created
						// anew next time; with no task running, cancel only dismisses it.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				break;

			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		int id = item.getItemId();
		switch (id) {
		case R.id.goto_current_track:
			final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;

		case R.id.share:
			String shareText = "";

			if ((audioService != null) && (audioService.hasTrack())) {
				final String trackTitle = audioService.getNowPlayingText();

				if ((trackTitle != null) && (trackTitle.length() > 0)&& !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				final AudioItem track = audioService.getCurrentItem();
				if ((track != null) && (track.isUrl())) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += track.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				shareText = describeTrack(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppNameResolver.getName(this, stationIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}

			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}

			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}

			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first because the expanded list is shown through
			// refreshAdapter, which restores it.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		default:
			handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves scroll and player state each time the screen leaves the foreground.
		saveScrollPosition();
		wasRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if ((!showingTrackInfo) || (trackInfoView == null)) {
					// Nothing to populate.
					return;
				}

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {

					String title = "";
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					}
					else {
						title = getString(R.string.track_has_no_title);
					}

					titleTextView.setText(title);
				}


				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}


				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}


				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the scroll is applied after the dialog has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// Preparing the progress dialog is what starts the metadata lookup. This runs
				// again when the dialog is restored after rotation, because pendingTrack is saved
				// in onSaveInstanceState. A null pendingTrack means there is nothing to fetch, so
				// the dialog is removed and a toast says so.
				final AudioItem track = pendingTrack;
				if (track != null) {

					if (track.type.isLiveStream()) {
						// A URI equal to lastBadHtml skips the stream lookup and shows the dialog
						// with only the track's own data.
						if (isNewStatusText(track.uri)) {
							pendingTrack = track;
							final TrackInfoLoader task = new TrackInfoLoader(new Audio447169StreamInfoListener(this, track));
							metadataTask = task;
							task.execute(track.uri);
						}
						else {
							displayTrackInfo(track, TrackInfo.empty());
						}
					}
					else {
						pendingTrack = track;
						TrackInfoListener receiver = new Audio447169TagInfoListener(this, track);

						if (track.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(receiver);
							metadataTask = task;
							try {
								// The asset lives in the playlist's audio folder, if it has one.
								String assetPath = "";
								String url = track.uri;
								String playlistSource = (playlist != null) ? playlist.folder : null;
								// Example: folder audio and URI a.mp3 give audio/a.mp3; a null or
								// empty folder uses the URI as it is.
								if ((playlistSource != null) && (!"".equals(playlistSource))) {
									assetPath = playlistSource + "/" + url;
								}
								else {
									assetPath = url;
								}

								final AssetFileDescriptor desc = getAssets().openFd(assetPath);
								task.execute(desc);
							}
							catch (IOException e) {
								e.printStackTrace();

								// Pending state is cleared before the failure callback is posted,
								// so a later recreation does not retry the lookup.
								metadataTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Audio447169TrackInfoFailure(this, track));
								}
							}
						}
						else {
							final FileInfoTask task = new FileInfoTask(receiver);
							metadataTask = task;
							task.execute(track.uri);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Audio447169TrackInfoDismiss(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				final RepeatMode mode = getRepeatModeOrDefault();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdHelper.refresh();

			final PlaylistStatus status = Audio447169_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		final AudioItem track = pendingTrack;
		if (track != null) {
			outState.putParcelable("GettingTrackInfo", track);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.bramelio.lagump3letralirik.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = this.new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = this.new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bramelio.lagump3letralirik.Audio447169.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = this.new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackViews();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			final boolean expanding = Audio447169_PlaylistManager.isSavingOrExpanding(this);

			if (!expanding) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		stopBlinking();
		// Unregister to avoid receiving events while stopped.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(final int rgb, final int titleColor) {
		if (rgb != 0xffffffff) {
			this.toolbarColor = rgb;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio447169_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		final String packageName = "material";    // Unlocalized

		return sParentChecker.isReachable(this, packageName);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		if (requestCode == 50) {

			if (canWriteSystemSettings()) {
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
					requestStorageForSound(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();
		Intent intent;

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
				               R.string.error_no_playlist,
				               Toast.LENGTH_LONG)
				     .show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
				               R.string.error_no_playlist,
				               Toast.LENGTH_LONG)
				     .show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than on the
			// playlist.
			final ShuffleMode mode = getShuffleModeOrDefault();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			final RepeatMode mode = getRepeatModeOrDefault();

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each new
			// mode.
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service is playing. It stops by itself on pause or
	 * stop, and also once onStop has cleared seekBar; a position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				final int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
}
// @formatter:on
