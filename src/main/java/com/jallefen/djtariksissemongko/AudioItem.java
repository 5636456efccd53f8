/*
 * Immutable data for one playlist track; the list shows title, and the info dialogs use path or
 * description.
 */
package com.jallefen.djtariksissemongko;

/**
 * One track of a playlist.
 */
public class AudioItem {
	public final String title;
	public final String path;
	public final String description;
	public final String trackType;

	public AudioItem(String title, String path, String description, String trackType) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
