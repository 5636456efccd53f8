package com.jallefen.djtariksissemongko;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads a track's artist, album and genre off the main thread. On failure the listener gets a
 * status first, -1 when the path is empty or names no file and -3 when the file cannot be read,
 * then a null result.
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
		if (path == null || path.length() == 0 || !new File(path).isFile()) {
			listener.onStatus(path, -1);
		} else {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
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
