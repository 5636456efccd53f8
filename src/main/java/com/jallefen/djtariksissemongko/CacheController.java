/*
 * Declares the cache operations a bound client can call, keyed by source URI strings. They cover
 * queries on an entry, per-field setters like those of AudioCacheMap, starting, cancelling and
 * deleting downloads, and switching the current cache file. The implementing class defines the
 * boolean results.
 */
package com.jallefen.djtariksissemongko;

import android.app.PendingIntent;

import com.jallefen.djtariksissemongko.CacheItem.CacheItemState;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheController {
	boolean download(String key);
	boolean deleteCachedFile(String key);
	boolean isCached(String key);
	boolean isDownloaded(String key);
	String getFilePath(String key);
	CacheItem getItem(String key);
	void cancelDownload(String key);
	boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	String getCacheFileName(String key);
	void setItemProgress(String key, int progress);
	void setItemProgressState(String key, int progress, CacheItemState state);
	void setItemState(String key, CacheItemState state);
	void setItemComplete(String key, boolean complete);
	void setCurrentFile(String name);
}
