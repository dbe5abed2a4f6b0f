/*
 * Runs as a bound and started Android service that keeps an in-memory map from audio source URIs
 * to downloaded local files. It switches between named cache files and hands the downloading,
 * loading, saving and updating to separate services. Public methods and onStartCommand actions
 * change the current AudioCacheMap and start those services. Four local-broadcast receivers
 * registered in onCreate apply the results those services report back. Shared state is the current
 * map and its file name, a static registry of maps keyed by file name, the set of pending URIs, a
 * foreground counter, and change and save timestamps. When the last counted download ends, pending
 * changes are saved and the foreground notification is removed.
 */
package com.bramelio.lagump3letralirik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item state changes reach this class through the CacheLoader.StatusListener installed on every
 * map it adopts. The outside statusListener field is only forwarded those events.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Action to start the Service.
     */
    public static final String ACTION_START = "com.bramelio.lagump3letralirik.AudioCache.action.START";

    /**
     * Action to cache a file.
     */
    public static final String ACTION_DOWNLOAD = "com.bramelio.lagump3letralirik.AudioCache.action.DOWNLOAD";

    /**
     * Action to save files.
     */
    public static final String ACTION_SAVE_CACHE = "com.bramelio.lagump3letralirik.AudioCache.action.SAVE_CACHE";

    /**
     * Action to load a file.
     */
    public static final String ACTION_LOAD_CACHE = "com.bramelio.lagump3letralirik.AudioCache.action.LOAD_CACHE";

    /**
     * Action to edit a cache item.
     */
    public static final String ACTION_SET_ITEM = "com.bramelio.lagump3letralirik.AudioCache.action.SET_ITEM";

    /**
     * Action to delete cached file.
     */
    public static final String ACTION_DELETE = "com.bramelio.lagump3letralirik.AudioCache.action.DELETE";

    // Actions are in the format domain.action.PERFORM_ACTION

    /**
     * A download in progress.
     */
    public static final String BROADCAST_DOWNLOADING = "com.bramelio.lagump3letralirik.AudioCache.broadcast.DOWNLOADING";

    /**
     * A download has finished. Can get the file <em>absolute filename</em> and the <em>source URI</em>
     * attached as extras, in {@link #EXTRA_TO_PATH} and {@link #EXTRA_FROM_URI} respectively.
     */
    public static final String BROADCAST_DOWNLOADED = "com.bramelio.lagump3letralirik.AudioCache.broadcast."
            + "DOWNLOADED";

    /**
     * The file is already in the cache. Can get the file <em>absolute filename</em> and the
     * <em>source URI</em> attached as extras, in {@link #EXTRA_TO_PATH} and {@link #EXTRA_FROM_URI}
     * respectively.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.bramelio.lagump3letralirik.AudioCache.broadcast"
            + ".ALREADY_IN_CACHE";

    /**
     * A cached file has been deleted. Can get the file <em>absolute filename</em> and the
     * <em>source URI</em> attached as extras, in {@link #EXTRA_TO_PATH} and {@link #EXTRA_FROM_URI}
     * respectively.
     */
    public static final String BROADCAST_DELETED = "com.bramelio.lagump3letralirik.AudioCache.broadcast.DELETED";

    /**
     * Cache status has changed.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.bramelio.lagump3letralirik.AudioCache.broadcast"
            + ".STATUS_CHANGE";

    /**
     * A cache file has been loaded.
     */
    public static final String BROADCAST_LOADED = "com.bramelio.lagump3letralirik.AudioCache.broadcast.LOADED";

    /**
     * A cache file has been saved.
     */
    public static final String BROADCAST_SAVED = "com.bramelio.lagump3letralirik.AudioCache.broadcast.SAVED";

    /**
     * Cache loading or saving cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.bramelio.lagump3letralirik.AudioCache.broadcast.CANCELLED";

    /**
     * Error while modifying the cache.
     */
    public static final String BROADCAST_ERROR = "com.bramelio.lagump3letralirik.AudioCache.broadcast.ERROR";

    /**
     * String extra should be the error message to show to the user.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE";

    /**
     * Cache file name.
     */
    public static final String EXTRA_FILENAME = "com.bramelio.lagump3letralirik.extra.FILENAME";

    /**
     * File the status change or error applies to.
     */
    public static final String EXTRA_FILE = "com.bramelio.lagump3letralirik.extra.FILE";

    /**
     * String extra should contain the item state.
     */
    public static final String EXTRA_STATUS = "com.bramelio.lagump3letralirik.extra.STATUS";

    /**
     * String extra should contain the item URL to update.
     */
    public static final String EXTRA_FROM_URI = "com.bramelio.lagump3letralirik.extra.FROM_URI";

    /**
     * String extra should contain the item path to update, if complete.
     */
    public static final String EXTRA_TO_PATH = "com.bramelio.lagump3letralirik.extra.TO_PATH";

    /**
     * Boolean extra to start audio playback once the file has been downloaded.
     */
    public static final String EXTRA_AUTOPLAY = "com.bramelio.lagump3letralirik.extra.AUTOPLAY";

    /**
     * PendingIntent to send when the file has been downloaded and {@link #EXTRA_AUTOPLAY} is set to
     * {@code true}.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.bramelio.lagump3letralirik.extra.AUTOPLAY_INTENT";

    /**
     * Accept header to send when downloading a file.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.bramelio.lagump3letralirik.extra.ACCEPT_HEADER";

    /**
     * Whether to overwrite a file if it's already been downloaded.
     */
    public static final String EXTRA_OVERWRITE = "com.bramelio.lagump3letralirik.extra.OVERWRITE";

    /**
     * Whether to save the cache only if it has changed since it was last saved.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.bramelio.lagump3letralirik.extra.ONLY_IF_CHANGED";

    /**
     * Name of the cache file a download belongs to.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bramelio.lagump3letralirik.extra"
            + ".AUDIO_CACHE_FILENAME";

    /**
     * A time stamp passed to {@link FileDownloader}.
     */
    public static final String EXTRA_TIMESTAMP = "com.bramelio.lagump3letralirik.extra.TIMESTAMP";

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, and
     * exposed to other classes through defaultCacheSize.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;

    /**
     * The builder and the channel created in onCreate share this id, so the download notification
     * is posted into that low-importance channel on Android O and later.
     */
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /**
     * Returns the text after the last forward slash, or after the last backslash when there is no
     * forward slash. For example, "/data/cache/song.mp3" gives "song.mp3", "a\\b.mp3" gives
     * "b.mp3", "x" stays "x" and null gives "". Used only for the progress notification text.
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0) i = path.lastIndexOf('\\');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /**
     * Built once and reused, so settings made by one caller carry into the next build. download()
     * resets only the content text, so a progress bar set by an earlier PROGRESS broadcast stays
     * on the builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    static int defaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Each call counts one foreground download. The matching decrement happens in a receiver when
     * that download ends. Reusing one notification id means repeated calls replace a single
     * notification rather than stacking new ones.
     */
    private void showForegroundNotification(Notification n) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Both times are System.currentTimeMillis values; lastSaveTime is when the last save started. A
     * change in the same millisecond counts as saved.
     */
    private boolean hasUnsavedChanges() {
        // lastSaveTime only advances when a save is reported finished, and then to that save's
        // start time. Example: a save starts at 1000, an item changes at 1005, and SAVED arrives
        // at 1010. lastSaveTime becomes 1000, which is below 1005, so the change still counts as
        // unsaved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the foreground count reaches zero and from onDestroy. startSaver drops the
     * request if a save for the same file name is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Must run before switchCache in setCurrentFile. saveFile captures currentCache at call time,
     * so the old file is saved with its own map before the map is replaced. The map is put in the
     * static registry under the file name because the saver intent carries only that name.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Always saves the current map, whatever map the given name was registered with. startSaver
     * re-registers the name, so saving under another name rebinds that name to the current map.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /*
     *********************************************
     * RECEIVERS AND LISTENERS
     *********************************************
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A download started for another cache file is still applied here when its key also
            // exists in the current map.
            final boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.bramelio.lagump3letralirik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() <= 0) {
                    return;
                }

                // Ignores progress for a cache file that is not in use when the current map does
                // not know the key.
                if (!isCurrent && !currentCache.containsItem(key)) {
                    return;
                }

                String path = intent.getStringExtra(EXTRA_TO_PATH);

                // Also records the key as pending, so the later end broadcast takes the foreground
                // bookkeeping path. ArraySet ignores the duplicate when download() already added
                // it.
                currentCache.setState(key, CacheItem.CacheState.DOWNLOADING);

                addPending(key);

                notifyDownloading(key, path);
            }

            if ("com.bramelio.lagump3letralirik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() <= 0) {
                    return;
                }

                boolean pending = false;

                // Updates the current map only when the download belongs to the current file or
                // its key is known here. Downloads for other files go to the updater below.
                if (isCurrent || currentCache.containsItem(key)) {

                    final String path = intent.getStringExtra(EXTRA_TO_PATH);

                    currentCache.setComplete(key, true);

                    currentCache.setState(key, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay PendingIntent is fired once the file is present.
                    // CanceledException only means its target is gone, so it is swallowed.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore; nothing more to do
                            }
                        }
                    }

                    // Must be computed before the key is removed from pendingUrls, because
                    // isPending would then return false and the foreground count would never drop.
                    pending = isCurrent || isPending(key);

                    // An empty set is replaced by null, which both isPending and addPending treat
                    // as empty.
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    notifyDownloaded(key, path);

                    // The counter is clamped at zero, so extra end broadcasts cannot make it
                    // negative. At zero, unsaved changes are written and stopForeground(true) also
                    // removes the notification.
                    if (pending) {

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The cache file this download belongs to is not in use. AudioCacheUpdater marks
                // it downloaded there and reports back to AudioCacheUpdaterReceiver. A key that
                // also exists in the current map goes through both the block above and this one.
                if (!isCurrent) {

                    final String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // Mark the item as downloaded in the cache file the download belongs to
                    if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                            && path != null && path.length() > 0) {

                        Context app = getApplicationContext();

                        final Intent updaterIntent = new Intent(
                                "com.bramelio.lagump3letralirik.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                app, AudioCacheUpdater.class);

                        if (intent != null) {
                            // Copies every downloader extra, including the autoplay ones, before
                            // the file name, KEY and PATH extras are set explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }

                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                        updaterIntent.putExtra("com.bramelio.lagump3letralirik.extra.KEY", key);
                        updaterIntent.putExtra("com.bramelio.lagump3letralirik.extra.PATH", path);

                        // On Android O and later, startForegroundService obliges AudioCacheUpdater
                        // to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

            } else if ("com.bramelio.lagump3letralirik.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() <= 0) {
                    return;
                }

                if (!isCurrent && !currentCache.containsItem(key)) {
                    return;
                }

                // Missing extras default to 0. setProgress(0, 0, false) hides the bar. Sizes above
                // Integer.MAX_VALUE bytes wrap when cast to int.
                final long bytes = intent.getLongExtra("com.bramelio.lagump3letralirik.extra.PROGRESS_BYTES", 0);
                final long max = intent.getLongExtra("com.bramelio.lagump3letralirik.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                final String desc = filePath != null ? baseName(filePath) : "";

                Notification progressNotification = getNotificationBuilder()
                        .setContentText(desc)
                        .setProgress((int) max, (int) bytes, false)
                        .build();

                // Uses the same id as the foreground notification, so the progress replaces that
                // notification in place instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, progressNotification);

            } else if ("com.bramelio.lagump3letralirik.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() <= 0) {
                    return;
                }

                // A cancellation for a key that is neither current nor in the map is ignored
                // entirely, including the foreground counter.
                if (isCurrent || currentCache.containsItem(key)) {

                    currentCache.setState(key, CacheItem.CacheState.CANCELLED);

                    // The counter is decremented only for downloads this service still tracks,
                    // matching the single increment in showForegroundNotification.
                    if (isCurrent || isPending(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.bramelio.lagump3letralirik.FileDownloader.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra(EXTRA_FROM_URI);

                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isCurrent || currentCache.containsItem(key)) {

                    currentCache.setState(key, CacheItem.CacheState.ERROR);

                    final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    // A message from the downloader is sent with the key as the file. Otherwise
                    // the generic error with an empty file is used.
                    if (message != null && message.length() > 0) {
                        notifyErrorFor(key, message);
                    } else {
                        notifyError();
                    }

                    if (isCurrent || isPending(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.bramelio.lagump3letralirik.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Reports are acted on only for the save this instance started. A result for any
                // other file name leaves the saving state untouched.
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Uses the save's start time, not the arrival time, so changes made while the
                    // save ran still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent doneIntent = new Intent();
                    doneIntent.setAction(BROADCAST_SAVED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(doneIntent);

                    // Clearing the name lets startSaver accept the same file again. Any file
                    // queued in nextFileName is then loaded.
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }

            } else if ("com.bramelio.lagump3letralirik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {

                    // A cancelled or failed save leaves lastSaveTime unchanged, so the changes
                    // stay unsaved and the next saveIfChanged retries them.
                    notifyCancelled(fileName);
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }

            } else if ("com.bramelio.lagump3letralirik.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {

                    notifyError();
                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.bramelio.lagump3letralirik.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // This flag is set only by loadAndMerge. It separates merge loads from ordinary
                // loads, which are tracked through loadingFileName.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.bramelio.lagump3letralirik.extra.MERGE_AND_DELETE", false);

                if (fileName != null && fileName.length() > 0) {
                    if (mergeAndDelete) {
                        // The LOADED broadcast and the change stamp happen only if the merge ran.
                        // A false result, such as for the current file or an unregistered name, is
                        // dropped silently.
                        boolean ok = mergeAndDelete(fileName);
                        if (ok) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {

                        // If the registry now holds a different map under this name, the current
                        // map is merged into it and that map becomes current. This includes
                        // anything changed while the load ran. If it is the same map, only the
                        // listeners are reattached.
                        switchCache(fileName, true);

                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }

                        // Stamps a change so the next saveIfChanged writes the merged result back
                        // to the file.
                        lastChangeTime = System.currentTimeMillis();

                        notifyLoaded(fileName);

                        loadingFileName = "";
                    }
                }

            } else if ("com.bramelio.lagump3letralirik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(loadingFileName)) {

                    notifyCancelled(fileName);
                    loadingFileName = "";
                }

            } else if ("com.bramelio.lagump3letralirik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.bramelio.lagump3letralirik.extra.MERGE_AND_DELETE", false);

                // A missing merge source is flagged in SharedPreferences so loadAndMerge does not
                // request it again. A missing current file is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }

            } else if ("com.bramelio.lagump3letralirik.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.bramelio.lagump3letralirik.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are not reported. An ordinary load error is reported
                // only when it matches the load in flight.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // The updater finished recording a download for another cache file. Autoplay fires
            // here and DOWNLOADED is broadcast in both branches.
            if ("com.bramelio.lagump3letralirik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                final String path = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.PATH");

                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {

                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore; nothing more to do
                        }
                    }
                }

                // If FileDownloaderReceiver already ended this key because it was known in the
                // current map, the key is no longer pending. The download is then only announced,
                // and the counter is not lowered a second time.
                if (isPending(key)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    notifyDownloaded(key, path);
                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                } else {

                    notifyDownloaded(key, path);
                }

            } else if ("com.bramelio.lagump3letralirik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                // Cancel and error from the updater only end the foreground bookkeeping. The UI
                // gets no broadcast of its own from these two paths.
                if (isPending(key)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.bramelio.lagump3letralirik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isPending(key)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /*
     *********************************************
     * CACHE COLLECTION
     *********************************************
     */

    /** Name of the cache file currently in use. */
    private String currentFileName = "";

    /**
     * Name of the ordinary load in flight, or "" when none is running. It stays null until
     * onCreate sets it. startLoader will not start a second load of the same name while this holds
     * it.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFileName;

    /** Cache file name to load once the running save has finished. */
    private String nextFileName = "";

    /**
     * Given to every AudioCacheMap the service creates or adopts. It turns the map's delete
     * outcome into a DELETED broadcast, or an ERROR carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                notifyDeleted(key, path);
            } else {
                notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** Cache currently in use. */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Optional outside listener. statusChangeListener forwards each item state change to it, after
     * sending the local broadcast, when it is non-null.
     */
    private CacheLoader.StatusListener statusListener;

    /** Static Map of shared (in-memory) caches, registered by filename. */
    private static Map<String, AudioCacheMap> sharedCaches;

    /** Register a cache in the shared static Map. Remove it if the cache is null. */
    public static void registerCache(final String fileName, final AudioCacheMap cache) {

        // An empty or null name is never registered, so findCache cannot return a map for it.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // Lazily create the static Map if needed
        if (sharedCaches == null) {
            sharedCaches = new ConcurrentHashMap<>();
        }

        if (sharedCaches == null) {
            return;
        }

        // ConcurrentHashMap rejects null values, so a null cache becomes a removal. mergeAndDelete
        // relies on this to drop the file it has merged.
        if (cache != null) {
            sharedCaches.put(fileName, cache);
        } else {
            sharedCaches.remove(fileName);
        }
    }

    /** Find the cache matching {@code fileName}. Do not return an empty cache if no cache exists. */
    public static AudioCacheMap findCache(final String fileName) {

        // Returns null for an empty name, before anything is registered, or for a name without an
        // entry. Callers must check for null.
        if (fileName != null && fileName.length() > 0 && sharedCaches != null) {
            return sharedCaches.get(fileName);
        }

        return null;
    }

    /**
     * Private preferences file holding "notfound_" + fileName flags. markNotFound only ever writes
     * true.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Called when a merge source is missing and again after a successful merge and delete. Either
     * way, loadAndMerge skips that file afterwards. apply() updates memory at once and writes to
     * disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    private static boolean isNotFound(Context context, String fileName) {

        if (fileName == null || fileName.length() <= 0) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        return prefs != null && prefs.getBoolean("notfound_" + fileName, false);
    }

    /**
     * The map loaded for fileName becomes the current map, with the old current map merged into
     * it. It is re-registered under currentFileName. The merged file's disk copy is then deleted,
     * the file is flagged not found, and its registry entry is dropped. Both names point to the
     * same map before that removal, so the currentFileName entry survives it.
     */
    private boolean mergeAndDelete(String fileName) {

        if (fileName == null || fileName.length() <= 0) {
            return false;
        }

        if (fileName.equals(currentFileName)) {
            return false;
        }

        AudioCacheMap cache = AudioCacheService.findCache(fileName);

        if (cache == null) {
            return false;
        }

        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;

            // Skips the merge when the loaded map is already the current one, so entries are not
            // merged into themselves.
            if (cache != currentCache && currentCache != null) {
                cache.merge(currentCache);
            }

            currentCache = cache;

            AudioCacheService.registerCache(currentFileName, currentCache);
        }

        // The cache file lives in the app's private files directory. The result of the background
        // delete is ignored, since the not-found flag already stops further merges.
        File cacheFile = getFileStreamPath(fileName);
        String path = cacheFile.getAbsolutePath();

        if (cacheFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override public void onResult(boolean success) { }
            }).execute(path);
        }

        markNotFound(AudioCacheService.this, fileName);

        AudioCacheService.registerCache(fileName, null);

        return true;
    }

    /**
     * The set is created on first use. ArraySet ignores a key that is already present.
     */
    private void addPending(String key) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(key);
    }

    /**
     * Null-safe in both the set and the key, so callers can pass a key straight from an intent
     * extra.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * merge takes effect only when a map is already registered under fileName. Otherwise a fresh
     * empty map is registered and a load started, and the LOADED broadcast later calls back here
     * with merge set. currentFileName is set last, but before that asynchronous broadcast can
     * arrive.
     */
    private void switchCache(String fileName, boolean merge) {

        AudioCacheMap cache = AudioCacheService.findCache(fileName);

        if (cache != null) {

            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;

            // Listeners are attached before the merge, so any status events the merge causes
            // already reach this service.
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }

            currentCache = cache;

        } else {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusChangeListener;
            AudioCacheService.registerCache(fileName, currentCache);
            startLoader(fileName);
        }

        currentFileName = fileName;
    }

    /**
     * Restarting the name already being loaded is refused. A name queued in nextFileName is
     * cleared because its load is now running.
     */
    final void startLoader(String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra(EXTRA_FILENAME, fileName);

            loadingFileName = fileName;

            startService(loadIntent);

            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap cache) {

        // Refuses empty names, a null map, or a second save of the file already being saved.
        // saveStartTime is recorded before the service starts, so any change after it stays
        // unsaved.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {

            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.registerCache(fileName, cache);

            saverIntent.putExtra(EXTRA_FILENAME, fileName);

            savingFileName = fileName;

            saveStartTime = System.currentTimeMillis();

            // Started in the foreground, which on Android O and later obliges AudioCacheSaver to
            // call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /*
     *********************************************
     * ACCESSOR METHODS
     *********************************************
     */

    /**
     * Load another cache file, merge it into the current cache and delete it, unless it was
     * already found missing or is the current file.
     *
     * @param fileName The local file name of the cache to merge
     */
    public final void loadAndMerge(String fileName) {

        // Files already flagged not found and the current file are never requested. The loader
        // intent carries MERGE_AND_DELETE, so its LOADED broadcast goes to mergeAndDelete instead
        // of switchCache.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {

            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            loadIntent.putExtra("com.bramelio.lagump3letralirik.extra.MERGE_AND_DELETE", true);

            startService(loadIntent);
        }
    }

    /**
     * Set the current tracked file in the audio cache. Load and save file as necessary..
     *
     * @param fileName The local file name that stores the cache
     */
    public void setCurrentFile(String fileName) {

        // Example: with "a" current, setCurrentFile("b") saves "a" with its own map, then adopts
        // b's registered map or loads b fresh. With no current name yet, merge is requested, which
        // keeps earlier entries only if "b" is already registered.
        if (fileName.length() > 0) {

            // In this class only onDestroy sets currentCache to null. In that case the file is
            // switched to without saving anything.
            if (currentCache != null) {

                if (fileName.equals(currentFileName)) {
                    return;
                }

            } else {

                switchCache(fileName, false);
                return;
            }

            if (currentFileName != null && currentFileName.length() > 0) {

                saveCurrent();

                switchCache(fileName, false);

            } else {

                switchCache(fileName, true);
            }
        }
    }

    /**
     * Download the file at {@code key} into the cache, unless it is already cached.
     *
     * @param key Cache entry key and source URI of the file
     * @return {@code true} if the file was queued, is already pending or already cached.
     */
    public boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Download the file at {@code key} into the cache.
     *
     * @param key            Cache entry key and source URI of the file
     * @param overwrite      Whether to download the file even if it is already cached
     * @param autoplay       Whether to start playback once the file has been downloaded
     * @param autoplayIntent Intent to send to start playback
     * @return {@code true} if the file was queued, is already pending or already cached.
     */
    public boolean download(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A key that is already pending returns true at once, so a repeated request neither starts
        // a second download nor raises the foreground count.
        if (isPending(key)) {
            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {

            // An item marked cached whose file has disappeared falls through and is downloaded
            // again. An existing file is only marked READY and announced.
            if (!overwrite && currentCache.isCached(key)) {

                String path = currentCache.getFilePath(key);

                if (new File(path).exists()) {

                    currentCache.setState(key, CacheItem.CacheState.READY);

                    notifyAlreadyInCache(key, path);

                    return true;
                }
            }

            // Returns false before any state change, so an offline request leaves the item as it
            // was.
            if (!NetworkState.isConnected()) {
                return false;
            }

            // The item is marked QUEUED and its directory created before a target path is made.
            // The path is then stored in the map, and the intent reads it back from there.
            currentCache.setState(key, CacheItem.CacheState.QUEUED);

            new File(currentCache.getDirectory()).mkdirs();

            String path = currentCache.createFilePath(key);

            currentCache.setFilePath(key, path);

            final Intent downloadIntent = new Intent(this, FileDownloader.class);

            downloadIntent.putExtra(EXTRA_FROM_URI, key);
            downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(key));
            downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

            if (autoplayIntent != null) {
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }

            // The downloader is always told not to overwrite. The overwrite parameter only decides
            // whether the cached check above is skipped.
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);

            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            // text/html is passed to the downloader as the one unacceptable MIME type.
            downloadIntent.putStringArrayListExtra(
                    "com.bramelio.lagump3letralirik.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // The download is counted and shown in the foreground before the downloader can report
            // back. The key is recorded as pending after the start, so the end broadcast finds it.
            showForegroundNotification(notification);

            startService(downloadIntent);

            addPending(key);

            return true;
        }

        return false;
    }

    /**
     * Cancel a download in progress.
     *
     * @param key File URI to cancel download for
     */
    public void cancelDownload(final String key) {

        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = currentCache.getState(key);

            // Items in any other state are left alone. The state does not change here; it changes
            // when the CANCELLED broadcast reaches FileDownloaderReceiver.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

                // Cancel current download; FileDownloader reports the result by broadcast.
                Intent cancelIntent = new Intent("com.bramelio.lagump3letralirik.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                final long t = System.currentTimeMillis();

                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                // The timestamp and cache file name let the downloader match this cancel to the
                // download it started.
                cancelIntent.putExtra(EXTRA_TIMESTAMP, t);
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Remove a file from the cache and delete it.
     */
    public boolean deleteItem(final String key) {

        // Returns false for a missing map, an empty key or an item not marked cached. true means
        // deletion was started or there was nothing on disk, not that the delete succeeded.
        if (currentCache == null || key == null || key.length() <= 0) {
            return false;
        }

        if (!currentCache.isCached(key)) {
            return false;
        }

        final String path = currentCache.getFilePath(key);

        // A cached item with no path is reported as handled without changing its state.
        if (path == null || path.length() <= 0) {
            return true;
        }

        if (new File(path).exists()) {

            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    // The item becomes READY and incomplete only after the file is really gone. A
                    // failed delete leaves it cached and broadcasts an error.
                    if (success) {
                        currentCache.setComplete(key, false);
                        currentCache.setState(key, CacheItem.CacheState.READY);
                        notifyDeleted(key, path);
                    } else {
                        notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);

        } else {

            // The file is already missing, so the item is reset at once and no DELETED broadcast
            // is sent.
            currentCache.setComplete(key, false);
            currentCache.setState(key, CacheItem.CacheState.READY);
        }

        return true;
    }

    private CacheLoader.StatusListener statusChangeListener = new CacheLoader.StatusListener() {

        @Override
        public void onStateChanged(String fileName, CacheItem.CacheState state) {
            // Every item state change stamps lastChangeTime. This is what makes hasUnsavedChanges
            // true, and so what triggers the saves on foreground end and in onDestroy.
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();

            statusIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name, so receivers must convert it back with valueOf.
            statusIntent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            statusIntent.putExtra(AudioCacheService.EXTRA_FILE, fileName);

            localBroadcastManager.sendBroadcast(statusIntent);

            if (statusListener != null) {
                statusListener.onStateChanged(fileName, state);
            }
        }
    };

    /**
     * Set an item's state.
     *
     * @param key File URI of the item
     */
    public void setItemState(final String key, CacheItem.CacheState state) {

        // Each item setter does nothing once onDestroy has cleared currentCache.
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    /**
     * Set an item's progress.
     *
     * @param key File URI of the item
     */
    public void setItemProgress(final String key, int progress) {

        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Set and item's progress and state.
     *
     * @param key File URI of the item
     */
    public void setItemProgressState(final String key, int progress, CacheItem.CacheState state) {

        if (currentCache != null) {
            currentCache.setProgressState(key, progress, state);
        }
    }

    /**
     * Set an item's completed state.
     *
     * @param key File URI of the item
     */
    public void setItemComplete(final String key, boolean complete) {

        if (currentCache != null) {
            currentCache.setComplete(key, complete);
        }
    }

    /**
     * Get the {@link CacheItem} for a key.
     *
     * @param key File URI whose data is returned
     */
    public CacheItem getItem(final String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        // Without a map, the caller gets CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    /**
     * Return {@code true} if this item has been marked in the cached already
     */
    public boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.containsItem(key);
        }

        return false;
    }

    /**
     * Return {@code true} if this item has been marked complete in the cached already
     */
    public boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }

        return false;
    }

    /**
     * Get the local cached file path of an item.
     */
    public String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }

        return "";
    }

    /**
     * Get the path of a file name inside the cache directory.
     */
    public String getCacheFilePath(String fileName) {
        // Without a map the directory is "", and File then resolves the name against a
        // system-dependent default directory.
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Get the local file name of an item.
     */
    public String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }

        return "";
    }

    /**
     * Get the local directory the cached files are stored in.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }

        return "";
    }

    /**
     * Sends the local broadcasts of this service.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Every outgoing broadcast carries CATEGORY_DEFAULT, because an intent matches a filter only
     * if the filter lists all of the intent's categories.
     */
    final void notifyCancelled(String fileName) {
        Intent doneIntent = new Intent();

        doneIntent.setAction(BROADCAST_CANCELLED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

        doneIntent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(doneIntent);
    }

    final void notifyErrorFor(String file, String message) {

        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        errorIntent.putExtra(EXTRA_FILE, file);

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The empty EXTRA_FILE separates this generic error from notifyErrorFor, which always names
     * the affected key.
     */
    final void notifyError() {

        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void notifyAlreadyInCache(String fromUri, String path) {

        Intent cachedIntent = new Intent();

        cachedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        cachedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        cachedIntent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(cachedIntent);
    }

    final void notifyLoaded(String fileName) {

        Intent loadedIntent = new Intent();

        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedIntent.putExtra(EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    private void notifyDownloading(String fromUri, String path) {

        Intent downloadingIntent = new Intent();

        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    final void notifyDownloaded(String fromUri, String path) {

        Intent downloadedIntent = new Intent();

        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    final void notifyDeleted(String fromUri, String path) {

        Intent deletedIntent = new Intent();

        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /*
     *********************************************
     * SERVICE METHODS
     *********************************************
     */

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground downloads still running. It rises in showForegroundNotification, falls
     * in the receivers, and is clamped at zero, where the notification is removed.
     */
    private int foregroundCount;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when none is running. Only reports matching it are acted
     * on.
     */
    private String savingFileName;
    /**
     * Start time of the last save reported finished. It is compared with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Start time of the save in flight. It is copied into lastSaveTime once that save reports
     * SAVED.
     */
    private long saveStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Time of the latest item state change, merge or load. It stays 0 until the first such event,
     * so hasUnsavedChanges starts false.
     */
    private long lastChangeTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs this service is downloading or tracking. null when empty.
     */
    private Set<String> pendingUrls;

    @Override
    public IBinder onBind(Intent intent) {

        // Clients bound through ServiceBinder call the public methods of this instance directly,
        // on the caller's thread.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Kept quiet: hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance with a real map before the status
        // listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        currentCache.statusListener = statusChangeListener;

        // Set up the receivers and filters
        if (downloaderReceiver == null) {

            IntentFilter downloadFilter = new IntentFilter(
                    "com.bramelio.lagump3letralirik.FileDownloader.broadcast.DOWNLOADED");

            downloadFilter.addAction("com.bramelio.lagump3letralirik.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.bramelio.lagump3letralirik.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.bramelio.lagump3letralirik.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.bramelio.lagump3letralirik.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter(
                    "com.bramelio.lagump3letralirik.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.bramelio.lagump3letralirik.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.bramelio.lagump3letralirik.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset only when the receiver is first registered, so a save or load from before
                // registration is not tracked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter(
                    "com.bramelio.lagump3letralirik.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.bramelio.lagump3letralirik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.bramelio.lagump3letralirik.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.bramelio.lagump3letralirik.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter updaterFilter = new IntentFilter(
                    "com.bramelio.lagump3letralirik.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.bramelio.lagump3letralirik.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.bramelio.lagump3letralirik.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already unregistered here, so the save still starts but its SAVED
        // report is never received by this instance.
        saveIfChanged();

        if (currentCache != null) {
            // Listeners are detached because the map can stay in the static registry after this
            // service is gone. Later changes then no longer call into it.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        // The service is created by onCreate, so a start with this action needs no further work.
        if (action.equals(ACTION_START)) {
            /* Already initialized. - Do nothing */

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // With no file name, the current file is saved. If neither exists, startSaver ignores
            // the empty name.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null)
                    && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // With ONLY_IF_CHANGED, the save is skipped unless an item changed after the last
            // completed save started.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            if ((fileName == null || fileName.length() == 0) && (currentFileName != null)
                    && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            startLoader(fileName);

        } else if (action.equals(ACTION_SET_ITEM)) {

            /* Nothing to do */

        } else if (action.equals(ACTION_DOWNLOAD)) {

            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {

            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteItem(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds go through onRebind instead of onBind.
        return true;
    }
}
