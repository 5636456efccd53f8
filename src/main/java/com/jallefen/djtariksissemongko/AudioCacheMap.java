/*
 * Keeps per-URI download records in an access-ordered LinkedHashMap, so every get or put moves an
 * entry to the end and eviction takes the one least recently touched. Access to items goes through
 * synchronized methods. Setters go through itemFor, which creates a default CacheItem on first
 * use, while getters return a new empty item for unknown keys without adding it. write and read
 * turn the map into tab-separated UTF-8 lines and back; the cache loader, saver and updater
 * services use them.
 */
package com.jallefen.djtariksissemongko;

import android.net.Uri;
import android.os.Environment;

import com.jallefen.djtariksissemongko.CacheItem.CacheItemState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by key (the source URI), least recently used first. Past maxSize entries the
 * least recently used one is dropped and its file deleted.
 * <p>
 * Saved as one line per entry: key, path, state, complete and progress, separated by tabs.
 */
public class AudioCacheMap {
	/**
	 * Called after an eviction tried to remove a file; success is also true when the file was
	 * already gone.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0 every put is evicted at once, so this map stays empty and setters change only
	 * detached items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public CacheStatusListener statusListener;
	public DeleteListener deleteListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument true selects access order, so reads also count as use; 16 and 0.75
		// are the usual capacity and load factor.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. With maxSize 2, putting a third key removes only the eldest
				// entry, so at most one entry goes per put.
				if (size() <= maxSize) {
					return false;
				}
				String path = eldest.getValue().path;
				// An empty path means no file was allocated, so nothing is deleted and the
				// listener is not called.
				if (path.length() > 0) {
					File file = new File(path);
					boolean success = !file.exists() || file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// Only the complete flag counts, whatever the state says.
		return item != null && item.complete;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// For an unknown key the returned item is not stored, so changing it has no effect on the
		// map.
		return item != null ? item : CacheItem.empty();
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path) {
		itemFor(key).path = path;
	}

	public CacheItemState getState(String key) {
		return getItem(key).state;
	}

	public void setState(String key, CacheItemState state) {
		synchronized (this) {
			itemFor(key).state = state;
		}
		// The listener is read once into a local and called after the lock is released, so a
		// concurrent change of statusListener cannot turn it null between check and call.
		CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setComplete(String key, boolean complete) {
		itemFor(key).complete = complete;
	}

	public synchronized void setProgress(String key, int progress) {
		itemFor(key).progress = progress;
	}

	/**
	 * These are two separate locked steps, so another thread can see the new progress before the
	 * new state.
	 */
	public void setProgressState(String key, int progress, CacheItemState state) {
		setProgress(key, progress);
		setState(key, state);
	}

	/**
	 * The folder cached files go in.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A path in getDirectory for key, named from the URI's last segment, that no other entry uses
	 * and no file holds yet.
	 */
	public synchronized String allocatePath(String key) {
		// A key ending in /music/song.mp3 gives song.mp3; a key with no path segment falls back to
		// audio.
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// dot > 0 keeps a leading dot in the base, so .mp3 has no extension and its next try is
		// .mp3-1.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String path = new File(getDirectory(), name).getAbsolutePath();
		// Tries song.mp3, then song-1.mp3, song-2.mp3 and so on, until one is free.
		for (int i = 1; isPathTaken(key, path); i++) {
			path = new File(getDirectory(), base + "-" + i + extension).getAbsolutePath();
		}
		return path;
	}

	private boolean isPathTaken(String key, String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// Key's own entry is skipped, but an existing file on disk still counts as taken, even
			// when it is key's own.
			if (!entry.getKey().equals(key) && entry.getValue().path.equals(path)) {
				return true;
			}
		}
		return new File(path).exists();
	}

	/**
	 * The file-name part of the key's path.
	 */
	public String getFileName(String key) {
		return new File(getPath(key)).getName();
	}

	/**
	 * Adds the entries of other that this map lacks.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// Other's CacheItem objects are put in as they are, so both maps share them afterwards.
		// Each put can evict this map's eldest entry and delete its file.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Lines go out in access order, least recently used first, so reading them back rebuilds the
	 * same order. A line looks like key, path, DOWNLOADED, true, 100, joined by tabs. The writer
	 * is flushed, not closed, so the caller keeps the stream.
	 */
	public synchronized void write(OutputStream stream) throws IOException {
		Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.path + "\t" + item.state.name() + "\t"
					+ item.complete + "\t" + item.progress + "\n");
		}
		writer.flush();
	}

	/**
	 * Lines are added to any existing entries, and a repeated key keeps its last line. A malformed
	 * line throws after the earlier lines were put, which leaves the map partly filled.
	 */
	public synchronized void read(InputStream stream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// Limit -1 keeps trailing empty fields, so a line with an empty path still splits into
			// five.
			String[] fields = line.split("\t", -1);
			if (fields.length != 5) {
				throw new IOException("Malformed cache entry: " + line);
			}
			CacheItem item = new CacheItem();
			item.path = fields[1];
			try {
				item.state = CacheItemState.valueOf(fields[2]);
				item.progress = Integer.parseInt(fields[4]);
			} catch (IllegalArgumentException e) {
				throw new IOException("Malformed cache entry: " + line, e);
			}
			// parseBoolean does not throw: anything but true, in any case, reads as false.
			item.complete = Boolean.parseBoolean(fields[3]);
			items.put(fields[0], item);
		}
	}

	/**
	 * Only called with the lock held, since every caller is synchronized. The put here can evict
	 * the eldest entry.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
