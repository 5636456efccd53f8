/*
 * A mutable record that AudioCacheMap stores per key and writes as one line; a new item starts
 * READY with an empty path, incomplete, at progress 0.
 */
package com.jallefen.djtariksissemongko;

/**
 * One entry of an AudioCacheMap: where its file is, how far its download got and whether the
 * file is complete.
 */
public class CacheItem {
	public enum CacheItemState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public CacheItemState state = CacheItemState.READY;
	public boolean complete;
	public int progress;

	/**
	 * The item for a key the map does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
