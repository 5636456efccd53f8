/*
 * Copies the artist, album and genre of a TrackInfo into a new object.
 */
package com.jallefen.djtariksissemongko;

/**
 * A track's tags as handed to a RemoteTrackInfoListener.
 */
public class RemoteTrackInfo extends TrackInfo {
	public RemoteTrackInfo(TrackInfo info) {
		artist = info.artist;
		album = info.album;
		genre = info.genre;
	}
}
