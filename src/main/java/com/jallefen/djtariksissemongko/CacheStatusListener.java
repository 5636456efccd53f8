/*
 * The callback AudioCacheMap.setState makes after each state change, outside the map's lock.
 */
package com.jallefen.djtariksissemongko;

import com.jallefen.djtariksissemongko.CacheItem.CacheItemState;

public interface CacheStatusListener {
	void onStatusChanged(String key, CacheItemState state);
}
