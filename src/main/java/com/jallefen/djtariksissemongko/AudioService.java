/*
 * Holds the current playlist in one volatile static, so a write from a service thread is seen on
 * other threads; the on- methods only forward.
 */
package com.jallefen.djtariksissemongko;

/**
 * The audio service's hooks for the playlist managers: each keeps the playlist it is handed as
 * the one the service holds.
 */
final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlistLoaded(loaded);
	}

	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlistExpanded(expanded);
	}
}
