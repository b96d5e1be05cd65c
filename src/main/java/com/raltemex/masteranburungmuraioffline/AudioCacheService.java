/*
 * Keeps an in-memory map of cached audio files keyed by source URI, and coordinates separate
 * services that download files, save the map to storage, load it, and record finished downloads
 * into a map that is no longer active. Requests arrive as start-command actions or as direct calls
 * through the binder; work is handed off by intents, and the outcomes come back as local
 * broadcasts to four receivers, which update the map and rebroadcast each outcome on this
 * service's own actions. Shared state includes the active map and its filename, the saving and
 * loading filenames that block duplicate work, the set of pending download URIs, and a transfer
 * counter that keeps the service in the foreground while downloads run. onCreate must run before
 * any request, because it creates the broadcast manager, the notification channel and the
 * receivers.
 */
package com.raltemex.masteranburungmuraioffline;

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
 * Service to manage audio downloads and the audio cache.
 * Delegates to {@link AudioCacheLoader AudioCacheLoader}, {@link AudioCacheSaver AudioCacheSaver},
 * {@link AudioCacheUpdater AudioCacheUpdater} and {@link FileDownloader FileDownloader}
 * and rebroadcasts their results locally.
 */
//region AudioCacheService
    public class AudioCacheService extends Service implements CacheStatusListener
    {

        //region Members

        //region Static
        private static Map<String, AudioCacheMap> cacheRegistry;
        //endregion Static

        //region Local Instance
        private FileDownloaderReceiver downloaderReceiver;
        /**
         * The receivers are kept in fields so that onDestroy unregisters exactly the instances
         * that onCreate registered. A null field means that receiver is not registered.
         */
        private AudioCacheSaverReceiver saverReceiver;
        private AudioCacheLoaderReceiver loaderReceiver;
        private AudioCacheUpdaterReceiver updaterReceiver;
        /**
         * When non-null, this listener is called for every status change of the active map, after
         * the local STATUS_CHANGE rebroadcast.
         */
        private CacheStatusListener.StatusCallback statusListener;
        /**
         * Both fields hold times in milliseconds. A status change sets lastRequestTime and a
         * finished save sets lastCompleteTime, so a save is pending while the first is later than
         * the second. Both start at 0, so nothing counts as pending before the first change.
         */
        private long lastRequestTime;
        private long lastCompleteTime;
        /**
         * Every outcome is sent through this manager and every receiver is registered with it, so
         * the traffic stays inside the app process. It is null until onCreate runs.
         */
        LocalBroadcastManager broadcastManager;
        /**
         * Holds the filename of the save now running, or "" when none is running. startSaver
         * refuses a second save of the same name, and the saver receiver ignores results whose
         * filename is different.
         */
        private String savingFileName;
        /**
         * Holds the filename of the load now running, or "" when none is running. startLoader
         * skips a key equal to this value, and the cancel and error handlers of the loader
         * receiver act only when the key matches.
         */
        private String loadingFileName;
        /**
         * Holds a filename whose load waits for the current save. When a save ends by SAVED,
         * CANCELLED or ERROR, a non-empty value is passed to startLoader and then cleared.
         * startLoader also clears it when it starts the same key.
         */
        private String pendingFileName = "";
        /**
         * Holds the filename of the active map. SAVE_CACHE and LOAD_CACHE fall back to it when no
         * filename is given. While it is empty, saveCurrentCache and startLoader do nothing,
         * because both reject an empty key.
         */
        String currentFileName = "";

        /**
         * This callback is installed as removeCallback on each map the service creates or adopts.
         * It turns the outcome of removing an entry into a DELETED broadcast or an ERROR
         * broadcast.
         */
        private AudioCacheMap.RemoveCallback deleteCallback = new AudioCacheMap.RemoveCallback()
        {
            @Override
            public final void onRemoved(String key, String path, boolean deleted)
            {
                // When deleted is false, the file at path could not be removed, and listeners
                // receive a localized message that names that path.
                if (deleted)
                {
                    broadcastDeleted(key, path);
                }
                else
                {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        /**
         * The map is created when the instance is constructed, with the default size and the
         * delete callback. onCreate replaces it only if it is null or is the EMPTY sentinel.
         */
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
        //endregion Local Instance

        //region Foreground Service
        private Set<String> pendingDownloads;
        /**
         * The notification manager is fetched once in onCreate. Download progress is posted
         * through it under the same id as the foreground notification.
         */
        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;
        /**
         * Counts the downloads that queueDownload has put in the foreground. Each finishing path
         * decrements it, and when it falls to 0 or below it is reset to 0, the map is saved if it
         * changed, and the foreground notification is removed.
         */
        private int activeTransfers;
        //endregion Foreground Service
        //endregion Members

        //region Callbacks
        private CacheStatusListener.StatusCallback cacheStatusListener = new CacheStatusListener.StatusCallback()
        {
            // This listener is installed as statusCallback on whichever map is active. Each status
            // change marks the map as changed, rebroadcasts the change locally, and forwards it to
            // statusListener.
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheStatus status)
            {
                // Stamping lastRequestTime here is what makes isSavePending true after any status
                // change. Without it, the ONLY_IF_CHANGED saves and saveCurrentCache would skip
                // real changes.
                lastRequestTime = System.currentTimeMillis();

                // rebroadcast locally
                Intent intent = new Intent();
                intent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is sent as its enum name, and the map key, which is the source URI,
                // goes in the FILE extra.
                intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.STATUS", status.name());
                intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);

                // inform any listeners
                if (statusListener != null)
                {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };
        //endregion Callbacks

        //region Init

        @Override
        public void onCreate()
        {
            // Setup order matters here: the broadcast manager must exist before any receiver is
            // registered, and before any callback below can send a broadcast.
            super.onCreate();

            //region Create the notification channel on SDK 26+
            broadcastManager = LocalBroadcastManager.getInstance(this);
            // NetworkChecker is initialised before any request can reach queueDownload or
            // deleteCache, both of which query NetworkChecker.isConnected.
            NetworkChecker.init(this);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26. The "audio_cache" id created here must
            // match the channel id used in getNotificationBuilder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Low importance, with no badge, lights or vibration, keeps the frequently updated
                // progress notification quiet, and VISIBILITY_SECRET hides it on the lock screen.
                NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
            //endregion Create the notification channel

            //region Init Cache from CacheMap
            if (cache == null || cache == AudioCacheMap.EMPTY)
            {
                // The replacement map is built exactly like the field initializer, so the service
                // never runs without a usable active map.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            }
            // Without this hook, status changes on the initial map would not be rebroadcast and
            // would never mark a save as pending.
            cache.statusCallback = cacheStatusListener;
            //endregion Init Cache from CacheMap

            //region Create Broadcast Receivers

            //region Create Service Receiver - references to local instance receivers so they can be locally unregistered on exit.
            if (downloaderReceiver == null)
            {
                // The filter takes the five downloader outcomes. Adding CATEGORY_DEFAULT lets
                // broadcasts that carry that category match, and the rebroadcasts sent here add
                // the same category.
                IntentFilter filter = new IntentFilter("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null)
                {
                    broadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            }

            if (saverReceiver == null)
            {
                // The filter takes the three outcomes of a cache save. The receiver matches each
                // result against savingFileName.
                IntentFilter filter = new IntentFilter("com.raltemex.masteranburungmuraioffline.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("com.raltemex.masteranburungmuraioffline.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("com.raltemex.masteranburungmuraioffline.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null)
                {
                    broadcastManager.registerReceiver(saverReceiver, filter);
                    // Starts with no save running, so the first saveCache call for any filename is
                    // accepted.
                    savingFileName = "";
                }
            }

            if (loaderReceiver == null)
            {
                // The filter takes the four loader outcomes. FILE_NOT_FOUND is handled apart from
                // ERROR because merge loads treat a missing file as something to record.
                IntentFilter filter = new IntentFilter("com.raltemex.masteranburungmuraioffline.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("com.raltemex.masteranburungmuraioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("com.raltemex.masteranburungmuraioffline.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("com.raltemex.masteranburungmuraioffline.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null)
                {
                    broadcastManager.registerReceiver(loaderReceiver, filter);
                    // Starts with no load running, so the first startLoader call for any filename
                    // is accepted.
                    loadingFileName = "";
                }
            }

            if (updaterReceiver == null)
            {
                // The filter takes the outcomes of recording a download into a map that was not
                // active.
                IntentFilter filter = new IntentFilter("com.raltemex.masteranburungmuraioffline.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.raltemex.masteranburungmuraioffline.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.raltemex.masteranburungmuraioffline.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null)
                {
                    broadcastManager.registerReceiver(updaterReceiver, filter);
                }
            }
            //endregion Create Service Receiver
            //endregion Create Broadcast Receivers

        }

        //endregion Init

        //region Cleanup
        @Override
        public void onDestroy()
        {
            // Each receiver is unregistered and its field cleared, so that a later onCreate on the
            // same instance would register fresh receivers instead of skipping them.
            if (downloaderReceiver != null)
            {
                broadcastManager.unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }

            if (saverReceiver != null)
            {
                broadcastManager.unregisterReceiver(saverReceiver);
                saverReceiver = null;
                // Clearing the save marker means no later SAVED broadcast can match it through
                // this instance.
                savingFileName = "";
            }

            if (loaderReceiver != null)
            {
                broadcastManager.unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                loadingFileName = "";
            }

            if (updaterReceiver != null)
            {
                broadcastManager.unregisterReceiver(updaterReceiver);
                updaterReceiver = null;
            }

            // persist cache to disk
            saveCurrentCache();

            // The map may still be reachable through the static registry, for example after
            // startSaver registered it. Clearing its callbacks stops it from calling into this
            // destroyed service.
            if (cache != null)
            {
                cache.statusCallback = null;
                cache.removeCallback = null;
            }
            // With no map, the connector getters return their neutral defaults: "", false or
            // CacheItem.empty().
            cache = null;

            super.onDestroy();
        }


        @Override
        public void onTaskRemoved(Intent rootIntent)
        {
            super.onTaskRemoved(rootIntent);
        }

        @Override
        public void onLowMemory()
        {
            super.onLowMemory();
        }
        //endregion Cleanup

        //region IntentService
        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            // Dispatches on the intent action. Every branch returns START_NOT_STICKY, so if the
            // system kills the service it is not restarted with a null intent.
            String action = intent.getAction();

            // START does no work of its own. It only brings the service up, which runs onCreate
            // and registers the receivers.
            if (action.equals("com.raltemex.masteranburungmuraioffline.AudioCache.action.START"))
            {
                return Service.START_NOT_STICKY;
            }

            //region SAVE_CACHE
            if (action.equals("com.raltemex.masteranburungmuraioffline.AudioCache.action.SAVE_CACHE"))
            {
                // When the FILENAME extra is absent or empty, the save falls back to the active
                // map's filename. Example: with no extra and currentFileName "main.cache",
                // "main.cache" is saved.
                String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");

                if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                {
                    key = currentFileName;

                }
                // Without ONLY_IF_CHANGED the save always proceeds. With it, the save happens only
                // when a status change is newer than the last completed save. Example:
                // lastRequestTime 5000 and lastCompleteTime 6000 means nothing is saved.
                if (!intent.getBooleanExtra("com.raltemex.masteranburungmuraioffline.extra.ONLY_IF_CHANGED", false) || isSavePending())
                {
                    saveCache(key);
                }

                return Service.START_NOT_STICKY;
            }
            //endregion SAVE_CACHE

            //region LOAD_CACHE
            if (action.equals("com.raltemex.masteranburungmuraioffline.AudioCache.action.LOAD_CACHE"))
            {
                // The filename resolves in the same way as for SAVE_CACHE, with the active
                // filename used when the extra is missing or empty.
                String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");

                if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                {
                    key = currentFileName;

                }
                // startLoader ignores an empty key and a key whose load is already running, so
                // repeated LOAD_CACHE requests start only one load.
                startLoader(key);

                return Service.START_NOT_STICKY;
            }
            //endregion LOAD_CACHE

            //region SET_ITEM
            if (action.equals("com.raltemex.masteranburungmuraioffline.AudioCache.action.SET_ITEM"))
            {
                //not implemented
                return Service.START_NOT_STICKY;
            }
            //endregion SET_ITEM

            //region DOWNLOAD
            if (action.equals("com.raltemex.masteranburungmuraioffline.AudioCache.action.DOWNLOAD"))
            {
                // The URI to download is read together with the overwrite flag, the autoplay flag
                // and the PendingIntent to send once the file is ready.
                String fromUri = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI");

                boolean overwrite = intent.getBooleanExtra("com.raltemex.masteranburungmuraioffline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.raltemex.masteranburungmuraioffline.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.raltemex.masteranburungmuraioffline.extra.AUTOPLAY_INTENT");

                // The boolean result is dropped. Callers of this action learn the outcome only
                // from broadcasts such as ALREADY_IN_CACHE, DOWNLOADING or DOWNLOADED.
                queueDownload(fromUri, overwrite, autoplay, autoplayIntent);

                return Service.START_NOT_STICKY;
            }
            //endregion DOWNLOAD

            //region DELETE
            if (action.equals("com.raltemex.masteranburungmuraioffline.AudioCache.action.DELETE"))
            {
                // The entry for this URI is reset and its file is removed if present. The outcome
                // is reported through the DELETED or ERROR broadcasts.
                String fromUri = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI");
                deleteCache(fromUri);

                return Service.START_NOT_STICKY;
            }
            //endregion DELETE

            return Service.START_NOT_STICKY;
        }


        //endregion IntentService

        //region IBinder
        @Override
        public IBinder onBind(Intent intent)
        {
            // The binder wraps this instance, so bound clients can call its public methods, such
            // as queueDownload or getItemPath, directly.
            return new ServiceBinder<>(this);
        }

        @Override
        public boolean onUnbind(Intent intent)
        {
            // Returning true asks the system to call onRebind, instead of onBind, when clients
            // bind again after all of them have unbound.
            return true;
        }
        //endregion IBinder

        //region Connector

        /**
         * Start downloading a file to add to the cache, without overwriting a cached file.
         *
         * @param fromUri the URI of the file to download
         * @return true if no errors occurred
         */
        public final boolean downloadFile(String fromUri)
        {
            // Equivalent to a DOWNLOAD request with overwrite and autoplay off and no autoplay
            // intent. The result follows queueDownload's rules.
            return queueDownload(fromUri, false, false, null);
        }

        /**
         * Each call counts one more transfer and posts the notification under a fixed id. Repeated
         * calls therefore update the same foreground notification instead of adding new ones.
         */
        private void showForegroundNotification(Notification notification)
        {
            ++activeTransfers;
            startForeground(R.id.audio_download_notification, notification);
        }

        /**
         * Saves under currentFileName only when isSavePending is true. It is used when the last
         * transfer finishes and in onDestroy.
         */
        private void saveCurrentCache()
        {
            // save only if the cache changed since the last save
            if (isSavePending())
            {
                saveCache(currentFileName);
            }
        }

        /**
         * Always saves the active map under the given key. Any change check is left to the caller.
         */
        final void saveCache(String key)
        {
            startSaver(key, cache);
        }

        /**
         * A save runs only for a non-empty key and a non-null map, and not while a save under the
         * same key is running. A request made during that save is dropped, not queued.
         */
        private void startSaver(String key, AudioCacheMap cache)
        {
            //don't cache while we're already saving the cache
            if (key != null && key.length() > 0 && cache != null && !key.equals(savingFileName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the filename, so the map is first published in the
                // static registry under that name.
                registerCache(key, cache);
                intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME", key);
                savingFileName = key;
                // ContextCompat uses startForegroundService on API 26 and later, and startService
                // below that.
                ContextCompat.startForegroundService(this, intent);
            }
        }

        /**
         * Loads run only for a non-empty key that is not already loading. The outcome arrives at
         * AudioCacheLoaderReceiver as a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast.
         */
        final void startLoader(String key)
        {
            if (key != null && key.length() > 0 && !key.equals(loadingFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME", key);
                loadingFileName = key;
                // Unlike the saver and the updater, the loader is started as a plain service.
                startService(intent);

                // A deferred load of this same file is now running, so the deferral is cleared and
                // it will not start again after the next save.
                if (key.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }

        //region Registry
        public static void registerCache(String key, AudioCacheMap cache)
        {
            // An empty or null key is ignored, a null map removes the key, and any other map
            // replaces the previous entry. The registry is static, so it is shared by every
            // instance in the process.
            if (key != null && key.length() > 0)
            {
                if (cacheRegistry == null)
                {
                    // The registry is created on first use as a ConcurrentHashMap, which allows
                    // lookups from other threads while the map is being changed.
                    cacheRegistry = new ConcurrentHashMap<>();
                }
                if (cacheRegistry != null)
                {
                    if (cache != null)
                    {
                        cacheRegistry.put(key, cache);
                    }
                    else
                    {
                        cacheRegistry.remove(key);
                    }
                }
            }
        }
        /**
         * Returns null for an empty key, for a key that was never registered, or before any map
         * has been registered at all.
         */
        public static AudioCacheMap getRegisteredCache(String key)
        {
            if (key != null && key.length() > 0 && cacheRegistry != null)
            {
                return cacheRegistry.get(key);
            }
            return null;
        }
        //endregion Registry

        /**
         * Selects the active cache, loading it if it is not registered yet.
         *
         * @param key the cache filename
         * @param saveCurrent if true, merges the current cache into the selected one
         */
        final void selectCache(String key, boolean saveCurrent)
        {
            // Switches the active map to the one registered under key. If none is registered, a
            // new empty map is registered under key and the file is loaded into it.
            AudioCacheMap cacheActive = AudioCacheService.getRegisteredCache(key);

            if (cacheActive == null)
            {
                // The new map is registered before startLoader runs. When the loader reports
                // LOADED for the current filename, the receiver calls selectCache again, and this
                // time it finds the registered map.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
                cache.statusCallback = cacheStatusListener;
                registerCache(key, cache);
                startLoader(key);
            }
            else
            {
                // An adopted map gets this service's callbacks, so its removals and status changes
                // are reported the same way as those of a map built here.
                cacheActive.removeCallback = deleteCallback;
                cacheActive.statusCallback = cacheStatusListener;

                // With saveCurrent set, the previous active map is merged into the selected one
                // before the switch. Merging a map into itself is avoided.
                if (saveCurrent && cache != null && cacheActive != cache)
                {
                    cacheActive.merge(cache);
                }
                cache = cacheActive;
            }

            // currentFileName is set last. Downloads queued after this point are tagged with the
            // new filename in AUDIO_CACHE_FILENAME.
            currentFileName = key;
        }
        //region Save Pending
        private boolean isSavePending()
        {
            // Example: a status change at 5000 after a save that completed at 4000 gives true.
            // Once a save completes at 6000 it gives false until the next status change.
            return lastRequestTime > lastCompleteTime;
        }
        //endregion

        //region Pending Downloads
        private void addPendingDownload(String fromUri)
        {
            // The set is created lazily. The receivers set it back to null when their last entry
            // is removed, so null and empty both mean no pending downloads.
            if (pendingDownloads == null)
            {
                pendingDownloads = new ArraySet<String>();
            }
            pendingDownloads.add(fromUri);
        }

        final boolean isPendingDownload(String fromUri)
        {
            // Reports whether the URI has been handed to the downloader and not yet finished.
            // queueDownload uses this to skip duplicate requests.
            return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
        }
        //endregion

        //region Async Downloader
        private NotificationCompat.Builder getNotificationBuilder()
        {
            // The builder is created once and reused. Text and progress set for one notification
            // stay on it for the next build unless they are set again.
            if (notificationBuilder == null)
            {
                Context context = getApplicationContext();

                // The channel id "audio_cache" matches the channel created in onCreate on API 26
                // and later. The ongoing flag keeps the notification from being swiped away while
                // downloads run.
                notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true) // prevent swipe dismissal
                        .setShowWhen(false)
                ;
            }
            return notificationBuilder;
        }

        /**
         * Queue an asynchronous file download into the current cache.
         *
         * Sends an ALREADY_IN_CACHE broadcast if the file is already cached and overwrite is false.
         *
         * @param fromUri the URI of the file to download
         * @param overwrite if true, downloads the file even if it is already cached
         * @param autoplay if true, attempt to play when ready
         * @param autoplayIntent a PendingIntent to send to raise the autoplay
         * @return true if the download is pending, already cached or was started
         */
        public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
        {
            // Returns early for a URI that is already downloading. No second download starts, the
            // counter is not raised, and true is returned.
            if (isPendingDownload(fromUri))
            {
                return true; // already being downloaded
            }

            if (cache != null && fromUri != null && fromUri.length() > 0)
            {
                // Unless overwrite is set, an entry whose file still exists is reported as ready
                // without any network use. An entry whose file is gone falls through to a fresh
                // download.
                if (!overwrite && cache.hasEntry(fromUri))
                {
                    String path = cache.getPath(fromUri);

                    if (new File(path).exists())
                    {
                        // Setting READY also goes through the status callback, so it marks the map
                        // as changed and rebroadcasts the status.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
                // When offline, nothing is queued, no status changes, and the method returns
                // false.
                if (NetworkChecker.isConnected())
                {
                    // QUEUED is set before any file work begins, so listeners see the request even
                    // before the downloader reports DOWNLOADING.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    // mkdirs creates the cache directory and any missing parent directories. It
                    // does nothing when the directory already exists.
                    new File(cache.getDirectory()).mkdirs();

                    // generate a name for the file before starting the service
                    String path = cache.generatePath(fromUri);
                    // The entry's path is fixed before the service starts, so the TO_PATH extra
                    // and later getItemPath calls agree.
                    cache.setPath(fromUri, path);

                    //start download, as it's a service this will continue in the background
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.AUTOPLAY", autoplay);

                    // Tags the download with the filename of the map that is active now. The
                    // receiver compares it with currentFileName at completion time to decide where
                    // the result is recorded.
                    intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.AUTOPLAY_INTENT", autoplayIntent);

                    }

                    // The downloader is always told not to overwrite. The overwrite argument only
                    // decides whether an existing cached file ends the request early above.
                    intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.OVERWRITE", false);

                    ArrayList<String> blockMimeTypes = new ArrayList<>();

                    // text/html is passed to the downloader as a MIME type it must not accept for
                    // this audio request.
                    blockMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.raltemex.masteranburungmuraioffline.extra.UNACCEPTABLE_MIME_TYPES", blockMimeTypes);

                    {
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        // Only a download handed to FileDownloader enters the foreground and adds
                        // one to activeTransfers.
                        showForegroundNotification(notification);
                    }
                    // The downloader is started only after the foreground notification is posted
                    // and the transfer has been counted.
                    startService(intent);

                    // The URI is recorded as pending after the hand-off. The DOWNLOADING handler
                    // adds it again, which the set ignores as a duplicate.
                    addPendingDownload(fromUri);

                    return true; // no errors so far
                }
            }
            return false;
        }

        /**
         * Requires a non-empty URI, a network connection and an existing entry, and otherwise
         * returns false. It returns true once those hold, even when the entry's path is empty and
         * nothing is changed.
         */
        public final boolean deleteCache(String fromUri)
        {
            if (cache != null && fromUri != null && fromUri.length() > 0)
            {
                if (NetworkChecker.isConnected() && cache.hasEntry(fromUri))
                {
                    // path is final so the delete callback below can capture it.
                    final String path = cache.getPath(fromUri);

                    if (path != null && path.length() > 0)
                    {
                        //region Delete the file if it exists, otherwise only reset the entry
                        if (new File(path).exists())
                        {
                            //region Delete asynchronously and reset the entry once the delete succeeded
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback()
                            {
                                // The entry is kept but marked not downloaded with READY status
                                // only after the file is gone. A failed delete leaves the entry
                                // untouched and reports the path in an ERROR broadcast.
                                @Override
                                public final void onResult(boolean success)
                                {
                                    if (success)
                                    {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        // tell the world what we did
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // The deletion runs apart from this call, so the entry still shows the
                            // file as downloaded until the callback reports the result.
                            deleter.execute(path);
                            //endregion
                        }
                        else
                        {
                            // When the file is already missing, the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                        //endregion
                    }
                    return true;
                }
            }
            return false;
        }
        //endregion Async Downloader

        //region Cache Connector
        public final String getCacheDirectory()
        {
            // Like the other connector methods below, this one reads the active map and returns a
            // neutral default, here "", when onDestroy has cleared it.
            if (cache != null)
            {
                return cache.getDirectory();
            }
            return "";
        }


        public final CacheItem getCacheItem(String fromUri)
        {
            if (cache != null)
            {
                // Callers get CacheItem.empty() instead of null when there is no active map.
                return cache.getItem(fromUri);
            }
            return CacheItem.empty();
        }

        public final boolean isItemDownloaded(String fromUri)
        {
            if (cache != null)
            {
                // Returns false when there is no map, the same as for a URI that is not
                // downloaded.
                return cache.isDownloaded(fromUri);
            }
            return false;
        }

        public final boolean hasCacheEntry(String fromUri)
        {
            if (cache != null)
            {
                return cache.hasEntry(fromUri);
            }
            return false;
        }


        public final void setItemFlag(String fromUri, boolean downloaded)
        {
            if (cache != null)
            {
                // Setters on the active map do nothing once the map is cleared. Status changes
                // made through them still pass through the status callback and mark a save as
                // pending.
                cache.setDownloaded(fromUri, downloaded);
            }
        }

        public final void setItemProgress(String fromUri, int progressPercent)
        {
            if (cache != null)
            {
                cache.setProgress(fromUri, progressPercent);
            }
        }

        public final void setItemStatus(String fromUri, CacheItem.CacheStatus status)
        {
            if (cache != null)
            {
                cache.setStatus(fromUri, status);
            }
        }

        public final void setItemProgressAndStatus(String fromUri, int progressPercent, CacheItem.CacheStatus status)
        {
            if (cache != null)
            {
                // Progress and status are updated in one call on the map.
                cache.setProgressAndStatus(fromUri, progressPercent, status);
            }
        }

        /**
         * Return the current path of a fromUri
         *
         * @param key a fully qualified fromUri
         * @return the path of the cached file
         */
        public final String getItemPath(String key)
        {
            if (cache != null)
            {
                // Returns "" when there is no active map. Otherwise the answer comes from whatever
                // the active map holds for the key.
                return cache.getPath(key);
            }
            return "";
        }

        public final String getItemName(String fromUri)
        {
            if (cache != null)
            {
                return cache.getName(fromUri);
            }
            return "";
        }
        //endregion Cache Connector

        //region Helper Internal Methods
        static int getDefaultCacheSize()
        {
            // Every AudioCacheMap created in this service gets this value as its first constructor
            // argument.
            return 1024;
        }

        /**
         * Announces a finished download with its source URI and the local path. It is sent from
         * both the downloader receiver and the updater receiver.
         */
        final void broadcastDownloaded(String fromUri, String path)
        {
            Intent intent = new Intent();
            intent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Sent by queueDownload when an existing file satisfies a request made without overwrite.
         */
        private void broadcastAlreadyInCache(String fromUri, String path)
        {
            Intent intent = new Intent();
            intent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);

        }

        /**
         * Sent once a load or merge succeeds, with the loaded filename in the FILENAME extra.
         */
        final void broadcastLoaded(String key)
        {
            Intent intent = new Intent();
            intent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME", key);
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * Used by both the saver and the loader receivers, so listeners read the FILENAME extra to
         * tell which file was cancelled.
         */
        final void broadcastCancelled(String key)
        {
            Intent intent = new Intent();
            intent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.CANCELLED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME", key);
            broadcastManager.sendBroadcast(intent);
        }

        final void broadcastDeleted(String fromUri, String path)
        {
            Intent intent = new Intent();
            intent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.DELETED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * This error carries an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell
         * which file or item failed.
         */
        final void broadcastError()
        {
            Intent intent = new Intent();
            intent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FILE", "");
            broadcastManager.sendBroadcast(intent);
        }

        /**
         * This error carries a readable message together with the file name or URI it concerns.
         */
        final void broadcastErrorMessage(String key, String message)
        {
            Intent intent = new Intent();
            intent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.ERROR_MESSAGE", message);
            intent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
        }


        /**
         * Records a persistent flag named "notfound_" plus the key in the private
         * "AudioCacheService" preferences. Example: the key "main.cache" stores
         * "notfound_main.cache" = true. apply writes it to disk in the background.
         */
        static private void markNotFound(Context context, String key)
        {
            if (key != null && key.length() > 0)
            {
                SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null)
                    {
                        editor.putBoolean("notfound_" + key, true);
                        editor.apply();
                    }
                }
            }
        }
        //endregion Helper Internal Methods

        //region Inner Classes

        public class FileDownloaderReceiver extends BroadcastReceiver
        {

            /**
             * Handles the five downloader outcomes. Each one updates the active map only when the
             * result belongs to it, or when the active map already holds that URI as downloaded.
             */
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                String audioCacheFilename = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.AUDIO_CACHE_FILENAME"); // originating audio cache filename
                // Example: a download is queued while "a.cache" is active, and "b.cache" is
                // selected before it finishes. Its result carries "a.cache", so this is false.
                boolean activeCacheRequest = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

                //region Downloading
                if ("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
                {
                    //region FromUri
                    String fromUri = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI");
                    //endregion

                    //only update files in current cache, if one is active
                    if (fromUri != null && fromUri.length() > 0 && (activeCacheRequest || cache.isDownloaded(fromUri)))
                    {
                        // The path comes from the downloader's broadcast, not from the map, so
                        // listeners see where the downloader is actually writing.
                        String path = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH");

                        // The DOWNLOADING status and the pending entry make isPendingDownload
                        // true, so repeated queueDownload calls for this URI return early.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        //region Add to Pending Downloads
                        addPendingDownload(fromUri);
                        //endregion Add to Pending Downloads

                        Intent downloadingIntent = new Intent();
                        // Rebroadcasts the start on this service's own DOWNLOADING action with the
                        // same URI and path.
                        downloadingIntent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
                //endregion

                //region Downloaded
                if ("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
                {
                    //region FromUri and path
                    String fromUri = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI");
                    //endregion
                    if (fromUri != null && fromUri.length() > 0)
                    {
                        //only update files in current cache, if one is active
                        if (activeCacheRequest || cache.isDownloaded(fromUri))
                        {
                            // The map entry is marked downloaded first, and then its status
                            // changes to DOWNLOADED, which also marks a save as pending.
                            String path = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH");
                            cache.setDownloaded(fromUri, true);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                            // Autoplay is honoured only when both the flag and a PendingIntent
                            // arrive with the broadcast. If the PendingIntent was cancelled,
                            // sending fails and playback does not start.
                            if (intent.getBooleanExtra("com.raltemex.masteranburungmuraioffline.extra.AUTOPLAY", false))
                            {
                                PendingIntent pendingIntent = intent.getParcelableExtra("com.raltemex.masteranburungmuraioffline.extra.AUTOPLAY_INTENT");
                                if (pendingIntent != null)
                                {
                                    try
                                    {
                                        pendingIntent.send();
                                    }
                                    catch (PendingIntent.CanceledException ignored)
                                    {
                                    }
                                }
                            }
                            // This is computed before the URI is removed from the pending set
                            // below, because afterwards isPendingDownload would always be false.
                            boolean decrementCount = activeCacheRequest || isPendingDownload(fromUri);

                            // the download is no longer pending
                            if (pendingDownloads != null)
                            {
                                // Dropping the set when it empties keeps null as the one meaning
                                // of no pending downloads.
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            // DOWNLOADED is broadcast before the counter may reach zero, so
                            // listeners learn of the file before the save and the foreground stop.
                            broadcastDownloaded(fromUri, path);

                            // Example: with 2 transfers, one completion leaves 1 and the service
                            // stays in the foreground. The next completion reaches 0, the changed
                            // map is saved, and the foreground ends.
                            if (decrementCount && --activeTransfers <= 0)
                            {
                                activeTransfers = 0;
                                saveCurrentCache();
                                // The argument true also removes the progress notification.
                                stopForeground(true);
                            }
                        }
                        // A result tagged with a different map is also handed to
                        // AudioCacheUpdater, so the download is recorded in the map it was queued
                        // for. Both blocks run when the active map already had that URI as
                        // downloaded.
                        if (!activeCacheRequest)
                        {
                            // record the download in the cache it came from
                            final String path = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH");

                            if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                    fromUri != null && !fromUri.isEmpty() &&
                                        path != null && !path.isEmpty())
                            {
                                final Intent saveIntent = new Intent("com.raltemex.masteranburungmuraioffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null)
                                {
                                    // The downloader's extras are copied, the autoplay flag and
                                    // intent among them, and the three extras set next then
                                    // override the filename, key and path.
                                    saveIntent.putExtras(intent.getExtras());
                                }
                                saveIntent.putExtra("com.raltemex.masteranburungmuraioffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                saveIntent.putExtra("com.raltemex.masteranburungmuraioffline.extra.KEY", fromUri);
                                saveIntent.putExtra("com.raltemex.masteranburungmuraioffline.extra.PATH", path);
                                // The updater's outcome returns to AudioCacheUpdaterReceiver,
                                // which finishes the pending bookkeeping when the first block did
                                // not.
                                ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                            }
                        }
                    }
                }
                //endregion

                //region Progress
                else if ("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                    //region FromUri
                    String fromUri = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI");
                    //endregion

                    //only update files in current cache, if one is active
                    if (fromUri != null && fromUri.length() > 0 && (activeCacheRequest || cache.isDownloaded(fromUri)))
                    {
                        // The byte counts default to 0 when missing. They are cast to int for
                        // setProgress below.
                        long progress = intent.getLongExtra("com.raltemex.masteranburungmuraioffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.raltemex.masteranburungmuraioffline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.TO_PATH");
                        String fileName = "";
                        if (path != null)
                        {
                            // Finds the last separator. Example: "/data/files/a.mp3" gives
                            // "a.mp3". "C:\\x\\b.mp3" has no '/', so the backslash is searched and
                            // gives "b.mp3". A path with neither separator is shown whole.
                            int i = path.lastIndexOf('/');

                            if (i < 0)
                            {
                                i = path.lastIndexOf('\\');

                            }
                            if (i >= 0)
                            {
                                fileName = path.substring(i + 1);
                            }
                            else
                            {
                                fileName = path;

                            }
                        }

                        // The shared builder is updated in place, so the file name and the bar
                        // stay on it for later builds.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces that
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                //endregion

                //region Cancelled
                else if ("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.CANCELLED".equals(action))
                {
                    //region FromUri
                    String fromUri = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI");
                    //endregion

                    //only update files in current cache, if one is active
                    if (fromUri != null && fromUri.length() > 0 && (activeCacheRequest || cache.isDownloaded(fromUri)))
                    {
                        // The map entry is kept, and only its status becomes CANCELLED.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // The counter is decremented only for a transfer this service counted,
                        // that is, one tagged with the active map or still in the pending set.
                        if (activeCacheRequest || isPendingDownload(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            // At zero the changed map is saved and the foreground ends, as after a
                            // completed download.
                            if (--activeTransfers <= 0)
                            {
                                activeTransfers = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                //endregion

                //region Error
                else if ("com.raltemex.masteranburungmuraioffline.FileDownloader.broadcast.ERROR".equals(action))
                {
                    //region FromUri
                    String fromUri = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FROM_URI");
                    //endregion

                    //only update files in current cache, if one is active
                    if (fromUri != null && fromUri.length() > 0  && (activeCacheRequest || cache.isDownloaded(fromUri)))
                    {
                        // The entry is marked ERROR before listeners are told, so getCacheItem
                        // already returns the failed state when they react.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // With a non-empty message, the broadcast matches the layout of
                        // broadcastErrorMessage. Without one, the generic error with an empty FILE
                        // is sent instead.
                        String errorMessage = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Like broadcastErrorMessage: the downloader's message in ERROR_MESSAGE
                            // and the URI in FILE.
                            errorIntent.putExtra("com.raltemex.masteranburungmuraioffline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // A failed transfer releases its pending entry and its count in the same
                        // way as a cancelled one.
                        if (activeCacheRequest || isPendingDownload(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeTransfers <= 0)
                            {
                                activeTransfers = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                //endregion
            }
        }

        public class AudioCacheSaverReceiver extends BroadcastReceiver
        {

            /**
             * Acts only on results for the save now running. An outcome for any other filename is
             * ignored and leaves savingFileName unchanged.
             */
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                //region Save
                if ("com.raltemex.masteranburungmuraioffline.AudioCacheSaver.broadcast.SAVED".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");

                    if (key != null && key.equals(savingFileName))
                    {
                        // Stamping the completion time makes isSavePending false until the next
                        // status change. Example: a change at 5000 and a save done at 6000 leaves
                        // nothing pending.
                        lastCompleteTime = System.currentTimeMillis();

                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.raltemex.masteranburungmuraioffline.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME", key);
                        broadcastManager.sendBroadcast(savedIntent);
                        // Clearing the marker allows the next save of this same file.
                        savingFileName = "";

                        // A load that waited for this save starts now and is cleared so it runs
                        // only once.
                        if (pendingFileName != null && pendingFileName.length() > 0)
                        {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
                //endregion

                //region Cancelled
                else if ("com.raltemex.masteranburungmuraioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");
                    if (key != null && key.equals(savingFileName))
                    {
                        // A cancelled save leaves lastCompleteTime unchanged, so the map still
                        // counts as changed and the next saveCurrentCache tries again.
                        broadcastCancelled(key);
                        savingFileName = "";

                        if (pendingFileName != null && pendingFileName.length() > 0)
                        {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
                //endregion

                //region Error
                else if("com.raltemex.masteranburungmuraioffline.AudioCacheSaver.broadcast.ERROR".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");
                    if (key != null && key.equals(savingFileName))
                    {
                        // A failed save also leaves the map counted as changed, and listeners
                        // receive only the generic error with an empty FILE.
                        broadcastError();
                        savingFileName = "";

                        if (pendingFileName != null && pendingFileName.length() > 0)
                        {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
                //endregion
            }
        }

        public class AudioCacheLoaderReceiver extends BroadcastReceiver
        {

            /**
             * Handles the loader outcomes. LOADED either makes the loaded map active or, with
             * MERGE_AND_DELETE, folds it into the active map and discards its file.
             */
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                //region Loaded
                if ("com.raltemex.masteranburungmuraioffline.AudioCacheLoader.broadcast.LOADED".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");
                    if (key != null && key.length() > 0)
                    {
                        boolean success = true;
                        // With MERGE_AND_DELETE, the loaded file is merged into the active map
                        // instead of being selected.
                        boolean mergeAndDelete = intent.getBooleanExtra("com.raltemex.masteranburungmuraioffline.extra.MERGE_AND_DELETE", false);

                        if (mergeAndDelete)
                        {
                            // A merge applies only to a file other than the active one. Merging
                            // the active file into itself sets success to false.
                            if (key != null && key.length() > 0 && !key.equals(currentFileName))
                            {
                                AudioCacheMap cacheSelected = AudioCacheService.getRegisteredCache(key);
                                if (cacheSelected != null)
                                {
                                    if (cacheSelected != null)
                                    {
                                        // The loaded map takes this service's callbacks before it
                                        // becomes the active map.
                                        cacheSelected.removeCallback = deleteCallback;
                                        cacheSelected.statusCallback = cacheStatusListener;
                                        if (cacheSelected != cache)
                                        {
                                            if (cache != null)
                                            {
                                                // The previous active map is merged into the loaded
                                                // one. The combined map then becomes active and is
                                                // registered under currentFileName, not under the
                                                // loaded key.
                                                cacheSelected.merge(cache);
                                            }
                                        }
                                        cache = cacheSelected;
                                        registerCache(currentFileName, cache);
                                    }
                                    // getFileStreamPath resolves the key as a file name in the
                                    // app's private files directory.
                                    File file = getFileStreamPath(key);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists())
                                    {
                                        // delete the merged cache file
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback()
                                        {
                                            @Override
                                            public final void onResult(boolean deleted)
                                            {
                                            }
                                        });
                                        // The delete result is not used, and a missing file is
                                        // simply skipped.
                                        deleter.execute(path);
                                    }

                                    // The key is flagged as not found once its contents live in
                                    // the active map.
                                    markNotFound(AudioCacheService.this, key);
                                    if (key != null && key.length() > 0 && cacheRegistry != null)
                                    {
                                        // The loaded key is removed from the registry, so the
                                        // merged map stays reachable only under the active
                                        // filename.
                                        cacheRegistry.remove(key);
                                    }
                                }
                                else
                                {
                                    // Without a registered map for the key there is nothing to
                                    // merge, so no LOADED broadcast is sent.
                                    success = false;
                                }
                            }
                            else
                            {
                                success = false;
                            }
                        }
                        else if (key.equals(currentFileName))
                        {
                            // A normal load of the active file calls selectCache with merge on.
                            // Entries gathered in the active map while loading are merged into the
                            // registered one.
                            selectCache(key, true);

                            if (key.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }
                        }
                        else
                        {
                            // A load result for a file that is no longer active is dropped, and
                            // loadingFileName stays set to it.
                            success = false;
                        }

                        if (success)
                        {
                            // The loaded or merged map counts as changed, so the next
                            // ONLY_IF_CHANGED save or saveCurrentCache writes it.
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            // After a merge, loadingFileName is left as it was, and only a normal
                            // load clears it.
                            if (!mergeAndDelete)
                            {
                                loadingFileName = "";
                            }
                        }
                    }
                }
                //endregion

                //region Cancelled
                else if ("com.raltemex.masteranburungmuraioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");
                    // Only the cancellation of the load now running is reported, and it clears the
                    // loading marker.
                    if (key != null && key.equals(loadingFileName))
                    {
                        broadcastCancelled(key);
                        loadingFileName = "";
                    }
                }
                //endregion

                //region FileNotFound
                else if ("com.raltemex.masteranburungmuraioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");
                    // A merge source that is missing is only flagged in preferences. A missing
                    // file for the load now running produces the generic error instead.
                    boolean isMerge = intent.getBooleanExtra("com.raltemex.masteranburungmuraioffline.extra.MERGE_AND_DELETE", false);
                    if (isMerge)
                    {
                        markNotFound(AudioCacheService.this, key);
                    }
                    else if (key != null && key.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                //endregion

                //region Error
                else if ("com.raltemex.masteranburungmuraioffline.AudioCacheLoader.broadcast.ERROR".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.FILENAME");
                    boolean isMerge = intent.getBooleanExtra("com.raltemex.masteranburungmuraioffline.extra.MERGE_AND_DELETE", false);

                    // Errors from merge loads are not reported. Other load errors are reported
                    // only when they match loadingFileName.
                    if (!isMerge && key != null && key.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                //endregion
            }
        }

        public class AudioCacheUpdaterReceiver extends BroadcastReceiver
        {

            /**
             * Handles the outcomes of recording a download into a map that was not active. Here
             * the KEY extra carries the source URI.
             */
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                //region Saved
                if ("com.raltemex.masteranburungmuraioffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.KEY");

                    if (key != null && key.length() > 0)
                    {
                        String path = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.PATH");
                        // Autoplay for downloads recorded through the updater is triggered here,
                        // using the flag and intent copied onto the updater request.
                        if (intent.getBooleanExtra("com.raltemex.masteranburungmuraioffline.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.raltemex.masteranburungmuraioffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }
                        // A download tagged with a map that was not active stays pending through
                        // its DOWNLOADED broadcast, unless the active map already had it. Its
                        // transfer is counted off here; otherwise only DOWNLOADED is rebroadcast.
                        if (isPendingDownload(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key, path);
                            
                            // Same foreground rule as in the downloader receiver: at zero the map
                            // is saved if changed and the notification is removed.
                            if (--activeTransfers <= 0)
                            {
                                activeTransfers = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                        else
                        {
                            broadcastDownloaded(key, path);
                        }
                    }
                }
                //endregion

                //region Cancelled
                else if ("com.raltemex.masteranburungmuraioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.KEY");
                    if (key != null && key.length() > 0)
                    {
                        // A cancelled update still releases the pending entry and the foreground
                        // count, but no broadcast is sent.
                        if (isPendingDownload(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeTransfers <= 0)
                            {
                                activeTransfers = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                //endregion

                //region Error
                else if("com.raltemex.masteranburungmuraioffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
                {
                    String key = intent.getStringExtra("com.raltemex.masteranburungmuraioffline.extra.KEY");
                    if (key != null && key.length() > 0)
                    {
                        // A failed update is handled like a cancelled one, and no error broadcast
                        // is sent to listeners.
                        if (isPendingDownload(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeTransfers <= 0)
                            {
                                activeTransfers = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                //endregion
            }
        }

        //endregion Inner Classes
    }
//endregion AudioCacheService
