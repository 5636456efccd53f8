/*
 * Holds three tags; hasTags is true when at least one of them is not null.
 */
package com.jallefen.djtariksissemongko;

/**
 * The tags of a track. A tag the file does not have is null.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;

	public boolean hasTags() {
		return artist != null || album != null || genre != null;
	}
}
