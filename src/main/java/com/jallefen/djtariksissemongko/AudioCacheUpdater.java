/*
 * Records a finished download in a cache file that need not be loaded. For the SET_DOWNLOADED
 * action it takes file name, key and path from extras. It uses the registered map, else the one
 * read from the file, else an empty one. It then updates the entry and rewrites the whole file. It
 * runs in the foreground with the saver's notification, and the reply echoes KEY and on success
 * passes the autoplay flag and intent on.
 */
package com.jallefen.djtariksissemongko;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.jallefen.djtariksissemongko.CacheItem.CacheItemState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is not the
 * current one: marks KEY complete and DOWNLOADED at PATH, writes the file and broadcasts SAVED, or
 * ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA_PREFIX = "com.example.audioplayer.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored and no broadcast is sent.
		if (intent == null || !"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String name = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		Intent reply;
		try {
			// The registered map, else the one in its file, else a new one.
			AudioCacheMap map = AudioCacheService.getCacheMap(name);
			if (map == null) {
				try {
					map = AudioCacheLoader.readFile(this, name);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the file is then written with only this
					// entry. Other read failures reach the outer catch and give ERROR.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Path and complete are set before setState, so a registered map's status listener
			// sees the item already complete at its path.
			map.setPath(key, path);
			map.setComplete(key, true);
			map.setState(key, CacheItemState.DOWNLOADED);
			AudioCacheSaver.writeFile(this, name, map);
			reply = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
			reply.putExtra(EXTRA_PREFIX + "PATH", path);
			reply.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
			reply.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT",
					(Parcelable) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
			// The ERROR reply carries only KEY; PATH and the autoplay extras go with SAVED alone.
			reply = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_PREFIX + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
