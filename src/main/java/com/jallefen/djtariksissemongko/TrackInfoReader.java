/*
 * Runs once on its own thread: it checks the path, reads three tags with MediaMetadataRetriever
 * and reports to the listener, always ending with onTrackInfo. The retriever is released whether
 * the read succeeds or throws.
 */
package com.jallefen.djtariksissemongko;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and genre off the main thread, from a file or an http or https
 * address. On failure the listener gets a status first, -1 when the path is empty or is a local
 * path that names no file and -3 when the source cannot be read, then a null result.
 */
public class TrackInfoReader extends Thread {
	public interface Listener {
		void onTrackInfo(TrackInfo exactInfo);

		void onStatus(String path, int error);
	}

	private final String path;
	private final Listener listener;

	public TrackInfoReader(String path, Listener listener) {
		this.path = path;
		this.listener = listener;
	}

	@Override
	public void run() {
		TrackInfoResponse info = null;
		// Only these two prefixes count as remote; any other address, such as a content one, is
		// checked as a file and fails that check.
		final boolean remote = path != null && (path.startsWith("http://") || path.startsWith("https://"));
		if (path == null || path.length() == 0 || !remote && !new File(path).isFile()) {
			listener.onStatus(path, -1);
		} else {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				if (remote) {
					// The empty map sends no extra request headers.
					retriever.setDataSource(path, new HashMap<String, String>());
				} else {
					retriever.setDataSource(path);
				}
				info = new TrackInfoResponse();
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			} catch (RuntimeException e) {
				info = null;
				listener.onStatus(path, -3);
			} finally {
				release(retriever);
			}
		}
		listener.onTrackInfo(info);
	}

	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
