/*
 * Keeps an in-memory index of cached audio downloads for one named cache file, and hands every
 * file operation to separate services whose local broadcasts come back to four inner receivers.
 * onStartCommand and the CacheController methods start the work: downloads go to FileDownloader,
 * saves to AudioCacheSaver, loads and preloads to AudioCacheLoader, and downloads that belong to
 * another cache file go to AudioCacheUpdater. The receivers registered in onCreate update
 * cacheMap, rebroadcast AudioCache events and lower the download counter that keeps the service in
 * the foreground. State shared across these paths is cacheMap, currentName, the pending save and
 * load names, downloadingFiles, activeDownloads and a static registry of maps by name that
 * outlives switches between cache files. onDestroy unregisters the receivers, saves if dirty and
 * drops the map, after which the CacheController getters return their fallbacks.
 */
package com.jallefen.djtariksissemongko;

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

import com.jallefen.djtariksissemongko.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService
 * <p>
 * All file operations are handed over to separate services.
 * Local broadcasts are used for messaging between AudioCacheService
 * and those services.
 *
 */
public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Set in onCreate; every broadcast sent and every receiver registered goes through it, so
	 * nothing here may broadcast before onCreate has run.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of the cache file that cacheMap belongs to, empty until setCurrentFile picks one. It is
	 * the fallback name for SAVE_CACHE and LOAD_CACHE, and it is attached to each download and
	 * cancel request so that results can be matched back to this map even after a switch.
	 */
	private String currentName = "";
	/**
	 * Name of a load to start once the pending save ends; each saver result that matches
	 * pendingSaveName loads it and clears it, and loadFile clears it when it starts that same
	 * name.
	 */
	private String queuedName = "";
	/**
	 * Name of the save in flight, or empty. saveCache refuses a second save of the same name while
	 * it is set, and the saver receiver acts only on results whose FILENAME equals it.
	 */
	private String pendingSaveName;
	/**
	 * Name of the load in flight, or empty; loadFile will not start the same name twice while it
	 * is set, and loader results other than merge-and-delete preloads are matched against it.
	 */
	private String pendingLoadName;
	/**
	 * This and lastChangeTime are both wall-clock milliseconds. The map counts as dirty only while
	 * the last change is strictly newer than the start of the last confirmed save.
	 */
	private long lastSaveTime;
	/**
	 * Moment saveCache started the last save; on SAVED it becomes lastSaveTime, so changes made
	 * while the save runs stay dirty. Example: save starts at 1000, a change lands at 1500, SAVED
	 * arrives at 2000; lastSaveTime becomes 1000, which is below 1500, so hasUnsavedChanges stays
	 * true.
	 */
	private long pendingSaveTime;
	/**
	 * Stamped by statusListener on every item state change and by the loader receiver after a load
	 * or merge, marking the map dirty.
	 */
	private long lastChangeTime;
	/**
	 * Raised by each download that startDownload starts and lowered by each finish handler.
	 * When it falls to zero or below, it is reset to 0, the cache is saved if dirty and the
	 * service leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Keys whose download was started by startDownload or reported as DOWNLOADING. It is created
	 * lazily and set back to null whenever a removal empties it, so every reader must check for
	 * null first.
	 */
	private Set<String> downloadingFiles;
	/**
	 * Given to every map this service creates or adopts; it turns a map-side delete result into a
	 * DELETED broadcast or an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Map of the current cache file, replaced by switchCache and by merge-and-delete loads and
	 * null after onDestroy; every access below checks for null.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, deleteListener);
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Optional extra listener that statusListener forwards each change to when it is non-null.
	 */
	private CacheStatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Each state change in the current map first marks the map dirty, then goes out as a
	 * STATUS_CHANGE local broadcast carrying the state's enum name and the key, and is then
	 * forwarded to listener.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItemState state) {
			lastChangeTime = System.currentTimeMillis();

			Intent statusIntent = new Intent();
			statusIntent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.example.audioplayer.extra.STATUS", state.name());
			statusIntent.putExtra("com.example.audioplayer.extra.FILE", key);
			localBroadcastManager.sendBroadcast(statusIntent);

			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager =
			(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; getNotificationBuilder posts to this
		// "audio_cache" channel, which is set up as quiet, without badge, light or vibration, and
		// hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel =
				new NotificationChannel(
						"audio_cache",
						getString(R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(
					Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(
					notificationChannel);
		}

		// Replaces a missing or EMPTY placeholder map so that the listener below is attached to a
		// real map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, deleteListener);
		}

		// The field initializer builds the map without a status listener; without this line, state
		// changes would neither mark the map dirty nor be broadcast.
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only once; onDestroy unregisters it and nulls the field.
		// FileDownloaderReceiver handles all five downloader actions.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(
						saverReceiver,
						saverFilter);
				// Setting "" instead of null lets saveCache and the saver receiver compare names
				// with equals directly.
				this.pendingSaveName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						loaderReceiver,
						loaderFilter);
				this.pendingLoadName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Expects a non-null intent that carries an action; START_NOT_STICKY below means the
		// system does not restart the service with a null intent.
		String action = intent.getAction();
		if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
			// No action needed
		} else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
				// SAVE_CACHE falls back to currentName when FILENAME is missing or empty; with
				// ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true.
				String name = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean checkChanges = intent.getBooleanExtra(
						"com.example.audioplayer.extra.ONLY_IF_CHANGED",
						false);
				if (name == null || name.length() == 0) {
					name = this.currentName;
				}
				if (!checkChanges || hasUnsavedChanges()) {
					saveCacheFile(name);
				}
		} else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
			// LOAD_CACHE falls back to currentName; when both are empty the path stays null or
			// empty and loadFile ignores it.
			String path = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (path == null || path.length() == 0) {
				if (this.currentName != null && this.currentName.length() > 0) {
					path = this.currentName;
				}
			}
			loadFile(path);
		} else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
			// No action needed
		} else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
			// The DOWNLOAD extras map one to one onto the startDownload arguments, with OVERWRITE
			// and AUTOPLAY defaulting to false.
			startDownload(
							intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"),
							intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false),
							intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
			// DELETE takes its key from FROM_URI, the same extra that downloads use as their key.
			this.deleteCachedFile(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
		}

		// The service is not recreated after the system kills it; pending work is not redelivered.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers go first so that no late result can change the map or the counters during
		// teardown.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.pendingLoadName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts a final save of currentName when dirty; since saverReceiver is already
		// unregistered, its result no longer updates lastSaveTime here.
		this.saveIfChanged();

		// Detaches the listeners because the map can stay in the static registry and must not call
		// back into a destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * CacheController methods
	 */
	@Override
	public final boolean download(String key) {
	    // Plain download: no overwrite, no autoplay.
	    return startDownload(key, false, false, null);
	}

	@Override
	public final boolean deleteCachedFile(String key) {
	    // Returns true once the key is cached and the network is available, even before the
	    // asynchronous delete finishes; it returns false for a null or empty key, no map, no
	    // network or an uncached key.
	    if (cacheMap != null && key != null && key.length() > 0) {
	        if (NetworkUtils.isAvailable()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        // An existing file is deleted on a FileDeleteTask; on success the entry is
                        // marked incomplete and READY and DELETED is broadcast, and on failure an
                        // error with the path is broadcast instead.
                        if (new File(path).exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setComplete(key, false);
                                        cacheMap.setState(key, CacheItemState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(
                                                key,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setComplete(key, false);
                            cacheMap.setState(key, CacheItemState.READY);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
	}

	@Override
	public final boolean isCached(String key) {
	    if (cacheMap != null) {
	        // Delegates to the map's isCached, unlike isDownloaded below, which uses contains.
	        return cacheMap.isCached(key);
        } else {
	        return false;
        }
	}

	@Override
	public final boolean isDownloaded(String key) {
	    if (cacheMap != null) {
	        return cacheMap.contains(key);
        }

        return false;
	}

	@Override
	public final String getFilePath(String key) {
	    if (cacheMap != null) {
	        return cacheMap.getPath(key);
        }

        return "";
	}

	@Override
	public final CacheItem getItem(String key) {
	    if (cacheMap != null) {
	        return cacheMap.getItem(key);
        }

        // With no map, an empty CacheItem is returned, never null.
        return CacheItem.empty();
	}

	@Override
	public final void cancelDownload(String key) {
	    if (cacheMap != null && key != null && key.length() > 0) {
	        // Only QUEUED or DOWNLOADING items are sent to FileDownloader as a CANCEL; any other
	        // state is a no-op. The outcome comes back as a CANCELLED broadcast that
	        // FileDownloaderReceiver handles.
	        CacheItemState state = cacheMap.getState(key);
	        if (state == CacheItemState.QUEUED ||
	                state == CacheItemState.DOWNLOADING) {
	            // Only queued or downloading items can be cancelled
	            Intent cancelIntent =
                    new Intent(
                            "com.example.audioplayer.FileDownloader.action.CANCEL",
                            null,
                            getApplicationContext(),
                            FileDownloader.class);
	            cancelIntent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
	            cancelIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
	            // Tags the cancel with the current cache file name, the same way startDownload
	            // tags its download.
	            cancelIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", this.currentName);
	            startService(cancelIntent);
            }
        }
	}

	@Override
	public final boolean startDownload(
					String key,
					boolean overwrite,
					boolean autoplay,
					PendingIntent autoplayIntent
	) {
		// A key already in downloadingFiles returns true without starting a second download, so
		// activeDownloads is not raised twice for it; a null key is not pending and falls through.
		if (isDownloadPending(key)) {
		    return true;
        }

	    if (cacheMap != null && key != null && key.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is set to READY and
            // reported as ALREADY_IN_CACHE without downloading. If the file is missing, it is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    // Already in cache
                    cacheMap.setState(key, CacheItemState.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Without a network, nothing is changed and false is returned.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setState(key, CacheItemState.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // Reserve the target path before the download starts
                String path = cacheMap.allocatePath(key);
                // The map holds the reserved path and the intent reads it back from there, so the
                // downloader writes to exactly the path that the map records.
                cacheMap.setPath(key, path);
                Intent downloadIntent =
                        new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                downloadIntent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getPath(key));
                downloadIntent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // The current name lets FileDownloaderReceiver decide later whether the result
                // belongs to the current map or must go to AudioCacheUpdater.
                downloadIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", this.currentName);
                downloadIntent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the already-in-cache check above is skipped.
                downloadIntent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                startService(downloadIntent);
                // Only a started download raises activeDownloads and keeps the service in the
                // foreground while downloads run.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Marked only after the service start, so a repeated request for the same key
                // returns early at the top.
                this.markDownloading(key);
                return true;
            }
        }

        return false;
	}

	@Override
	public final String getCacheFileName(String key) {
	    if (cacheMap != null) {
	        return cacheMap.getFileName(key);
        }

        return "";
	}

	@Override
	public final void setItemProgress(String key, int progress) {
	    // This and the other item setters below do nothing when there is no map.
	    if (cacheMap != null) {
	        cacheMap.setProgress(key, progress);
        }
	}

	@Override
	public final void setItemProgressState(String key, int progress, CacheItemState state) {
	    if (cacheMap != null) {
	        cacheMap.setProgressState(key, progress, state);
        }
	}

	@Override
	public final void setItemState(String key, CacheItemState state) {
	    if (cacheMap != null) {
	        cacheMap.setState(key, state);
        }
	}

	@Override
	public final void setItemComplete(String key, boolean complete) {
	    if (cacheMap != null) {
	        cacheMap.setComplete(key, complete);
        }
	}

	@Override
	public final void setCurrentFile(String name) {
	    // name must not be null, since length is called on it. The same name as currentName is a
	    // no-op. When a previous name exists, its map is registered and saved under that name, and
	    // switchCache is called without queueLoad. With no previous name, switchCache runs with
	    // queueLoad, so items added before any file was named are kept.
	    if (name.length() > 0) {
	        if (cacheMap != null) {
	            if (name.equals(this.currentName)) {
	                // No changes in current file name
	                return;
                } else if (this.currentName != null && this.currentName.length() > 0) {
	                // Register previous cache map
	                registerCacheMap(this.currentName, cacheMap);
	                // Save previous
                    saveCacheFile(this.currentName);
                    // Switch to new cache
                    switchCache(name, false);
                    return;
                }
            }

            // No previous cache file set
            switchCache(name, true);
        }
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() {
	    if (cacheMap != null) {
	        return cacheMap.getDirectory();
        } else {
	        return "";
        }
    }

	// Private AudioCacheService methods
	private void markDownloading(String key) {
	    // Created lazily; every removal elsewhere resets it to null once it is empty.
	    if (downloadingFiles == null) {
	        downloadingFiles = new ArraySet<>();
	    }
	    downloadingFiles.add(key);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isDownloadPending(String key) {
	    return downloadingFiles != null &&
                key != null &&
                downloadingFiles.contains(key);
    }

    private void saveIfChanged() {
	    // Saves under currentName only when dirty; saveCache ignores an empty name, so an unnamed
	    // map is never saved.
	    if (this.hasUnsavedChanges()) {
	        saveCache(this.currentName, cacheMap);
        }
    }

    private void saveCacheFile(String name) {
	    if (cacheMap != null) {
	        saveCache(name, cacheMap);
        }
    }

	private void showForegroundNotification(Notification notification) {
		// Raised once per call; each matching finish handler lowers it. Reusing the same
		// notification id makes later calls update the notification that is already shown.
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Makes the named map current, reusing one from the static registry when present. Otherwise it
	 * registers and requests loading of a map: with queueLoad the current one, whose items the
	 * loaded map takes in on LOADED, else a new one.
	 */
	private void switchCache(String name, boolean queueLoad) {
	    // Example with queueLoad false and no registry entry: a new empty map is registered under
	    // name and its load is requested. With queueLoad true, the current map itself is
	    // registered under name and keeps its items until LOADED. With a registry entry, that map
	    // is adopted and given both listeners.
	    AudioCacheMap newMap = getCacheMap(name);
	    if (newMap == null) {
            if (!queueLoad) {
                cacheMap = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE, deleteListener);
            }
            cacheMap.statusListener = statusListener;
            registerCacheMap(name, cacheMap);
            loadFile(name);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;

            // Only in the queueLoad case are the current items merged into the stored map, so
            // nothing added before the switch is lost.
            if (queueLoad && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }

            cacheMap = newMap;
        }

        // Set only after the map swap, so the LOADED handler that compares against currentName
        // sees the new name.
        this.currentName = name;
    }

	final void broadcastLoaded(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(newIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(newIntent);
	}

	final void broadcastError() {
		Intent newIntent = new Intent();
		newIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra, while broadcastErrorMessage carries the
		// affected key.
		newIntent.putExtra("com.example.audioplayer.extra.FILE", "");
		localBroadcastManager.sendBroadcast(newIntent);
	}

	final void broadcastErrorMessage(String filename, String message) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
		newIntent.putExtra("com.example.audioplayer.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(newIntent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
		newIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(newIntent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
		newIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(newIntent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
		newIntent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(newIntent);
	}

	private boolean hasUnsavedChanges() {
		// A strict comparison: a change stamped in the same millisecond the last save started
		// counts as saved.
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Load file to cache
	 *
	 * @param name Name of cache file
	 */
	final void loadFile(String name)
	{
		// Skips null, empty, and the load already in flight; pendingLoadName stays set until
		// LOADED for the current name, CANCELLED, ERROR or FILE_NOT_FOUND clears it.
		if (name != null &&
				name.length() > 0 &&
				!name.equals(this.pendingLoadName)) {
			Intent newIntent = new Intent(this, AudioCacheLoader.class);
			newIntent.putExtra("com.example.audioplayer.extra.FILENAME", name);
			this.pendingLoadName = name;
            startService(newIntent);
            // Clear queued
			if (name.equals(this.queuedName)) {
				this.queuedName = "";
			}
		}
	}

	public final void preloadFile(String name) {
	    if (name.length() > 0) {
            // A name recorded earlier as not found in the private preferences is never loaded
            // again, and the current name is never preloaded.
            boolean notfound = false;
            if (name.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences(
                                "AudioCacheService",
                                Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean(
                            "notfound_" + name,
                            false);
                }
            }

            if (!notfound && !name.equals(this.currentName)) {
                Intent newIntent = new Intent(this, AudioCacheLoader.class);
                newIntent.putExtra("com.example.audioplayer.extra.FILENAME", name);
                // Preloads are not tracked in pendingLoadName; MERGE_AND_DELETE makes the loader
                // receiver merge the result into the current map and delete the file.
                newIntent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                startService(newIntent);
            }
        }
    }

	/**
	 * Static, so it is shared by every instance of this service in the process and keeps maps
	 * alive between cache switches; a ConcurrentHashMap is used for it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null map removes the entry for that name; a null or empty name is ignored.
	 */
	public static void registerCacheMap(String name, AudioCacheMap map) {
	    if (name != null && name.length() > 0) {
	        if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
	            if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

	public static AudioCacheMap getCacheMap(String name) {
	    if (name != null && name.length() > 0 && cacheMaps != null) {
	        return cacheMaps.get(name);
        }

        // Returns null for an empty name, for a name with no entry, or before anything has been
        // registered.
        return null;
    }

	/**
	 * Writes a persistent "notfound_" flag for the name with apply, which writes asynchronously;
	 * preloadFile reads this flag to skip the name.
	 */
	private static void markNotFound(Context context, String name) {
		if (name != null && name.length() > 0) {
			SharedPreferences prefs =
					context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putBoolean("notfound_" + name, true);
					prefEditor.apply();
				}
			}
		}
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so text and progress set for one notification carry over to the
		// next; startDownload resets only the content text.
		if (notificationBuilder == null) {
			this.notificationBuilder =
					(new NotificationCompat.Builder(
									getApplicationContext(),
									"audio_cache")
							.setContentTitle(
									getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false));

		}

		return notificationBuilder;
	}

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_MAX_CACHE_SIZE = 1024;
    static int getDefaultCacheSize() {
	    return DEFAULT_MAX_CACHE_SIZE;
    }

	private void saveCache(String name, AudioCacheMap item) {
		// Skips null or empty names, a null map, and a name whose save is already in flight.
		if (name != null && name.length() > 0 && item != null &&
				!name.equals(this.pendingSaveName)) {
			Intent newIntent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under its name before the saver starts.
			registerCacheMap(name, item);
			newIntent.putExtra("com.example.audioplayer.extra.FILENAME", name);
			this.pendingSaveName = name;
			this.pendingSaveTime = System.currentTimeMillis();
			// On Android O and later, ContextCompat starts this as a foreground service.
			ContextCompat.startForegroundService(this, newIntent);
		}
	}

	// Receiver class implementations

	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		/**
		 * Results tagged with currentName always apply to the current map; results for other cache
		 * files apply only when the current map already holds the key.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean currentFile = false;
			String audioCacheFileName =
							intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
			if (audioCacheFileName != null &&
							audioCacheFileName.equals(currentName)) {
				currentFile = true;
			}

			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
								(currentFile || cacheMap.contains(fromUri))) {
					String toPath =
									intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheItemState.DOWNLOADING);
					// Marks the key as pending here too, so that a download the downloader reports
					// is matched when it finishes.
					markDownloading(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
					if (currentFile || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						cacheMap.setComplete(fromUri, true);
						cacheMap.setState(fromUri, CacheItemState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent =
									intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}

						// Computed before the key is removed below, since removal makes
						// isDownloadPending false.
						boolean sendStopSelf = currentFile || isDownloadPending(fromUri);
						if (downloadingFiles != null) {
							downloadingFiles.remove(fromUri);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started raise activeDownloads to 2; the first
                        // DOWNLOADED lowers it to 1 and the service stays in the foreground; the
                        // second lowers it to 0, saves if dirty and calls stopForeground(true),
                        // which also removes the notification.
                        if (sendStopSelf) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
						// The download belongs to another cache file and the current map does not
						// hold it, so let the updater record it there
						String toPath =
										intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

						// The updater is started only when the cache file name, the key and the
						// path are all non-empty; otherwise the result is dropped.
						if (audioCacheFileName != null &&
										!audioCacheFileName.isEmpty() &&
										fromUri != null &&
										!fromUri.isEmpty() &&
										toPath != null &&
										!toPath.isEmpty()) {

							Intent updaterIntent = new Intent(
											"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
											null,
											getApplicationContext(),
											AudioCacheUpdater.class);
							if (intent != null) {
								// All of the downloader's extras are copied, including the
								// autoplay ones, before KEY and PATH are set for the updater.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(
											"com.example.audioplayer.extra.AUDIO_CACHE_FILENAME",
											audioCacheFileName);
							updaterIntent.putExtra("com.example.audioplayer.extra.KEY", fromUri);
							updaterIntent.putExtra("com.example.audioplayer.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
                }
                return;
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
								(currentFile || cacheMap.contains(fromUri))) {
					// Casting with (int) keeps only the low 32 bits, so both counts are exact only
					// up to Integer.MAX_VALUE bytes.
					long downloadedBytes =
									intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
					long totalBytes =
									intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);

					// Show only the file name part of the target path
					String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
					String filename = "";
					if (path != null) {
						// Examples: "/music/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3"
						// through the backslash fallback, and a path with neither separator is
						// shown whole.
						int position = path.lastIndexOf('/');
						if (position < 0) {
							position = path.lastIndexOf('\\');
						}
						if (position >= 0) {
							filename = path.substring(position + 1);
						} else {
							filename = path;
						}
					}

					Notification notification =
									getNotificationBuilder()
													.setContentText(filename)
													.setProgress(
																	(int)totalBytes,
																	(int)downloadedBytes,
																	false)
													.build();
					// Uses the foreground notification's id, so the progress replaces that
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
								(currentFile || cacheMap.contains(fromUri))) {
					cacheMap.setState(fromUri, CacheItemState.CANCELLED);

					// Only this map's downloads or pending keys lower the counter, which matches
					// the raises done by startDownload.
					if (currentFile || isDownloadPending(fromUri)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(fromUri);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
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
                return;
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
								(currentFile || cacheMap.contains(fromUri))) {
					cacheMap.setState(fromUri, CacheItemState.ERROR);
					String errorMessage =
									intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");

					// A non-empty message from the downloader is passed on with the key; otherwise
					// a generic ERROR with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.example.audioplayer.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}

					if (currentFile || isDownloadPending(fromUri)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(fromUri);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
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

    /**
     * Results for names other than pendingSaveName, such as a second save started for a new name,
     * are ignored; every matching result clears pendingSaveName and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String audioFile = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (audioFile != null && audioFile.equals(pendingSaveName)) {
					// Takes the start time of the save, not now, so changes made while the save
					// was running stay unsaved.
					lastSaveTime = pendingSaveTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", audioFile);
					localBroadcastManager.sendBroadcast(savedIntent);
					pendingSaveName = "";
					if (queuedName != null && queuedName.length() > 0) {
						loadFile(queuedName);
						queuedName = "";
					}
				}
				return;
			}

			if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED"
							.equals(action)) {
				String audioFile =
								intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (audioFile != null && audioFile.equals(pendingSaveName)) {
					broadcastCancelled(audioFile);
					pendingSaveName = "";
					if (queuedName != null && queuedName.length() > 0) {
						loadFile(queuedName);
						queuedName = "";
					}
				}
				return;
			}

			if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String audioFile =
								intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (audioFile != null && audioFile.equals(pendingSaveName)) {
					broadcastError();
					pendingSaveName = "";
					if (queuedName != null && queuedName.length() > 0) {
						loadFile(queuedName);
						queuedName = "";
					}
				}
			}
		}
    }

    /**
     * LOADED for the current name or from a merge-and-delete preload changes the map; other LOADED
     * results are ignored and leave pendingLoadName as it is, and failures of preloads are only
     * recorded as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
		public AudioCacheLoaderReceiver() {
			super();
		}

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

			if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename =
								intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete =
									intent.getBooleanExtra(
													"com.example.audioplayer.extra.MERGE_AND_DELETE",
													false);
					if (mergeAndDelete) {
						// Merge only if it's not the current cache file
						if (filename.length() > 0 &&
										!filename.equals(currentName)) {
							// When the registry holds no map under this name, the branch falls
							// through to the return below and nothing changes.
							AudioCacheMap newMap = getCacheMap(filename);
							if (newMap != null) {
								// Merge current items into the loaded map and
								// switch to it
								if (newMap != null) {
									// Set listener
									newMap.deleteListener = deleteListener;
									newMap.statusListener = statusListener;

                                    // The current items are merged into the loaded map, which then
                                    // becomes current and is registered under currentName,
                                    // replacing the old map's registry entry.
                                    if (newMap != cacheMap &&
                                            cacheMap != null) {
                                        newMap.merge(cacheMap);
                                    }

                                    cacheMap = newMap;
									// Register cache map in memory
									registerCacheMap(
													currentName,
													cacheMap);
                                }
                                // Delete the loaded cache file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask =
                                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
								// Mark it not found to avoid future attempts
								markNotFound(AudioCacheService.this, filename);

								// Unregister
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									// The loaded map now lives under currentName only.
									cacheMaps.remove(filename);
								}

								// Update changes
								lastChangeTime = System.currentTimeMillis();

								// Broadcast
								broadcastLoaded(filename);
								return;
                            }
                        }
                    } else {
                        // Initial load: switchCache with queueLoad merges any items gathered
                        // before the load into the registered map and adopts it.
                        if (filename.equals(currentName)) {
                            // This is initial load case
                            switchCache(filename, true);
                            // Clear queued
                            if (filename.equals(queuedName)) {
                                queuedName = "";
                            }
                            // Update changes
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast
                            broadcastLoaded(filename);
                            pendingLoadName = "";
                        }
                    }
                }
                return;
            }

            if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastCancelled(filename);
                    pendingLoadName = "";
                }
                return;
            }

            if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete preloads are silent; only the tracked load is
                // reported.
                if (!mergeAndDelete &&
                        filename != null &&
                        filename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
                return;
            }

            if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // A preload that finds no file is recorded as not found and is not reported; a
                // missing file for the tracked load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(pendingLoadName)) {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Receives the outcome of downloads handed to AudioCacheUpdater; keys still in
     * downloadingFiles release the counter, and the autoplay extras copied by
     * FileDownloaderReceiver are honoured on SAVED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent =
										intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

                    // A key that is not pending was never counted, so the counter is not lowered
                    // for it.
                    if (isDownloadPending(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}

						return;
                    }

                    broadcastDownloaded(key, path);
					return;
                }

				return;
            }

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                	// Cancelled and failed updates send no broadcast; they only release a pending
                	// key and its share of the foreground counter.
                	if (isDownloadPending(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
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

				return;
            }

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
					if (isDownloadPending(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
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

				return;
            }
        }
    }
}
