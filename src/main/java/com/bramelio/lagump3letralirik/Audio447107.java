/*
 * Runs a music-player screen that lists a playlist, mirrors the state of a bound AudioService, and
 * lets the user play, seek, shuffle, repeat, share tracks, view track details, or set a track as a
 * ringtone, notification or alarm sound. The playlist is either built straight from resource
 * arrays or obtained from Audio447107_PlaylistManager. That manager loads, expands and saves the
 * list through service intents, and reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a newly adopted Playlist object. onStart binds the audio
 * service and registers the receivers, and onStop saves, unbinds and unregisters, so handlers must
 * cope with audioService being null until the connection callback runs. Repeat and shuffle modes
 * persist in a named preferences file, and the list scroll state persists in the activity's own
 * preferences.
 */
package com.bramelio.lagump3letralirik;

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

import java.io.File;
import java.io.IOException;

public class Audio447107 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the transport controls from AudioService broadcasts. Every broadcast is dropped
	 * while the service holds some other playlist, so this screen only ever reflects its own list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio447107.this.isCurrentPlaylistPlaying()) {
				return;
			}
			// The STATE extra must be the name of a PlaybackState constant, because valueOf throws
			// for any other string. Each branch settles the play/pause buttons and the blinking
			// time label. For example, Preparing shows the pause button and resets the seek bar to
			// 0 and the time to "0:00" before the new track reports a position.
			if ("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.STATE");
				intent.getIntExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Preparing:
						if (Audio447107.this.audioService != null) {
							Audio447107.this.setTrackTitle(Audio447107.this.audioService.getNowPlayingText());
						}
						Audio447107.this.updatePlayPauseButtons(true);
						Audio447107.this.stopBlinking();
						if (Audio447107.this.seekBar != null) {
							Audio447107.this.seekBar.setProgress(0);
						}
						Audio447107.this.setCurrentTime("0:00");
						break;
					// Stopped may arrive after onStop has dropped the cached seek bar, so the view
					// is looked up again before being reset.
					case Stopped:
						if (Audio447107.this.seekBar == null) {
							Audio447107.this.seekBar = (SeekBar)Audio447107.this.findViewById(R.id.seekbar);
						}
						if (Audio447107.this.seekBar != null) {
							Audio447107.this.seekBar.setProgress(0);
						}
						Audio447107.this.setCurrentTime("0:00");
						Audio447107.this.updatePlayPauseButtons(false);
						Audio447107.this.stopBlinking();
						// The title is blanked only when it is not already the "no track" text, so
						// that message survives a stop.
						if (Audio447107.this.statusText != null && !Audio447107.this.statusText.equals(Audio447107.this.getString(R.string.no_track))) {
							Audio447107.this.setTrackTitle("");
						}
						break;
					// Playing rereads everything from the service through refreshPlaybackUi, which
					// also restarts the once-a-second progress loop.
					case Playing:
						Audio447107.this.refreshPlaybackUi();
						Audio447107.this.updatePlayPauseButtons(true);
						Audio447107.this.stopBlinking();
						break;
					case Paused:
						Audio447107.this.updatePlayPauseButtons(false);
						// When paused, the current-time label blinks until stopBlinking stops
						// the timer.
						if (Audio447107.this.blinkTimer != null) {
							Audio447107.this.blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the list can mark the item that is
				// playing or paused.
				RecyclerView.Adapter adapter = Audio447107.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same units as the seek bar maximum set from getDuration,
				// so one value feeds both the bar and the formatted time label.
				if (Audio447107.this.seekBar != null) {
					int currentPosition = intent.getIntExtra("com.bramelio.lagump3letralirik.extra.SEEK_POSITION", 0);
					Audio447107.this.seekBar.setProgress(currentPosition);
					Audio447107.this.setCurrentTime(TimeFormat.format(currentPosition));
				}
			} else if ("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the "no track" string. A non-empty text
				// that arrives while the service is stopped is replaced by "", unless the title
				// already shows "no track". For example, stopped with the title "Song A" and an
				// incoming "Song B" gives a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio447107.this.getString(R.string.no_track);
				} else if (Audio447107.this.audioService != null && Audio447107.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio447107.this.statusText != null && !Audio447107.this.statusText.equals(Audio447107.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Audio447107.this.setTrackTitle(nowPlayingText);
			} else if (!"com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED".equals(action) && "com.bramelio.lagump3letralirik.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio447107.this.setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the service's playback state, then repaints the list if anything changed. It runs on a
	 * worker thread and touches no views until onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Activity whose playlist and services are read. It must be assigned before execute(),
		 * since doInBackground dereferences it at once.
		 */
		Audio447107 audio;

		@Override
		protected Object doInBackground(Object... objArr) {
			boolean wasModified = false;
			// With no playlist or no cache service there is nothing to reconcile, and the task
			// reports false.
			if (audio.playlist != null && audio.audioCacheService != null) {
				// Decided once per pass: whether QUEUED items may be handed to the downloader.
				boolean isOnlineCacheEnabled = NetworkState.isDownloadAllowed();
				if (audio.audioService != null) {
					boolean isCurrentTrackPlaylistPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist is playing, so isSameAs()
					// below never marks an item of this list as current.
					AudioItem currentTrack = isCurrentTrackPlaylistPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = audio.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the loop between items rather than after the whole list.
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = audio.playlist.getItem(index);
						if (item != null) {
							String itemFromUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (audio.audioCacheService.containsItem(itemFromUri)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(itemFromUri);
								// A complete entry stays complete only when the file name is
								// non-empty and the file exists. Otherwise it is marked incomplete.
								if (cacheItem.complete) {
									boolean cacheValid = audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (!cacheValid) {
										audio.audioCacheService.setItemComplete(itemFromUri, false);
										wasModified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid2 = audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if (cacheValid2) {
										audio.audioCacheService.setItemComplete(itemFromUri, true);
									} else {
										audio.audioCacheService.setItemState(itemFromUri, CacheItem.CacheState.NONE);
									}
									wasModified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are requeued only when downloads are allowed and
								// the item is downloadable and not a live stream. Otherwise they
								// stay QUEUED for a later pass.
								if (isOnlineCacheEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audio.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentTrackPlaylistPlaying || !isCurrentTrack)) {
									audio.audioCacheService.setItemState(itemFromUri, CacheItem.CacheState.STOPPED);
									wasModified = true;
								}
							}
							// The current track's state is written from the service even when it
							// had no cache record yet: STREAMING or PLAYING while playing, PAUSED
							// while paused, and nothing while stopped.
							if (isCurrentTrackPlaylistPlaying && isCurrentTrack) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setItemState(itemFromUri, CacheItem.CacheState.STREAMING);
										wasModified = true;
									} else {
										audio.audioCacheService.setItemState(itemFromUri, CacheItem.CacheState.PLAYING);
										wasModified = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setItemState(itemFromUri, CacheItem.CacheState.PAUSED);
									wasModified = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run. Playback marks are
					// left as they are, because there is no current track to compare against.
					int itemCount2 = audio.playlist.size();
					for (int index2 = 0; index2 < itemCount2 && !isCancelled(); index2++) {
						AudioItem item2 = audio.playlist.getItem(index2);
						if (item2 != null) {
							String itemFromUri2 = item2.uri;
							if (audio.audioCacheService.containsItem(itemFromUri2)) {
								CacheItem cacheItem2 = audio.audioCacheService.getItem(itemFromUri2);
								if (cacheItem2.complete) {
									boolean cacheValid3 = audio.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(audio.audioCacheService.getCacheFilePath(cacheItem2.fileName)).exists();
									if (!cacheValid3) {
										audio.audioCacheService.setItemComplete(itemFromUri2, false);
										wasModified = true;
									}
								} else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid4 = audio.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(audio.audioCacheService.getCacheFilePath(cacheItem2.fileName)).exists();
									if (cacheValid4) {
										audio.audioCacheService.setItemComplete(itemFromUri2, true);
									} else {
										audio.audioCacheService.setItemState(itemFromUri2, CacheItem.CacheState.NONE);
									}
									wasModified = true;
								}
							}
						}
					}
				}
			}
			return wasModified;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object obj) {
			Boolean wasModified = (Boolean)obj;
			// The list is repainted only when the pass changed something and was not cancelled.
			// recyclerView may already be null after teardown.
			if (isCancelled() || !wasModified || audio.recyclerView == null) {
				return;
			}
			RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adopts playlists produced by Audio447107_PlaylistManager. The manager passes the result
	 * through its static shared playlist rather than through the intent, so each handler reads
	 * getSharedPlaylist after the broadcast arrives.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced. It is true when the service is
				// bound and either holds no playlist or holds the same list as the old local one.
				// Only then is the service moved onto the newly loaded instance.
				boolean serviceOnSharedPlaylist = true;
				if (Audio447107.this.audioService == null || (Audio447107.this.audioService.getPlaylist() != null && !Audio447107.this.audioService.getPlaylist().isSamePlaylist(Audio447107.this.playlist))) {
					serviceOnSharedPlaylist = false;
				}
				// Modes are read before the swap, because getRepeatMode and getShuffleMode can
				// fall back to the current playlist's own modes. The loaded list keeps the user's
				// current choice rather than whatever the file stored.
				Playlist.RepeatMode repeatMode = Audio447107.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio447107.this.getShuffleMode();
				Playlist sharedPlaylist = Audio447107_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					Audio447107.this.playlist = sharedPlaylist;
					Audio447107.this.playlist.repeatMode = repeatMode;
					Audio447107.this.playlist.shuffleMode = shuffleMode;
					Audio447107.this.syncServicePlaylist(Audio447107.this.playlist);
					Audio447107.this.refreshPlaylistAdapter();
					Audio447107.this.updateShuffleIndicator(Audio447107.this.getShuffleMode());
					Audio447107.this.updateRepeatIndicator(Audio447107.this.getRepeatMode());
					// The loaded list is written straight back through the manager, now carrying
					// the current modes.
					Audio447107.this.savePlaylist();
					// Setting the playlist again after syncServicePlaylist also resets
					// startPosition to 0 for a service that was already on this list.
					if (serviceOnSharedPlaylist) {
						Audio447107.this.audioService.setPlaylist(Audio447107.this.playlist);
						Audio447107.this.audioService.startPosition = 0;
					}
					Audio447107.this.refreshPlaybackUi();
					// If the service is paused on this list, the time label starts blinking again,
					// as the Paused broadcast would have made it do.
					if (Audio447107.this.audioService != null && Audio447107.this.isCurrentPlaylistPlaying() && Audio447107.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio447107.this.blinkTimer != null) {
						Audio447107.this.blinkTimer.start();
					}
				}
			} else if ("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the list is built anew by expansion. The result
				// arrives later as PLAYLIST_EXPANDED or ERROR.
				Audio447107.this.expandPlaylist();
			} else if ("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for PLAYLIST_LOADED, but with no save here, since
				// expandPlaylist already asked the manager to save after expanding, and with no UI
				// refresh. The refresh spinner is hidden whether or not a playlist was produced.
				boolean serviceOnSharedPlaylist2 = true;
				if (Audio447107.this.audioService == null || (Audio447107.this.audioService.getPlaylist() != null && !Audio447107.this.audioService.getPlaylist().isSamePlaylist(Audio447107.this.playlist))) {
					serviceOnSharedPlaylist2 = false;
				}
				Playlist.RepeatMode repeatMode2 = Audio447107.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode2 = Audio447107.this.getShuffleMode();
				Playlist sharedPlaylist2 = Audio447107_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist2 != null) {
					Audio447107.this.playlist = sharedPlaylist2;
					Audio447107.this.playlist.repeatMode = repeatMode2;
					Audio447107.this.playlist.shuffleMode = shuffleMode2;
					Audio447107.this.syncServicePlaylist(Audio447107.this.playlist);
					Audio447107.this.refreshPlaylistAdapter();
					Audio447107.this.updateShuffleIndicator(Audio447107.this.getShuffleMode());
					Audio447107.this.updateRepeatIndicator(Audio447107.this.getRepeatMode());
					if (serviceOnSharedPlaylist2) {
						Audio447107.this.audioService.setPlaylist(Audio447107.this.playlist);
						Audio447107.this.audioService.startPosition = 0;
					}
				}
				Audio447107.this.hideRefreshButton();
			} else if (!"com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Audio447107.this.hideRefreshButton();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bramelio.lagump3letralirik.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static boolean enabled = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private boolean retainingInstance;
	/**
	 * The list shown on screen. After binding it may be the very object the service plays, so
	 * changes to its index or modes then reach the service directly.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Whether the options menu keeps its refresh item; set for playlists that can be expanded.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the menu exists. onCreateOptionsMenu reads it to show the
	 * spinner once the item is available, and showRefreshButton clears it once shown.
	 */
	private boolean refreshInProgress;
	/**
	 * When true, track 0 starts as soon as both the playlist and the service are ready. It is
	 * cleared when that happens.
	 */
	private boolean playlistLoadPending;
	private boolean playlistExpandable;
	/**
	 * -1 means no source id has been resolved yet. onCreate fills it from AppNameResolver.getAppNameResId.
	 */
	int sourceId = -1;
	/**
	 * The sound request code (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
	 * dialog, the storage permission or the write-settings screen. -1 means nothing is pending,
	 * and both are reset together whenever the request ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;
	private int defaultColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It is null until binding completes, so
	 * every use checks it.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in the connection callback. bindRequested covers the gap
	 * between bindService and that callback so onStart does not bind twice, and onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheLoadTask cacheLoader;
	private CacheSyncTask syncTask;
	/**
	 * This flag and the trackInfo fields below hold the details dialog's content. They are saved
	 * and restored across recreation so the dialog can be rebuilt with the same text and scroll
	 * offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched behind the progress dialog. onPrepareDialog(3) starts
	 * the lookup for it, and showTrackInfo clears it.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose stream-info lookup last failed with a status that stops further queries for it. It
	 * is volatile so writes from the loader callback are visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int MARKET_TRACK_RECEIVER_REQUEST_CODE = 50;
	/**
	 * Sound type sent for alarms, while ringtones use 1 and notifications 2. These are the same
	 * values as the platform RingtoneManager's TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION.
	 */
	private static final int ALARM_SETTING_TYPE = 4;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It is
	 * consumed once, by whichever of onServiceConnected or refreshPlaylistAdapter first sees both
	 * a service and a playlist.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is taken from the binder's reference, so the calls below go to it
			// directly.
			Audio447107.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			Audio447107.this.serviceBound = true;
			// The UI is refreshed first so the controls reflect whatever the service was already
			// doing.
			Audio447107.this.refreshPlaybackUi();
			if (Audio447107.this.audioService != null && Audio447107.this.isCurrentPlaylistPlaying() && Audio447107.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio447107.this.blinkTimer != null) {
				Audio447107.this.blinkTimer.start();
			}
			// Playlists are reconciled here. An empty service receives this screen's list. A
			// service already on the same list keeps its own instance, which replaces the local
			// one and the adapter's, so both sides share one object. A different non-empty list is
			// left playing.
			if (!(Audio447107.this.playlist == null || Audio447107.this.audioService == null)) {
				Playlist servicePlaylist = Audio447107.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					Audio447107.this.audioService.setPlaylist(Audio447107.this.playlist);
					Audio447107.this.audioService.startPosition = 0;
					Audio447107.this.audioService.setAutoResume(false);
				} else if (Audio447107.this.playlist.isSamePlaylist(servicePlaylist)) {
					Audio447107.this.playlist = servicePlaylist;
					Audio447107.this.audioService.startPosition = 0;
					Audio447107.this.audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Audio447107.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A launch-time track request wins over a pending first-track start. Both are
				// cleared so playback starts only once.
				if (Audio447107.this.autoPlayTrack >= 0) {
					Audio447107.this.playTrack(Audio447107.this.autoPlayTrack);
					Audio447107.this.autoPlayTrack = -1;
					Audio447107.this.playlistLoadPending = false;
				} else if (Audio447107.this.playlistLoadPending) {
					Audio447107.this.playTrack(0);
					Audio447107.this.playlistLoadPending = false;
				}
			}
			Audio447107.this.updateShuffleIndicator(Audio447107.this.getShuffleMode());
			Audio447107.this.updateRepeatIndicator(Audio447107.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio447107.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Audio447107.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			Audio447107.this.cacheBound = true;
			Audio447107.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio447107.this.audioCacheService.loadAndMerge("Audio447107_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Audio447107.this.cacheBound = false;
			Audio447107.this.cacheLoader = null;
		}
	};
	/**
	 * Each tick flips the current-time label. blinkVisible starts false, so the first tick hides
	 * the label and the second shows it. stopBlinking stops the timer and forces the label
	 * visible, whatever blinkVisible holds.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Audio447107.this.currentTimeView != null) {
				if (Audio447107.this.blinkVisible) {
					Audio447107.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio447107.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio447107.this.blinkVisible = !Audio447107.this.blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays, moving the seek bar and the time label. It
	 * reposts itself only while isPlaying is true, so pausing or stopping ends the loop at the
	 * next tick. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (Audio447107.this.audioService != null) {
				if (Audio447107.this.seekBar != null) {
					int currentProgress = Audio447107.this.audioService.getCurrentPosition();
					if (currentProgress != -1) {
						Audio447107.this.seekBar.setProgress(currentProgress);
						Audio447107.this.setCurrentTime(TimeFormat.format(currentProgress));
					} else {
						Audio447107.this.seekBar.setProgress(currentProgress);
						Audio447107.this.setCurrentTime("0:00");
					}
					if (Audio447107.this.audioService.isPlaying()) {
						Audio447107.this.seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds a share line "title (album, artist, year)" from whichever parts are non-empty,
	 * appends the URI for URL items, and wraps the result in the listening_to string. For example,
	 * title "Rain", album "", artist "Ana" and year "1999" give "Rain (Ana, 1999)". Without a
	 * title the URI alone is used; with neither, an empty text is passed to the format.
	 */
	private String describeTrack(AudioItem item) {
		String trackInformation = "";
		if (item != null) {
			String titleText = item.title;
			if (titleText != null && titleText.length() > 0) {
				String albumText = item.album;
				String artistText = item.artist;
				String shoutcastText = item.year;
				boolean useAlbum = albumText != null && albumText.length() > 0;
				boolean useArtist = artistText != null && artistText.length() > 0;
				boolean useShoutcast = shoutcastText != null && shoutcastText.length() > 0;
				if (useAlbum || useArtist || useShoutcast) {
					String tempTitle = titleText + " (";
					if (useAlbum) {
						String tempTitle2 = tempTitle + albumText;
						if (useArtist) {
							tempTitle2 = tempTitle2 + ", " + artistText;
						}
						if (useShoutcast) {
							tempTitle = tempTitle2 + ", " + shoutcastText;
						} else {
							tempTitle = tempTitle2;
						}
					} else if (useArtist) {
						String tempTitle3 = tempTitle + artistText;
						if (useShoutcast) {
							tempTitle3 = tempTitle3 + ", " + shoutcastText;
						}
						tempTitle = tempTitle3;
					} else if (useShoutcast) {
						tempTitle = tempTitle + shoutcastText;
					}
					titleText = tempTitle + ")";
				}
				if (item.isUrl()) {
					if (titleText.length() > 0) {
						titleText = titleText + " ";
					}
					titleText = titleText + item.uri;
				}
				trackInformation = titleText;
			} else {
				String trackUri = item.uri;
				if (trackUri != null && trackUri.length() > 0) {
					trackInformation = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInformation);
	}

	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The stored preference wins. loadRepeatPref turns a missing key into OFF, so the fallbacks
	 * (the playlist, then the service, then OFF) are used only when no preferences object comes
	 * back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Uses the same order of sources as getRepeatMode, with SEQUENTIAL as both the missing-key
	 * default and the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Named private file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which stores the list scroll state.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.bramelio.lagump3letralirik.AudioActivity", 0);
	}

	/**
	 * Accepts only the sound types 1, 2 and 4 and throws for anything else. A context-menu request
	 * code of 3 must therefore be mapped to 4 before it reaches here.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case ALARM_SETTING_TYPE:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * True for a URL that differs from the last one whose lookup failed; null never counts as new.
	 * For example, after a failure on URL A, A gives false and the dialog shows empty info, while
	 * URL B gives true and is queried.
	 */
	private boolean hasNewBadHtml(String badHtml) {
		return badHtml != null && !badHtml.equals(this.lastBadHtml);
	}

	/**
	 * Collapses the refresh action view if the menu exists and clears the deferred flag, so a
	 * later onCreateOptionsMenu does not restart the spinner.
	 */
	private void hideRefreshButton() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshInProgress = false;
	}

	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Remembers the request, then asks the user to allow system-settings changes. OK (button -1)
	 * opens the system screen for this package, and the result returns to onActivityResult under
	 * request code 50. Cancel, any other button or dismissing the dialog drops the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.bramelio.lagump3letralirik"));
						Audio447107.this.startActivityForResult(settingsIntent, Audio447107.MARKET_TRACK_RECEIVER_REQUEST_CODE);
						return;
					case -2:
						Audio447107.this.pendingRequestCode = -1;
						Audio447107.this.pendingItemIndex = -1;
						return;
					default:
						Audio447107.this.pendingRequestCode = -1;
						Audio447107.this.pendingItemIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio447107.this.pendingRequestCode = -1;
				Audio447107.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The stored string must be a RepeatMode constant name; valueOf throws for any other value.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return null;
	}

	/**
	 * Shuffle mode is stored under "PLAYLIST_MODE"; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return null;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			boolean canWrite = Settings.System.canWrite(this);
			return canWrite;
		}
		return true;
	}

	/**
	 * Starts a fresh expansion. An empty playlist with this screen's name, current modes and owner
	 * class goes into the manager's shared slot. The EXPAND request names the resource arrays the
	 * manager fills it from and the file it saves to afterwards. The answer comes back as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio447107_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio447107/playlist_5";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio447107_PlaylistManager.setSharedPlaylist(builder.build());
		expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447107_track_files);
		expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447107_track_titles);
		expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447107_track_descriptions);
		expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447107_track_types);
		expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447107_playlist.json");
		expandIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshButton();
	}

	/**
	 * Environment.MEDIA_MOUNTED is the string "mounted"; read-only mounts do not count.
	 */
	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return "mounted".equals(storageState);
	}

	/**
	 * True whenever the service holds this list, whether it is playing, paused or stopped. False
	 * when there is no service or no playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * A phone type other than 0 (PHONE_TYPE_NONE) means there is a radio. If no TelephonyManager
	 * is returned, the device is treated as having one.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		return tm == null || tm.getPhoneType() != 0;
	}

	/**
	 * Asks the manager to load the saved JSON copy, passing maxAgeMillis as its MAX_AGE_MILLISECS
	 * extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.action.LOAD", null, this, Audio447107_PlaylistManager.class);
		loadIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447107_playlist.json");
		loadIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Marks the index as current, hands the whole playlist to the service and sends the play
	 * action with TRACK_INDEX. The item is checked through the adapter, so nothing is sent when
	 * the adapter or the service is not ready yet.
	 */
	private void playTrack(int itemIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(itemIndex);
		}
		if (selectedItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			serviceIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", itemIndex);
			startService(serviceIntent);
			// Dropping the cached title view makes refreshPlaybackUi write the service's
			// now-playing text, so the new track's title replaces the old one.
			this.trackTitleView = null;
			// If the connection is not up yet, binding with the same intent delivers the service
			// later through audioConnection, which refreshes the UI.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(serviceIntent, this.audioConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Rebuilds the transport controls from the service. With no service, or with the service on
	 * another list, everything resets to idle and "no track". Otherwise the bar's maximum comes
	 * from getDuration and the position and time labels are filled. The title is set only while it
	 * is missing or reads "no track", and the once-a-second progress loop starts if the service is
	 * playing.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int currentPosition = this.audioService.getCurrentPosition();
				if (currentPosition != -1) {
					this.seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTrackTime = this.audioService.getDuration();
				setTotalTime(totalTrackTime != -1 ? TimeFormat.format(totalTrackTime) : "0:00");
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressRunnable, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			// The listener is replaced on every refresh. A drag seeks the service only if the
			// service still holds this list at that moment; the time label follows the finger
			// either way.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Audio447107.this.audioService != null) {
						if (Audio447107.this.isCurrentPlaylistPlaying()) {
							Audio447107.this.audioService.seekTo(progress);
						}
						Audio447107.this.setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. A requested track (autoPlayTrack, or track 0 when
	 * playlistLoadPending) starts only if the service is stopped, or is paused on a different
	 * list, so playback already under way is not interrupted. The request is cleared once a
	 * service is present; without one it waits for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio447107));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreScrollPosition();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (!this.playlistLoadPending) {
				return;
			} else {
				boolean isPlaylistPlaying2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying2)) {
					playTrack(0);
				}
			}
			this.playlistLoadPending = false;
		}
	}

	/**
	 * Scrolls to the first fully visible row saved by saveScrollPosition, or to 0 when none was
	 * saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives -1 for an empty list or when no row
			// fits fully, and that is stored as 0. commit writes synchronously, so the values are
			// on disk before onPause returns.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.action.SAVE", null, this, Audio447107_PlaylistManager.class);
		saveIntent.putExtra("com.bramelio.lagump3letralirik.PlaylistManager.extra.FILENAME", "Audio447107_playlist.json");
		// The manager reads the list from its shared slot, so the slot is filled before the SAVE
		// intent goes out.
		Audio447107_PlaylistManager.setSharedPlaylist(this.playlist);
		startService(saveIntent);
	}

	// Hands the new playlist to the service, keeping the current track when the service already plays an equivalent playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.validate();
				// The callers in this class pass this.playlist itself. When isEqualTo holds, the
				// new list keeps its own index and only takes the player state.
				if (!currentPlaylist.isEqualTo(this.playlist)) {
					// A different playlist is left alone, and the service keeps playing it.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For the same playlist in another instance, the current track is carried
					// over. The service's own index is used while it still points at the playing
					// item; otherwise the new list is searched for that item, then for its URI.
					// For example, if index 3 still holds the playing item, 3 becomes current; if
					// it does not and the new list holds the item at 5, 5 becomes current.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentTrack = this.audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's current playback state before it is handed
				// over.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Checks, in order, external storage, a playlist, a valid index, a non-live item and, for
	 * ringtones only, a phone radio; each failed check shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int itemIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (this.playlist != null) {
			AudioItem selectedItem = null;
			if (this.playlist.isValidIndex(itemIndex)) {
				selectedItem = this.playlist.getItem(itemIndex);
			}
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (hasPhoneRadio() || type != 1) {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM", selectedItem);
					ringtoneIntent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					ringtoneIntent.putExtra("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The label is looked up on first use and cached; when no such view exists the text is
	 * skipped.
	 */
	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, which may be one object, updates
	 * the indicator and persists the mode under REPEAT_MODE, so getRepeatMode returns it from then
	 * on. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Switching to SHUFFLE reorders the local list, and the service's list is reshuffled only if
	 * its order then differs. When the two are one shared object, the first shuffle already
	 * changed both, hasSameOrder holds, and the list is not shuffled twice. Switching to
	 * SEQUENTIAL only assigns the mode fields and leaves the current order as it is.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!servicePlaylist.hasSameOrder(this.playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPreferences2();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE. If it is missing, either a rationale
	 * dialog comes first (its OK requests the permission with the stored code) or the system
	 * request is made at once, and onRequestPermissionsResult finishes the job. If it is already
	 * granted, the sound is set straight away and the pending fields are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -1:
								ActivityCompat.requestPermissions(Audio447107.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio447107.this.pendingRequestCode);
								return;
							case -2:
								Audio447107.this.pendingRequestCode = -1;
								Audio447107.this.pendingItemIndex = -1;
								return;
							default:
								Audio447107.this.pendingRequestCode = -1;
								Audio447107.this.pendingItemIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio447107.this.pendingRequestCode = -1;
						Audio447107.this.pendingItemIndex = -1;
					}
				});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
				return;
			}
		}
		switch (requestCode) {
			case 1:
				setAsSound(itemIndex, 1);
				break;
			case 2:
				setAsSound(itemIndex, 2);
				break;
			case 3:
				setAsSound(itemIndex, ALARM_SETTING_TYPE);
				break;
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText keeps the last title even when the view is missing. Later checks compare it with
	 * the "no track" string, and it is saved across recreation.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by which: -1 for OK and -2 for
	 * Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * With no menu item yet, the request is held in refreshInProgress until onCreateOptionsMenu
	 * can show the spinner.
	 */
	private void showRefreshButton() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshInProgress = false;
			return;
		}
		this.refreshInProgress = true;
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toastMessage);
				this.toast.show();
			}
		}
	}

	/**
	 * Called from the lookup callbacks, so the dialog work is posted to the main handler. There
	 * the progress dialog (id 3) is removed, the details are filled, the scroll offset is reset
	 * and the details dialog (id 2) is shown.
	 */
	private void showTrackInfo(final AudioItem itemToUse, final TrackInfo trackInfo) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio447107.this.removeDialog(3);
					Audio447107.this.fillTrackInfo(itemToUse, trackInfo);
					Audio447107.this.trackInfoScrollY = 0;
					Audio447107.this.showingTrackInfo = true;
					Audio447107.this.showDialog(2);
					Audio447107.this.hasNewBadHtml(itemToUse.uri);
				}
			});
		}
	}

	/**
	 * With real stream info, the title gains the stream's title after a blank line, and the stream
	 * section lists online status, listeners, peak, maximum and bitrate, one per line. With null
	 * or TrackInfo.empty(), only the item's title is used and the stream section is empty. Artist,
	 * album and year are always cleared, so those dialog sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem itemToUse, TrackInfo trackInfo) {
		String trackInfoShoutcast;
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			this.trackInfoTitle = trackInfo.getTitle().length() > 0 ? itemToUse.title + newLine + newLine + trackInfo.getTitle() : itemToUse.title;
			trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + newLine
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + newLine
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + newLine
				+ getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		} else {
			this.trackInfoTitle = itemToUse.title;
			trackInfoShoutcast = "";
		}
		this.trackInfoShoutcast = trackInfoShoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = itemToUse.description;
	}

	/**
	 * -1 means the control color comes from the toolbar theme; any other value is used directly.
	 * defaultColor paints active controls and labels. tintColor, the theme's inactive variant of
	 * it, paints the shuffle and repeat indicators here and whenever those modes are off.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.defaultColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			this.defaultColor = color;
		}
		this.tintColor = this.defaultColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), this.defaultColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.defaultColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.defaultColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.defaultColor);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is reported and the
	 * service holds this list, so playback of another list leaves the play button showing here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive tint. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps whatever icon is already set. SEQUENTIAL and any
	 * other value reset the shuffle icon in the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position is played from the list.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id names the action (1 ringtone,
		// 2 notification, 3 alarm, 4 share, 6 details), which onContextItemSelected decodes. The
		// ringtone entry also needs a phone radio, and the details entry needs an item at that
		// position.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem selectedItem = this.playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio447107_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the grant now holds and a request is pending,
		// the request continues into the storage-permission step; otherwise it is dropped.
		if (requestCode == MARKET_TRACK_RECEIVER_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (!(this.pendingRequestCode == -1 || this.pendingItemIndex == -1)) {
					setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent serviceIntent;
			switch (view.getId()) {
				case R.id.pause:
					if (this.audioService != null) {
						serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(serviceIntent);
						return;
					}
					return;
				// Play hands this list to the service and starts from its current index, or from 0
				// when there is no playlist.
				case R.id.play:
					if (this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startPosition = 0;
						serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
						int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
						serviceIntent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);
						getEventAction();
						getActivityTitleForAnalytics();
						return;
					}
					return;
				case R.id.stop:
					if (this.audioService != null) {
						serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(serviceIntent);
						return;
					}
					return;
				// While the service holds this list, previous and next go to it as rewind and skip
				// actions. Otherwise only the local list's current index moves and the rows are
				// redrawn.
				case R.id.prev:
					if (isCurrentPlaylistPlaying()) {
						serviceIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
						startService(serviceIntent);
						return;
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return;
						}
						return;
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				case R.id.next:
					if (isCurrentPlaylistPlaying()) {
						serviceIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
						startService(serviceIntent);
						return;
					} else if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
						if (adapter2 != null) {
							adapter2.notifyDataSetChanged();
							return;
						}
						return;
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
				// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						return;
					}
				case R.id.indicator_repeat:
					switch (getRepeatMode()) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							return;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
				default:
					return;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateItemContextMenu, and the group id
		// the action. Each handled group returns true whether or not it acted. The sound entries
		// check the write-settings grant before the storage permission.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (this.ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, itemIndex);
						} else {
							requestWriteSettingsPermission(1, itemIndex);
						}
					}
					return true;
				case 2:
					if (this.notificationSoundEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, itemIndex);
						} else {
							requestWriteSettingsPermission(2, itemIndex);
						}
					}
					return true;
				case 3:
					if (this.alarmSoundEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, itemIndex);
						} else {
							requestWriteSettingsPermission(3, itemIndex);
						}
					}
					return true;
				case 4:
					if (this.shareEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem selectedItem2 = this.playlist.getItem(itemIndex);
							if (selectedItem2 != null) {
								// The share text is the describeTrack line; an empty one falls
								// back to a line naming the app.
								String description = describeTrack(selectedItem2);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppNameResolver.getName(this, this.sourceId));
								}
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
				// Details are fetched behind the progress dialog (id 3); onPrepareDialog starts
				// the lookup for pendingTrackItem.
				case 6:
					if (this.playlist != null) {
						AudioItem selectedItem3 = this.playlist.getItem(itemIndex);
						if (selectedItem3 != null) {
							this.pendingTrackItem = selectedItem3;
							showDialog(3);
						}
					}
					return true;
				// Download-and-play. A PLAY intent for AudioService carries the index, playlist
				// id, manager prefix, title and a pending load intent for the saved playlist. It
				// is wrapped in a PendingIntent and given to the cache service as the autoplay
				// action, or sent inside a DOWNLOAD intent when the cache service is not bound.
				// Each PendingIntent takes its own code from RequestCodes.next, so the two do not
				// replace each other.
				case 11:
					if (this.playlist != null) {
						AudioItem selectedItem4 = this.playlist.getItem(itemIndex);
						if (selectedItem4 != null && selectedItem4.isDownloadable() && !selectedItem4.type.isLiveStream()) {
							int code = RequestCodes.next();
							Playlist playlist = this.playlist;
							String trackTitle = selectedItem4.title;
							Intent intent = new Intent("com.bramelio.lagump3letralirik.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", itemIndex);
							intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_MANAGER_PREFIX", Audio447107_PlaylistManager.getActionPrefix());
							if (!(trackTitle == null || trackTitle.isEmpty())) {
								intent.putExtra("com.bramelio.lagump3letralirik.extra.TITLE", trackTitle);
							}
							Intent intent2 = Audio447107_PlaylistManager.createLoadIntent(this, "Audio447107_playlist.json");
							intent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent2, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, code, intent, 0);
							if (pendingIntent != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(selectedItem4.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", selectedItem4.uri);
									downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventAction();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;
				case 12:
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(itemIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.queueDownload(selectedItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.bramelio.lagump3letralirik.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					return true;
				// Cancelling needs a bound cache service; this case sends no intent.
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem selectedItem = this.playlist.getItem(itemIndex);
						if (selectedItem != null) {
							this.audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					return true;
				case 14:
				case 15:
					playTrack(itemIndex);
					getEventAction();
					getActivityTitleForAnalytics();
					return true;
				// Pause (16) and stop (17) act only when the chosen row is the current item of the
				// list the service holds. startPosition and auto-resume are reset before the
				// action is sent.
				case 16:
					if (this.audioService != null && this.playlist != null) {
						boolean currentPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
						if (currentPlaylistPlaying) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							Intent startServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(startServiceIntent);
						}
					}
					return true;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						boolean currentPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
						if (currentPlaylistPlaying) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							Intent startServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(startServiceIntent);
						}
					}
					return true;
				// Restart: for the current item the service seeks to 0 and the saved progress is
				// zeroed. For any other item only the saved progress is zeroed, which needs the
				// cache service.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean needsRefresh = false;
						boolean currentPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
						if (currentPlaylistPlaying) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
							}
							needsRefresh = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemIndex), 0);
							needsRefresh = true;
						}
						if (needsRefresh) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				// Deletes the cached copy, either directly or through a DELETE intent when the
				// cache service is not bound.
				case 19:
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(itemIndex);
						if (selectedItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteItem(selectedItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.bramelio.lagump3letralirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.bramelio.lagump3letralirik.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio447107_activity_title);
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 leaves the inflated root with the id its own layout gives it.
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		// The adapter is attached later by refreshPlaylistAdapter, once a playlist exists.
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.sourceId == -1) {
			this.sourceId = AppNameResolver.getAppNameResId(this);
		}
		boolean lastGettingTrackInfo = false;
		// Restores the fields written in onSaveInstanceState. A pending details item means a
		// lookup was running, which changes the load age used below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				lastGettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		// A launch request to play a track is honoured only on a fresh start, not after
		// recreation.
		if (startIntent != null && savedInstanceState == null) {
			this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		this.playlistLoadPending = false;
		// If the manager is not already loading, an expandable list is loaded from the saved JSON
		// with a one-day limit (86,400,000 ms), or 0 when the details dialog was open or being
		// fetched. A fixed list is built straight from the resource arrays. If the manager is
		// loading, this instance waits for its broadcast and shows the spinner while an expansion
		// runs.
		if (!Audio447107_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio447107_track_types, R.array.Audio447107_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				loadPlaylist(!this.showingTrackInfo && !lastGettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio447107/playlist_5";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio447107_track_files, R.array.Audio447107_track_titles, R.array.Audio447107_track_descriptions, R.array.Audio447107_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio447107_track_types, R.array.Audio447107_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio447107_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		setVolumeControlStream(3);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarColor use the theme colors until onToolbarSwatchReady supplies a
		// vibrant color.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 2 builds the details dialog around audio_track_info and keeps its view for
		// onPrepareDialog; both OK and cancel end showingTrackInfo. Id 3 is an indeterminate
		// progress dialog whose cancel aborts the running lookup and removes the dialog.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
				builder = builder.setView(this.trackInfoView);
				builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio447107.this.showingTrackInfo = false;
					}
				});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio447107.this.showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio447107.this.trackInfoTask != null) {
							Audio447107.this.trackInfoTask.cancel(true);
							Audio447107.this.trackInfoTask = null;
							Audio447107.this.pendingTrackItem = null;
							Audio447107.this.removeDialog(3);
						}
					}
				});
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
		if (this.shareInToolbar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefreshAction is set. A refresh started before the
		// menu was built is shown now.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshInProgress) {
				showRefreshButton();
			}
		} else {
			this.refreshMenuItem = null;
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
		// Cancels a running details lookup and drops the service reference, so callbacks that
		// arrive later see no service.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				return true;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// The share text prefers the service's now-playing text plus the URI of a URL
				// item, then the description of the local current item, and finally a line naming
				// the app.
				String shareText = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = this.audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentTrack.uri;
					}
				} else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
					shareText = describeTrack(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNameResolver.getName(this, this.sourceId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				return true;
			case R.id.shuffle_mode_off:
				// The shuffle choices leave handled false, so the result comes from
				// super.onOptionsItemSelected.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				return true;
			default:
				break;
		}
		if (handled || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and player state on every pause, so restoreScrollPosition
		// finds them on the next adapter refresh.
		saveScrollPosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For id 2, each section (artist, album, year, stream, description) is shown with its
		// heading and divider only when its text is non-empty. The saved scroll offset is applied
		// after layout through post, and only when a description is present.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio447107.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// For id 3 the lookup depends on the item. Live streams query the stream server unless
			// that URL failed before. Assets are read from the app's assets, prefixed with the
			// playlist folder. Any other item is read as a file.
			final AudioItem itemToUse = this.pendingTrackItem;
			if (itemToUse != null) {
				if (itemToUse.type.isLiveStream()) {
					if (hasNewBadHtml(itemToUse.uri)) {
						this.pendingTrackItem = itemToUse;
						TrackInfoLoader.LoadCallback updateCallback = new TrackInfoLoader.LoadCallback() {
							@Override
							public void onTrackInfoLoaded(TrackInfo info) {
								Audio447107.this.showTrackInfo(itemToUse, info);
							}

							@Override
							public void onLoadFailed(String url, int code) {
								// A server that gives no usable status is not asked again.
								if (code == -3 || code == -1) {
									Audio447107.this.lastBadHtml = url;
								}
							}
						};
						TrackInfoLoader trackInfoLoader = new TrackInfoLoader(updateCallback);
						this.trackInfoTask = trackInfoLoader;
						trackInfoLoader.execute(new String[]{itemToUse.uri});
						return;
					}
					showTrackInfo(itemToUse, TrackInfo.empty());
					return;
				}
				this.pendingTrackItem = itemToUse;
				TrackInfoListener updateCallback2 = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackDetails details) {
						Audio447107.this.showTrackInfo(itemToUse, TrackInfo.empty());
					}
				};
				if (itemToUse.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(updateCallback2);
					this.trackInfoTask = assetInfoTask;
					try {
						String fileName = itemToUse.uri;
						// A null or empty folder means the URI is already the asset path. For
						// example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
						String folder = this.playlist != null ? this.playlist.folder : null;
						String absolutePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(absolutePath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									Audio447107.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileInfoTask = new FileInfoTask(updateCallback2);
				this.trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{itemToUse.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio447107.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes each time the menu opens. Any
		// repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			MenuItem menuItem = null;
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			MenuItem menuItem2 = null;
			SubMenu subMenu2 = repeatItem.getSubMenu();
			if (subMenu2 != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemNum = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemNum = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemNum = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem2 = subMenu2.findItem(itemNum);
				if (menuItem2 != null) {
					menuItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4. The pending fields are cleared
		// whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingItemIndex, 1);
					break;
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingItemIndex, 2);
					break;
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingItemIndex, ALARM_SETTING_TYPE);
					break;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning to an expandable list, an EXPANDED status triggers a new expansion and
		// SAVED a reload with the one-day limit; any other status does nothing.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio447107_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys mirror those read in onCreate. The details scroll offset is taken from the live
		// view only while that dialog is showing.
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds AudioService with its START action unless a bind is already done or pending. The
		// three receivers go on the process-local broadcast manager, each added only when not yet
		// registered. refreshPlaybackUi then uses whatever service reference is already held.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent startServiceIntent = new Intent("com.bramelio.lagump3letralirik.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.bramelio.lagump3letralirik.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, this.audioConnection, BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bramelio.lagump3letralirik.broadcast.STATE_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.POSITION_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.TRACK_CHANGED");
			filter.addAction("com.bramelio.lagump3letralirik.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter3 = new IntentFilter("com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET");
			filter3.addAction("com.bramelio.lagump3letralirik.SetRingtoneService.ERROR");
			filter3.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter3);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter4 = new IntentFilter("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter4.addAction("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter4.addAction("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter4.addAction("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter4.addAction("com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.broadcast.ERROR");
			filter4.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter4);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable list unless the manager is already saving, cancels the cache sync,
		// stops blinking, unbinds and unregisters. The cached title and seek bar views are dropped
		// so the next start looks them up again, and the spinner flag is cleared.
		if (this.playlistExpandable && !Audio447107_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		stopBlinking();
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
		// A swatch of -1 leaves the controls background unchanged. The vibrant color, or -1 for
		// the theme colors, goes to applyToolbarColor.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
