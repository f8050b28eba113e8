/*
 * Tracks which audio files are cached for the current cache file and coordinates helper services
 * through local broadcasts. FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write a named cache file, and AudioCacheUpdater receives downloads that finished for a
 * cache file other than the current one. Commands arrive through onStartCommand or the bound
 * service. Results come back to the four receivers registered in onCreate, which update cacheMap
 * and rebroadcast AudioCache events. activeDownloads and pendingDownloads count requests in
 * flight; when the count reaches zero the map is saved if changed and the foreground notification
 * is removed. savingFile and loadingFile hold off a repeat save or load of the same file until its
 * reply arrives.
 */
package com.calvanix.budidaya;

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

public class AudioCacheService extends Service implements AudioCacheListener {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Uris handed to or reported by FileDownloader that have not yet had a terminal broadcast. It
     * is reset to null whenever it empties, which is why every check goes through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted toward keeping the service in the foreground. Each terminal broadcast that
     * decrements it clamps it at 0, and reaching 0 saves if changed and calls stopForeground.
     */
    private int activeDownloads;
    /**
     * Name of the save in progress, or empty. A saver reply is acted on only when its filename
     * matches this.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty. load skips a second request for the same name, and
     * only loader replies for this name report cancel or error.
     */
    private String loadingFile;
    /**
     * Name of the cache file that cacheMap belongs to. It is sent to FileDownloader as
     * AUDIO_CACHE_FILENAME, and replies carrying the same name count as current.
     */
    String currentFile = "";
    /**
     * A file to load once the running save ends. Any saver reply loads a nonempty value and clears
     * it, and load also clears it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * Stamped on each status change and after a load or merge. hasChanged compares it with
     * lastSaveTime, which takes savingTime only when a save is confirmed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingTime;
    /**
     * Static registry of maps by cache filename, shared across service instances. It is created on
     * the first putMap, and getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast when it is non-null.
     */
    private AudioCacheListener.StatusListener listener;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. It is reattached to
     * each map that becomes current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fileName, String path, boolean success) {
            if( success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastFileError(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFile. It is replaced when another file's map is adopted and set to null
     * in onDestroy, which is why every accessor below checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every item status change stamps lastChangeTime, so hasChanged sees unsaved work. It is then
     * rebroadcast as STATUS_CHANGE with the enum name as text.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.calvanix.budidaya.extra.STATUS", status.name());
            broadcast.putExtra("com.calvanix.budidaya.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(broadcast);

            if (listener!=null) {
                listener.onStatusChanged(uri,status);
            }
        }
    };

    /**
     * Registers a map under a filename, replacing any earlier one; a null map removes the entry
     * instead. A null or empty filename is ignored, so nothing is stored under "".
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename!=null && filename.length()>0) {
            if (cacheMaps==null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map!=null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences. An
     * empty filename returns false without opening preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename.length()>0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences!=null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Starts a save of currentFile only when a status change is newer than the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Returns without effect for a missing name or map, and when this same file is already being
     * saved. A save of a different file replaces savingFile, so only that file's reply is acted on
     * afterwards.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename==null || filename.length()==0 || map==null) {
            return;
        } else if (filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is registered before the start, so a lookup by this filename finds this map.
        putMap(filename, map);
        intent.putExtra("com.calvanix.budidaya.extra.FILENAME", filename);
        savingFile = filename;
        // Taken before the saver starts, so a change made during the save is newer than savingTime
        // and stays pending after SAVED.
        savingTime = System.currentTimeMillis();
        // On API 26 and up this uses startForegroundService, whose started service must call
        // startForeground shortly after.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    public static AudioCacheMap getMap(String filename) {
        if (filename!=null && filename.length()>0 && cacheMaps!=null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets the flag that wasNotFound reads. apply writes it in the background, and a null or empty
     * filename is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences!=null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasChanged() {
        // There are unsaved changes only when the last status change is newer than the start of
        // the last confirmed save. Both start at 0, so nothing is saved until a change happens.
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel created in onCreate and then reused. Progress
     * updates change only the text and progress bar, and setOnlyAlertOnce keeps repeated notify
     * calls from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache");
            builder.setContentTitle(getString(R.string.status_downloading));
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setTicker("");
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setShowWhen(false);

            notificationBuilder = builder;
        }

        return notificationBuilder;
    }

    /**
     * The set is created on first use, and adding a uri that is already pending changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Handles FileDownloader broadcasts. A reply counts as current when its AUDIO_CACHE_FILENAME
     * equals currentFile. A reply for another file is still applied when cacheMap tracks the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrent;

            String action = intent.getAction();

            String audioCacheFile = intent.getStringExtra("com.calvanix.budidaya.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFile "a", a reply for "b" or one with no file name gives false.
            isCurrent = (audioCacheFile!=null && audioCacheFile.equals(currentFile));

            // A plain if rather than else-if: DOWNLOADING never matches the chain below, so
            // falling through to it is harmless.
            if ("com.calvanix.budidaya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.calvanix.budidaya.extra.FROM_URI");
                if (uri!=null && uri.length()>0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        String filename = intent.getStringExtra("com.calvanix.budidaya.extra.TO_PATH");

                        // Goes through the map's status listener, so this also stamps
                        // lastChangeTime and sends STATUS_CHANGE.
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // A uri that download() did not count is counted as it becomes pending,
                        // so its end takes back only its own count.
                        if (!isPending(uri)) {
                            activeDownloads++;
                        }
                        addPendingDownload(uri);

                        // Rebroadcast for the UI with the same source uri and target path.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.calvanix.budidaya.extra.FROM_URI", uri);
                        broadcast.putExtra("com.calvanix.budidaya.extra.TO_PATH", filename);

                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }

            // Marks the item cached and DOWNLOADED, fires autoplay if requested, and releases its
            // count. Replies for a cache file other than the current one are also passed to
            // AudioCacheUpdater.
            if ("com.calvanix.budidaya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.calvanix.budidaya.extra.FROM_URI");
                if (uri!=null && uri.length()>0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        String filename = intent.getStringExtra("com.calvanix.budidaya.extra.TO_PATH");

                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // A cancelled PendingIntent is ignored, and the rest of the handling goes
                        // on.
                        if (intent.getBooleanExtra("com.calvanix.budidaya.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvanix.budidaya.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the uri is removed below, because isPending would be
                        // false afterwards. Example: a tracked uri from another file that was
                        // never pending gives false, so the count is left alone.
                        boolean decrement = isCurrent || isPending(uri);
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                // Reset to null when it empties, matching isPending's null test
                                // and the lazy creation in addPendingDownload.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, filename);

                        if (decrement) {
                            activeDownloads--;
                            // Clamped to 0 so a surplus terminal broadcast cannot leave a negative
                            // count. At 0 unsaved changes are saved and the foreground
                            // notification is removed.
                            if (activeDownloads<=0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the uri is tracked here, so a download for another cache
                    // file still reaches that file's record.
                    if (!isCurrent) {
                        String filename = intent.getStringExtra("com.calvanix.budidaya.extra.TO_PATH");
                        // The cache filename, uri and path must all be nonempty to build the
                        // update request.
                        if (audioCacheFile != null && !audioCacheFile.isEmpty() && uri != null && !uri.isEmpty() && filename != null && !filename.isEmpty()) {

                            Intent updateIntent = new Intent("com.calvanix.budidaya.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Every extra of the downloader broadcast is copied, including
                            // AUTOPLAY and AUTOPLAY_INTENT, so the updater's SAVED reply can
                            // trigger autoplay. A uri tracked here has had its autoplay above.
                            updateIntent.putExtras(intent.getExtras());
                            if (cacheMap.isTracked(uri)) {
                                updateIntent.removeExtra("com.calvanix.budidaya.extra.AUTOPLAY");
                            }
                            // KEY and PATH are the extras that AudioCacheUpdaterReceiver reads
                            // from the updater's replies.
                            updateIntent.putExtra("com.calvanix.budidaya.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updateIntent.putExtra("com.calvanix.budidaya.extra.KEY", uri);
                            updateIntent.putExtra("com.calvanix.budidaya.extra.PATH", filename);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.calvanix.budidaya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.calvanix.budidaya.extra.FROM_URI");

                if (uri!=null && uri.length()>0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        // A missing byte count reads as 0.
                        final long progressBytes = intent.getLongExtra("com.calvanix.budidaya.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.calvanix.budidaya.extra.TOTAL_BYTES", 0);
                        final String filename = intent.getStringExtra("com.calvanix.budidaya.extra.TO_PATH");
                        String title = "";
                        if (filename!=null) {
                            int offset = filename.lastIndexOf('/');
                            if (offset<0) {
                                offset = filename.lastIndexOf('\\');
                            }
                            if (offset<0) {
                                title = filename;
                            } else {
                                title = filename.substring(offset + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as the startForeground call in download, so this updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.calvanix.budidaya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.calvanix.budidaya.extra.FROM_URI");
                if (uri!=null && uri.length()>0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        // The status change also stamps lastChangeTime, so the cancel is saved
                        // when the count reaches 0.
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.calvanix.budidaya.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.calvanix.budidaya.extra.FROM_URI");
                if (uri!=null && uri.length()>0) {
                    if (isCurrent || cacheMap.isTracked(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.calvanix.budidaya.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.calvanix.budidaya.extra.FILE", error);

                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // Releases the count the same way as for a cancel.
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies, but only the one for savingFile. Each of the three outcomes clears
     * savingFile and then starts a load that was waiting on this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvanix.budidaya.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra("com.calvanix.budidaya.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    // The save holds the changes made before it started; later ones stay unsaved.
                    lastSaveTime = savingTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.calvanix.budidaya.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFile = "";

                    // load runs after savingFile is cleared. queuedFile is cleared here even when
                    // load skips the file because it is already loading.
                    if (queuedFile!=null && queuedFile.length()>0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.calvanix.budidaya.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.calvanix.budidaya.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    // lastSaveTime is not advanced, so hasChanged still reports the changes and
                    // the next saveIfChanged retries.
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (queuedFile!=null && queuedFile.length()>0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.calvanix.budidaya.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.calvanix.budidaya.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    // As with a cancel, the changes stay pending for a later save.
                    broadcastError();

                    savingFile = "";

                    if (queuedFile!=null && queuedFile.length()>0) {
                        load(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A normal LOADED adopts the map for currentFile. With
     * MERGE_AND_DELETE, another file's map is combined into the current one, and that file is
     * deleted and marked not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvanix.budidaya.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String filename = intent.getStringExtra("com.calvanix.budidaya.extra.FILENAME");
                if (intent.getBooleanExtra("com.calvanix.budidaya.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    if (filename!=null && filename.length()>0) {
                        // A file equal to currentFile is never merged into itself.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap map = getMap(filename);
                            if (map!=null) {
                                // The loaded map gets this service's listeners before it becomes
                                // current, so its later changes are broadcast and counted as
                                // unsaved.
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap!=null) {
                                    // merge is called on the loaded map with the outgoing map, and
                                    // the loaded map then replaces cacheMap.
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;

                                // Registers the merged map under the current name. With an empty
                                // currentFile, putMap ignores it.
                                putMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new PlainDeleteCallback(AudioCacheService.this, path));
                                    task.execute(path);
                                }

                                // Afterwards wasNotFound reports true for the merged file's name.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length()>0 && cacheMaps!=null) {
                                    // Drops the old name from the registry so a later lookup by it
                                    // finds nothing.
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }
                    }

                    if (merged) {
                        // Stamped so that hasChanged is true and the merged map is written on the
                        // next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // Only a load of currentFile is adopted. A reply for any other file just ends
                    // its load.
                    if (filename!=null && filename.length()>0 && filename.equals(currentFile)) {
                        // When no map is registered, the load that setCurrentFile starts is
                        // skipped while loadingFile still names this file, because loadingFile is
                        // cleared only afterwards.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        // Makes hasChanged true, so the adopted map is saved on the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFile = "";
                    } else if (filename!=null && filename.equals(loadingFile)) {
                        // Not adopted, but the load is over, so a later load of it is not skipped.
                        loadingFile = "";
                    }
                }
            } else if ("com.calvanix.budidaya.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.calvanix.budidaya.extra.FILENAME");
                // Only a cancel for the load in progress is reported.
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            } else if ("com.calvanix.budidaya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.calvanix.budidaya.extra.FILENAME");
                // In merge mode a missing file is only flagged, with no error broadcast and
                // loadingFile left unchanged.
                if (intent.getBooleanExtra("com.calvanix.budidaya.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename!=null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            } else if ("com.calvanix.budidaya.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.calvanix.budidaya.extra.FILENAME");
                // Errors from merge loads are ignored.
                if (!intent.getBooleanExtra("com.calvanix.budidaya.extra.MERGE_AND_DELETE", false)) {
                    if (filename!=null && filename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that belonged to another cache file. SAVED
     * fires autoplay if AUTOPLAY is still set and broadcasts DOWNLOADED. Every outcome releases
     * the count only when the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvanix.budidaya.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key = intent.getStringExtra("com.calvanix.budidaya.extra.KEY");
                if (key!=null && key.length()>0) {
                    String filename = intent.getStringExtra("com.calvanix.budidaya.extra.PATH");

                    // AUTOPLAY arrives here only when the downloader receiver did not remove it,
                    // that is when the uri was not tracked in cacheMap.
                    if (intent.getBooleanExtra("com.calvanix.budidaya.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvanix.budidaya.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A key that was never pending still gets the DOWNLOADED broadcast but leaves
                    // the counts unchanged.
                    if (isPending(key)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filename);

                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filename);
                    }
                }
            } else if ("com.calvanix.budidaya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra("com.calvanix.budidaya.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPending(key)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calvanix.budidaya.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra("com.calvanix.budidaya.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPending(key)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the notification channel, the current map and the four receivers. Each receiver is
     * registered only if it is not yet present, and savingFile and loadingFile start empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT>=26) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, so this replaces only a null or the shared
        // EMPTY map.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // cacheMap's initializer runs before statusListener's, so the listener can only be
        // attached here.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.calvanix.budidaya.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.calvanix.budidaya.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.calvanix.budidaya.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.calvanix.budidaya.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvanix.budidaya.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.calvanix.budidaya.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.calvanix.budidaya.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.calvanix.budidaya.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFile = "";
        }

        if (loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.calvanix.budidaya.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.calvanix.budidaya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.calvanix.budidaya.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.calvanix.budidaya.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.calvanix.budidaya.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.calvanix.budidaya.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.calvanix.budidaya.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receivers and detaches the listeners, so a map kept in the static registry
     * no longer calls into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was cleared above, so this final save is not skipped because a save of the
        // same file was underway.
        saveIfChanged();
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.calvanix.budidaya.AudioCache.action.START")) {

            // nothing to do on start

        } else if (action.equals("com.calvanix.budidaya.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.calvanix.budidaya.extra.FILENAME");

            // An empty FILENAME falls back to currentFile. If both are empty, save and load ignore
            // the request.
            if (filename==null || filename.length()==0) {
                if (currentFile!=null && currentFile.length()>0) {
                    filename = currentFile;
                }
            }

            // Without ONLY_IF_CHANGED, the save runs even when nothing has changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.calvanix.budidaya.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                save(filename);
            }

        } else if (action.equals("com.calvanix.budidaya.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.calvanix.budidaya.extra.FILENAME");

            if (filename==null || filename.length()==0) {
                if (currentFile!=null && currentFile.length()>0) {
                    filename = currentFile;
                }
            }

            load(filename);

        } else if ("com.calvanix.budidaya.AudioCache.action.SET_ITEM".equals(action)) {

            // setting single items is not handled here

        } else if ("com.calvanix.budidaya.AudioCache.action.DOWNLOAD".equals(action)) {

            String uri = intent.getStringExtra("com.calvanix.budidaya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calvanix.budidaya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calvanix.budidaya.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvanix.budidaya.extra.AUTOPLAY_INTENT");

            // The return value is dropped here. Bound callers get it from download directly.
            download(uri, overwrite, autoplay, autoplayIntent);

        } else if ("com.calvanix.budidaya.AudioCache.action.DELETE".equals(action)) {

            String uri = intent.getStringExtra("com.calvanix.budidaya.extra.FROM_URI");

            deleteCachedFile(uri);

        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // onRebind will be called
    }

    /**
     * Makes filename the current cache file. isDone is true when the call follows a finished load.
     */
    final void setCurrentFile(String filename, boolean isDone) {
        // With no registered map for filename, a fresh empty map becomes current at once and a load
        // is started to fill it. With a registered map, it is adopted directly.
        AudioCacheMap loaded = getMap(filename);
        if (loaded==null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putMap(filename, cacheMap);
            load(filename);
        } else {
            loaded.deleteListener = mapListener;
            loaded.statusListener = statusListener;

            // Only after a finished load is the outgoing map merged into the adopted one.
            // Otherwise the adopted map replaces it as it is.
            if (isDone && cacheMap!=null) {
                if (loaded != cacheMap) {
                    loaded.merge(cacheMap);
                }
            }
            cacheMap = loaded;
        }
        currentFile = filename;
    }

    /**
     * Null-safe for both the set and the uri.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * A generic error carries an empty FILE extra.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvanix.budidaya.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends LOADED with the filename.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvanix.budidaya.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends DOWNLOADED with the source uri and target path, as used by both the downloader and
     * updater receivers.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvanix.budidaya.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.calvanix.budidaya.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends DELETED with the source uri and the deleted path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvanix.budidaya.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.calvanix.budidaya.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends CANCELLED with the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvanix.budidaya.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike the downloader error path, this sends the message under ERROR_MESSAGE and the file
     * under FILE.
     */
    final void broadcastFileError(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calvanix.budidaya.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.calvanix.budidaya.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Like the accessors below, this does nothing once onDestroy has set cacheMap to null.
     */
    public final void setProgress2(String uri, int progress) {
        if (cacheMap!=null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap!=null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setCached(String uri, boolean cached) {
        if (cacheMap!=null) {
            cacheMap.setCached(uri, cached);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap!=null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Saves without checking for changes, unlike saveIfChanged.
     */
    final void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Ignores an empty name and a file that is already loading. The loader is started with
     * startService, not as a foreground service.
     */
    final void load(String filename) {
        if (filename!=null && filename.length()>0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.calvanix.budidaya.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);

                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getPath(String uri) {
        if (cacheMap!=null) {
            return cacheMap.getPath(uri);
        } else {
            return "";
        }
    }

    /**
     * Downloads only when the file is not already cached, with no autoplay.
     */
    public final boolean downloadIfNeeded(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true if the uri is already pending, the cached file already exists, or the request
     * was handed to FileDownloader. Returns false with no map, an empty uri, or no network.
     * Example: a downloaded uri whose file was removed from disk falls through and is fetched
     * again.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap!=null && fromUri!=null && fromUri.length()>0) {

            if (!overwrite) {
                // With overwrite set, the cached check is skipped and the file is fetched again.
                if (cacheMap.isDownloaded(fromUri)) {
                    String filename = cacheMap.getPath(fromUri);
                    if (new File(filename).exists()) {
                        // already cached, no reason to download
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calvanix.budidaya.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.calvanix.budidaya.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.calvanix.budidaya.extra.TO_PATH", filename);

                        localBroadcastManager.sendBroadcast(broadcast);

                        return true;
                    }
                }
            }

            // With no network nothing is queued, and the method returns false.
            if (NetworkChecker.isAvailable()) {

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Only a request handed to FileDownloader is counted and keeps the service in the
                // foreground; its terminal broadcast takes the count back.
                activeDownloads++;
                // Promotes the service to the foreground with the download notification. The last
                // terminal broadcast removes it.
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED goes through the status listener, so the UI hears of the request before
                // any downloader broadcast.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File cacheFolder = new File(cacheMap.getCacheFolder());
                // Creates the folder the path below points into; if it already exists nothing
                // changes.
                cacheFolder.mkdirs();

                String filename = cacheMap.createPath(fromUri);
                // The stored path is what the intent sends and what later getPath calls return.
                cacheMap.setPath(fromUri, filename);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.calvanix.budidaya.extra.FROM_URI", fromUri);
                intent.putExtra("com.calvanix.budidaya.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.calvanix.budidaya.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.calvanix.budidaya.extra.AUTOPLAY", autoplay);
                // Echoed back by the downloader broadcasts, where it decides isCurrent.
                intent.putExtra("com.calvanix.budidaya.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.calvanix.budidaya.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.calvanix.budidaya.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.calvanix.budidaya.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.calvanix.budidaya.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);

                // Added after the start so the DOWNLOADING broadcast finds the uri pending and
                // does not count it again, and a repeated call returns early.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for any downloaded uri, and false with no map, an empty uri, no network, or an
     * item not downloaded. An existing file is deleted in the background; a missing file is marked
     * uncached at once.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            if (NetworkChecker.isAvailable()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path!=null && path.length()>0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // onDestroy drops cacheMap before the task may finish.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        // Back to READY but not cached, so a later download
                                        // fetches it again.
                                        map.setCached(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.Status.READY);

                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastFileError(fromUri, getString(R.string.unable_to_delete_file,
                                                path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        } else {
                            // The file is already gone, so only the record is updated and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reports false when there is no map.
     */
    public final boolean isTracked(String uri) {
        if (cacheMap!=null) {
            return cacheMap.isTracked(uri);
        } else {
            return false;
        }
    }

    /**
     * Reports the map's downloaded flag, without checking that the file exists on disk.
     */
    public final boolean isDownloaded(String uri) {
        if (cacheMap!=null) {
            return cacheMap.isDownloaded(uri);
        } else {
            return false;
        }
    }

}
