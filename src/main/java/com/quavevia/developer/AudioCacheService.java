/*
 * Runs the audio cache as an Android service built around one current AudioCacheMap, the cacheMap
 * field, plus a static registry of maps keyed by cache file name. Command intents and bound calls
 * reach download, deleteItem, saveCache and startLoader. Those hand work to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose local broadcasts come back to the
 * four inner receivers. The receivers update item status and re-send results as AudioCache
 * broadcasts. activeDownloads and pendingDownloads hold the service in the foreground while
 * downloads run; when the count reaches zero the service saves and leaves the foreground. Every
 * status change through broadcastListener stamps lastAccessTime, which needsSave compares with
 * lastSaveTime.
 */
package com.quavevia.developer;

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
 * Bound clients get a ServiceBinder wrapping this instance. Started clients send action intents
 * that onStartCommand dispatches. All traffic with the helper services and with clients goes
 * through the one LocalBroadcastManager created in onCreate.
 */
public class AudioCacheService extends Service implements CacheLoader {

    //region BroadcastReceivers
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * A downloader broadcast counts as ours in two cases: its AUDIO_CACHE_FILENAME extra
         * equals currentFileName, or the current map already contains its FROM_URI. Broadcasts
         * with an empty or missing FROM_URI are ignored in every branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentFile = false;
            String fromUri = null, filePath = null;

            // A missing cache file name leaves currentFile false, so the url must then already be
            // in cacheMap for the broadcast to be handled.
            String cacheFile = intent.getStringExtra("com.quavevia.developer.extra.AUDIO_CACHE_FILENAME");
            if (cacheFile != null) {
                currentFile = cacheFile.equals(currentFileName);
            }

            //region --- DOWNLOADING ---
            if ("com.quavevia.developer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.quavevia.developer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only records the url as pending and re-broadcasts. activeDownloads is not
                    // touched here because download() already counted this transfer. ArraySet
                    // ignores a url that download() has already added.
                    if (currentFile || cacheMap.contains(fromUri)) {
                        filePath = intent.getStringExtra("com.quavevia.developer.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, filePath);
                    }
                }
            }
            //endregion

            //region --- DOWNLOADED ---
            if ("com.quavevia.developer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.quavevia.developer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // The result is kept because the hand-off to the updater below also runs for
                    // requested urls whenever the broadcast names a different cache file.
                    boolean isRequested = (currentFile || cacheMap.contains(fromUri));

                    if (isRequested) {
                        filePath = intent.getStringExtra("com.quavevia.developer.extra.TO_PATH");

                        // Downloaded items are marked to keep before their status moves to
                        // DOWNLOADED.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.quavevia.developer.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is swallowed, so a failed autoplay never
                            // stops the completion bookkeeping that follows.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavevia.developer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This must be read before the url is removed from pendingDownloads,
                        // because after removal isPending would return false and the counter would
                        // never drop.
                        boolean shouldDecrement = currentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped to null once empty; isPending treats null as
                                // "nothing pending" and addPendingDownload recreates it on demand.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, filePath);

                        // The counter is clamped at zero so stray or duplicate finish broadcasts
                        // cannot push it negative. Reaching zero saves the current cache if
                        // needsSave is true and removes the download notification.
                        if (shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file, for example one started before
                    // the current file changed, is handed to AudioCacheUpdater so that file's map
                    // records it. This only happens when the cache name, url and path are all
                    // non-empty.
                    if (!currentFile) {
                        filePath = intent.getStringExtra("com.quavevia.developer.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                filePath != null && filePath.length() > 0) {
                            // Start updater service
                            Intent updaterIntent = new Intent("com.quavevia.developer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, so the three putExtra
                                // calls below overwrite any keys with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.quavevia.developer.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.quavevia.developer.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.quavevia.developer.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            //endregion

            //region --- PROGRESS ---
            if ("com.quavevia.developer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.quavevia.developer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        // Missing byte counts default to 0, which gives a notification with a
                        // zero-length progress bar.
                        long progressBytes = intent.getLongExtra("com.quavevia.developer.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.quavevia.developer.extra.TOTAL_BYTES", 0);
                        filePath = intent.getStringExtra("com.quavevia.developer.extra.TO_PATH");
                        String fileName = "";
                        if (filePath != null) {
                            // The displayed name is the part after the last '/' or, when there is
                            // none, the last backslash. For example "/cache/audio/a.mp3" becomes
                            // "a.mp3", and a path with neither separator is shown whole.
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = filePath.substring(pos + 1);
                            } else {
                                fileName = filePath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the same id that startForeground used in download(), so this
                        // replaces the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            //endregion

            //region --- CANCELLED ---
            if ("com.quavevia.developer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.quavevia.developer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        // Cancellation frees the pending slot and the active count the same way a
                        // completed download does.
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                        // For the current file the counter is decremented even when the url was
                        // never recorded as pending.
                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            //endregion

            //region --- ERROR ---
            if ("com.quavevia.developer.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.quavevia.developer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        // With a message, that message travels in the FILE extra of the AudioCache
                        // ERROR broadcast. Without one, broadcastError sends the same action with
                        // an empty FILE.
                        String errorMessage = intent.getStringExtra("com.quavevia.developer.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.quavevia.developer.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.quavevia.developer.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            //endregion

        }

    }

    /**
     * Receives AudioCacheLoader outcomes. Plain loads finish the in-flight load named by
     * loadingFileName. Loads flagged MERGE_AND_DELETE fold another file's map into the current
     * one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //region --- LOADED ---
            if ("com.quavevia.developer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.quavevia.developer.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge example: current file "a", loaded file "b". The registered map of "b"
                    // calls absorb with the map of "a", becomes cacheMap and is registered under
                    // "a". Then the stored file "b" is deleted in the background, flagged not
                    // found, and dropped from the registry.
                    if (intent.getBooleanExtra("com.quavevia.developer.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge of the current file into itself, or of a file with no registered
                        // map, sets nothing and sends no LOADED broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap fromMap = getCacheMap(fileName);
                            if (fromMap != null) {
                                // The merged map takes over this service's listeners so that its
                                // deletes and status changes produce broadcasts from here.
                                fromMap.deleteListener = AudioCacheService.this.deleteListener;
                                fromMap.statusListener = broadcastListener;
                                if (fromMap != cacheMap) {
                                    if (cacheMap != null) {
                                        fromMap.absorb(cacheMap);
                                    }
                                }
                                cacheMap = fromMap;
                                registerCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded cache file lives.
                                File f = getFileStreamPath(fileName);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // Delete the merged cache file
                                    FileDeleteTask task = new FileDeleteTask(new AudioCacheService$2(AudioCacheService.this, path));
                                    task.execute(path);
                                }
                                // The flag lets isNotFound report this file as gone once its
                                // contents live in the current map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }

                    // Plain loads are accepted only for the current file; another file's load only
                    // ends.
                    if (fileName.equals(currentFileName)) {
                        // loadingFileName still equals fileName at this point. If setCurrentFile
                        // finds no registered map and calls startLoader for the same name, that
                        // call therefore does nothing. The field is cleared only afterwards.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
                return;
            }
            //endregion

            //region --- CANCELLED ---
            if ("com.quavevia.developer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quavevia.developer.extra.FILENAME");
                // Only the load currently in flight is reported; stale cancellations for other
                // names are dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            //endregion

            //region --- FILE_NOT_FOUND ---
            if ("com.quavevia.developer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.quavevia.developer.extra.FILENAME");

                // During a merge a missing file is only flagged, and clients see no error.
                // markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.quavevia.developer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            //endregion

            //region --- ERROR ---
            if ("com.quavevia.developer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quavevia.developer.extra.FILENAME");

                // Errors from merge loads are dropped without a broadcast, and loadingFileName is
                // left unchanged.
                if (intent.getBooleanExtra("com.quavevia.developer.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            //endregion

        }

    }

    /**
     * Receives AudioCacheSaver outcomes for the save in flight named by savingFileName. Every
     * outcome, success, cancel or error, frees that slot and then starts any queued load, so a
     * load waits until the save finishes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //region --- SAVED ---
            if ("com.quavevia.developer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.quavevia.developer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping lastSaveTime makes needsSave false until the next status change
                    // moves lastAccessTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader clears queuedFileName itself when the names match, so the
                        // reset after it only matters if the load was refused, for example because
                        // that file is already loading.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            //endregion

            //region --- CANCELLED ---
            if ("com.quavevia.developer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.quavevia.developer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            //endregion

            //region --- ERROR ---
            if ("com.quavevia.developer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.quavevia.developer.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }
            //endregion

        }

    }

    /**
     * Receives AudioCacheUpdater outcomes for downloads that were recorded into another cache
     * file. These finish the pending and active bookkeeping that the downloader receiver deferred.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //region --- SAVED ---
            if ("com.quavevia.developer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quavevia.developer.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quavevia.developer.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.quavevia.developer.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavevia.developer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key is announced as downloaded before the counter drops. A key
                    // that is not pending is still announced, but the counters stay as they are.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            //endregion

            //region --- CANCELLED ---
            if ("com.quavevia.developer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quavevia.developer.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error outcomes release the download slot but send no client
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            //endregion

            //region --- ERROR ---
            if ("com.quavevia.developer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quavevia.developer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            //endregion
            
        }
        
    }
    //endregion

    //region Variables
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The name under which cacheMap is registered and saved; an empty string means no file has
     * been chosen. Download intents are tagged with it.
     */
    String currentFileName = "";
    /**
     * A load to start once the running save ends; nothing in this class sets it to a non-empty
     * name.
     */
    private String queuedFileName = "";
    /**
     * Names of the one load and one save in flight; an empty string means idle. Both stay null
     * until onCreate registers the matching receiver.
     */
    private String loadingFileName, savingFileName;
    /**
     * Downloads keeping the service in the foreground; incremented in download() and decremented
     * by every finish path, with a floor of zero.
     */
    private int activeDownloads;
    /**
     * Urls handed to the downloader and not yet finished; null whenever empty.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * needsSave compares these two. Status changes and loads move lastAccessTime; completed saves
     * move lastSaveTime.
     */
    private long lastAccessTime, lastSaveTime;
    //endregion

    //region Lifecycle
    @Override
    public void onCreate() {

        super.onCreate();

        // Allocate our local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

        // Allocate our notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the "audio_cache" id used in getNotificationBuilder.
            // Channels exist only from Android O, and earlier versions ignore the id.
            String channelId = "audio_cache", channelDescription = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure we have a cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the shared EMPTY map with a real one so that status and
            // path calls have somewhere to write.
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Wiring the broadcast listener here means every status change on the initial map is
        // broadcast and stamps lastAccessTime.
        cacheMap.statusListener = broadcastListener;

        // Register our file downloader receiver
        if (downloaderReceiver == null) {
            // Each receiver is registered once; the null checks keep a second onCreate call from
            // registering duplicates.
            IntentFilter filter = new IntentFilter("com.quavevia.developer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavevia.developer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavevia.developer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavevia.developer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavevia.developer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register our saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavevia.developer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavevia.developer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavevia.developer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight name together with registration means no stale save can
                // block startSaver after a restart.
                savingFileName = "";
            }
        }

        // Register our loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavevia.developer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavevia.developer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavevia.developer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavevia.developer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Register our updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavevia.developer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavevia.developer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavevia.developer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        String fileName, fromUri;

        // START and SET_ITEM only start the service; they change no state.
        if ("com.quavevia.developer.AudioCache.action.START".equals(action)) {
            return START_NOT_STICKY;
        }

        if ("com.quavevia.developer.AudioCache.action.SAVE_CACHE".equals(action)) {
            fileName = intent.getStringExtra("com.quavevia.developer.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // saveCache does nothing because startSaver rejects empty names.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.quavevia.developer.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save happens only when a status change came after the last
            // completed save.
            if (!onlyIfChanged || needsSave()) {
                // saveCache always writes the current map, even when FILENAME names some other
                // file.
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        }

        if ("com.quavevia.developer.AudioCache.action.LOAD_CACHE".equals(action)) {
            fileName = intent.getStringExtra("com.quavevia.developer.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
            return START_NOT_STICKY;
        }

        if ("com.quavevia.developer.AudioCache.action.SET_ITEM".equals(action)) {
            return START_NOT_STICKY;
        }

        if ("com.quavevia.developer.AudioCache.action.DOWNLOAD".equals(action)) {
            fromUri = intent.getStringExtra("com.quavevia.developer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavevia.developer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quavevia.developer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavevia.developer.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        if ("com.quavevia.developer.AudioCache.action.DELETE".equals(action)) {
            fromUri = intent.getStringExtra("com.quavevia.developer.extra.FROM_URI");
            deleteItem(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first so no late broadcast touches state being torn down. Next the
     * cache is saved while cacheMap is still set. Last, the listeners are cleared, so a map still
     * held by the static registry stops calling back into this service.
     */
    @Override
    public void onDestroy() {

        // Remove broadcast receivers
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

        // Save the cache
        saveCurrent();

        // Free context dependent objects
        if (cacheMap != null) {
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
    //endregion

    //region --- STATIC METHODS ---
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Creates the shared ConcurrentHashMap on first use. Passing a null map removes the entry; an
     * empty name is ignored, because ConcurrentHashMap rejects null keys and values.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Reads the "notfound_" plus file name flag from the private "AudioCacheService" preferences;
     * it defaults to false when the flag was never written.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     * Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    //endregion

    //region --- PRIVATE METHODS ---
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Only saves when there are changes the last completed save did not cover; with no current
     * file name startSaver ignores the call.
     */
    private void saveCurrent() {
        if (needsSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quavevia.developer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavevia.developer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.quavevia.developer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavevia.developer.extra.FROM_URI", url);
        intent.putExtra("com.quavevia.developer.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.quavevia.developer.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavevia.developer.extra.FROM_URI", url);
        intent.putExtra("com.quavevia.developer.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.quavevia.developer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavevia.developer.extra.FROM_URI", url);
        intent.putExtra("com.quavevia.developer.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastFileError but with an empty FILE and no ERROR_MESSAGE, so
     * receivers can tell the two apart by that extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavevia.developer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavevia.developer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quavevia.developer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavevia.developer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quavevia.developer.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quavevia.developer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavevia.developer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.quavevia.developer.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavevia.developer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null set or a null url.
     */
    final boolean isPending(String url) {
        return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
    }

    /**
     * A request for the name already loading is dropped, so repeated LOAD_CACHE commands start one
     * loader. loadingFileName is set before startService, which blocks duplicates from that moment
     * on.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.quavevia.developer.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * The map is registered under fileName before the saver starts, so the registry entry exists
     * when it runs. A second request for a name already saving is dropped, not queued.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("com.quavevia.developer.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * The builder is created once and shared, so settings persist between builds. download()
     * resets only the content text, which means a progress bar from an earlier transfer stays
     * until the next PROGRESS broadcast replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    /**
     * False when both stamps are equal, including the initial state where both are 0.
     */
    private boolean needsSave() {
        return lastAccessTime > lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so a url added by both download() and the DOWNLOADING broadcast
     * is held once.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }
    //endregion

    //region --- COMMAND METHODS ---
    public final void updateProgress(String url, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, percent);
        }
    }

    public final void setItemKeep(String url, boolean shouldKeep) {
        if (cacheMap != null) {
            cacheMap.setKeep(url, shouldKeep);
        }
    }

    public final void setItemStatus(String url, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    // Start downloading the given url into the cache, unless it is already pending or cached.
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean result = false;

        if (isPending(url)) {
            return true;
        }

        // If there's no cache, or no url, nothing to do
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }

        // If we aren't overwriting a file, check for an existing file
        if (!overwrite && cacheMap.isCached(url)) {
            String filePath = cacheMap.getItemPath(url);
            File cacheFile = new File(filePath);
            if (cacheFile.exists()) {
                // We already have the file cached
                cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.quavevia.developer.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.quavevia.developer.extra.FROM_URI", url);
                intent.putExtra("com.quavevia.developer.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // The counter is raised before startForeground, so the first finish broadcast finds it at
        // least 1.
        if (NetworkChecker.isNetworkAvailable()) {
            // Create a default notification, progress broadcasts replace its content
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Add another active download
            activeDownloads++;

            // Start our service in the foreground so it doesn't get shutdown
            startForeground(R.id.audio_download_notification, notification);

            // A fresh path is generated and stored even when the item already had one. TO_PATH is
            // then read back from the map, so the downloader writes where the map expects the
            // file.
            cacheMap.setStatus(url, CacheItem.ItemStatus.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            String filePath = cacheMap.generatePath(url);
            cacheMap.setPath(url, filePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.quavevia.developer.extra.FROM_URI", url);
            intent.putExtra("com.quavevia.developer.extra.TO_PATH", cacheMap.getItemPath(url));
            intent.putExtra("com.quavevia.developer.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.quavevia.developer.extra.AUTOPLAY", autoplay);
            // Tagging the request with the current file lets the DOWNLOADED handler send the
            // result to AudioCacheUpdater if the current file changes before the download ends.
            intent.putExtra("com.quavevia.developer.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.quavevia.developer.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.quavevia.developer.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            // The downloader always gets OVERWRITE false; the overwrite argument only decides
            // whether the existing-file check above is skipped.
            intent.putExtra("com.quavevia.developer.extra.OVERWRITE", false);
            // Responses typed text/html are listed as unacceptable, so an HTML error page is not
            // stored as audio.
            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            intent.putStringArrayListExtra("com.quavevia.developer.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
            startService(intent);

            // Recorded only after the downloader has been started, so a refused request never
            // leaves a pending entry behind.
            addPendingDownload(url);
            result = true;
        }

        return result;
    }

    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns false only for no map, an empty url or an item that is not cached. A cached item
     * with an existing file is deleted in the background and reported through broadcasts. When the
     * file is already gone, keep and status are reset without any broadcast.
     */
    public final boolean deleteItem(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        if (cacheMap.isCached(url)) {
            final String filePath = cacheMap.getItemPath(url);
            if (filePath != null && filePath.length() > 0) {
                File f = new File(filePath);
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean deleted) {
                            // The callback reads the cacheMap field when the delete finishes, so
                            // it acts on whichever map is current at that moment.
                            if (deleted) {
                                cacheMap.setKeep(url, false);
                                cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                                broadcastDeleted(url, filePath);
                            } else {
                                broadcastFileError(url, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                    return true;
                } else {
                    cacheMap.setKeep(url, false);
                    cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no map, this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.contains(url);
        } else {
            return false;
        }
    }

    public final boolean isItemCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    /**
     * With no map, this returns an empty path instead of null.
     */
    public final String getItemPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(url);
        }
        return "";
    }

    // The path of a cached file named by CacheItem.fileName.
    public final String getFilePath(String fileName) {
        return (cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getFilePath(fileName);
    }

    /**
     * If the registry has no map for fileName, a fresh map is registered and a load is requested.
     * Otherwise the registered map takes this service's listeners and becomes current. When
     * loadedFromService is true it first absorbs the map that was current before.
     */
    final void setCurrentFile(String fileName, boolean loadedFromService) {
        AudioCacheMap fromMap = getCacheMap(fileName);
        if (fromMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = broadcastListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            fromMap.deleteListener = AudioCacheService.this.deleteListener;
            fromMap.statusListener = broadcastListener;
            // The fromMap != cacheMap check stops a map from absorbing itself when the current
            // file is selected again.
            if (loadedFromService && cacheMap != null && fromMap != cacheMap) {
                fromMap.absorb(cacheMap);
            }
            cacheMap = fromMap;
        }
        currentFileName = fileName;
    }
    //endregion

    //region --- DELETE LISTENER ---
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        // Reports deletes the map performs itself, turning each result into a DELETED or an ERROR
        // broadcast with the path in the message.
        @Override
        public void onDeleteResult(final String key, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Declared after the delete listener so the listener is set when the map is created
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    //endregion

    //region --- BROADCAST LISTENER ---
    private StatusListener broadcastListener = new StatusListener() {
        // Every status change stamps lastAccessTime, so needsSave becomes true and the next
        // saveCurrent writes the map.
        @Override
        public void onStatusChanged(String fromUri, CacheItem.ItemStatus status) {
            lastAccessTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.quavevia.developer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS carries the enum constant's name, so receivers can turn it back into the enum
            // with ItemStatus.valueOf.
            intent.putExtra("com.quavevia.developer.extra.STATUS", status.name());
            intent.putExtra("com.quavevia.developer.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            // The change is also forwarded to the CacheLoader listener, when one is set.
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    //endregion

    //region --- CACHE LOADER ---
    private CacheLoader.StatusListener statusListener;
    //endregion

}
