/*
 * Holds a playlist's metadata and tracks, plus two helpers that fill one. PlaylistLoader writes a
 * playlist to an app-private file and reads it back field by field in the same order. open must
 * come first, since it stores the filename that readPlaylist reopens. Both helpers keep a volatile
 * state so that another thread can cancel them, and a read or an expansion checks that state
 * between tracks.
 */
package com.jallefen.djtariksissemongko;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's metadata and its tracks.
 */
public class Playlist {
	public String id;
	public String name;
	public String title;
	public String description;
	public String author;
	public String link;
	public String imageUrl;
	public String artwork;
	public String category;
	/**
	 * Final and filled in place: readPlaylist and addTracks append to it, and write walks it in
	 * order.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Reads a playlist from, or writes one to, the app's file of a given name. The file holds a
	 * header (a format mark and the time it was saved), then the metadata, then the tracks. A
	 * missing value is stored as an empty string.
	 * <p>
	 * state is set to CANCELLED from the main thread while the worker thread reads.
	 */
	public static final class PlaylistLoader {
		public enum LoaderState {
			WAITING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Written first in every file; a file that starts with any other string leaves the loader
		 * FAILED.
		 */
		private static final String FORMAT = "playlist 1";

		/**
		 * Volatile so that a cancel from another thread is seen between tracks; finish turns only
		 * RUNNING into DONE, so CANCELLED and FAILED stay as they are.
		 */
		public volatile LoaderState state = LoaderState.WAITING;
		/**
		 * When the file read by open was saved, in milliseconds.
		 */
		public long timestamp;
		private final Playlist playlist;
		private String filename;

		public PlaylistLoader() {
			this(null);
		}

		/**
		 * A loader that writes playlist.
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isWaiting() {
			return state == LoaderState.WAITING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the header of the app's file filename. A missing file throws
		 * FileNotFoundException; a file of another format leaves the loader failed.
		 */
		public void open(Context context, String filename) throws IOException {
			// Kept for readPlaylist, which reopens the same file and checks the header again.
			this.filename = filename;
			try (DataInputStream in = readHeader(context)) {
				// Only the header is wanted here.
			} finally {
				// Runs even when the read throws, so a missing or truncated file ends DONE rather
				// than FAILED.
				finish();
			}
		}

		/**
		 * Reads the playlist from the file that open read the header of. Returns null when the
		 * loader is cancelled or failed.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			try (DataInputStream in = readHeader(context)) {
				if (in == null) {
					return null;
				}
				final Playlist result = new Playlist();
				// Nine strings in the exact order write stores them; changing the order on one
				// side only shifts every later field.
				result.id = in.readUTF();
				result.name = in.readUTF();
				result.title = in.readUTF();
				result.description = in.readUTF();
				result.author = in.readUTF();
				result.link = in.readUTF();
				result.imageUrl = in.readUTF();
				result.artwork = in.readUTF();
				result.category = in.readUTF();
				// Each track is four strings in write's order: title, path, description, track
				// type.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					result.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// A cancel during the loop drops the tracks already read.
				return isCancelled() ? null : result;
			} finally {
				finish();
			}
		}

		/**
		 * Writes the playlist to the app's file filename, stamped with the time now.
		 */
		public void write(Context context, String filename) throws IOException {
			// Writing never checks for cancel; the state only goes to RUNNING, then to DONE
			// through finish.
			state = LoaderState.RUNNING;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeUTF(FORMAT);
				out.writeLong(System.currentTimeMillis());
				for (String value : new String[] {playlist.id, playlist.name, playlist.title,
						playlist.description, playlist.author, playlist.link, playlist.imageUrl,
						playlist.artwork, playlist.category}) {
					writeString(out, value);
				}
				// The count tells readPlaylist how many tracks follow; a playlist of two tracks
				// writes 2 and then eight strings.
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					writeString(out, track.title);
					writeString(out, track.path);
					writeString(out, track.description);
					writeString(out, track.trackType);
				}
			} finally {
				finish();
			}
		}

		/**
		 * Returns the stream past the header, or null when cancelled or of another format.
		 */
		private DataInputStream readHeader(Context context) throws IOException {
			// A cancel set before the read starts means the file is never opened.
			if (isCancelled()) {
				return null;
			}
			state = LoaderState.RUNNING;
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				if (!FORMAT.equals(in.readUTF())) {
					in.close();
					state = LoaderState.FAILED;
					return null;
				}
				timestamp = in.readLong();
				return in;
			} catch (IOException e) {
				// Closed here because the caller's try-with-resources never receives a stream
				// whose header read threw.
				in.close();
				throw e;
			}
		}

		private void finish() {
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			// writeUTF rejects null, so null is stored as an empty string and reads back as an
			// empty string, not null.
			out.writeUTF(value != null ? value : "");
		}
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types, with
	 * the metadata set on it. cancel() may come from the main thread while addTracks runs.
	 */
	public static final class PlaylistExpander extends Playlist {
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.WAITING;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isWaiting() {
			return state == PlaylistLoader.LoaderState.WAITING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		/**
		 * One track per index, in order, until cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel made before the call stays CANCELLED instead of being overwritten.
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			// Index i pairs the four arrays, so each must be at least as long as files; tracks
			// added before a cancel are kept.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		public Playlist build() {
			// A cancelled expander stays cancelled, and the expander itself is returned either
			// way.
			if (isRunning()) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}
	}
}
