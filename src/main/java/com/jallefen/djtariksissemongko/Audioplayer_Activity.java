/*
 * Shows the current playlist as a list of titles and reports track info on tap. onCreate registers
 * playlistReceiver for the playlist manager's broadcasts, then starts a load of PLAYLIST_FILE. A
 * failed load calls expandBuiltInPlaylist, and a loaded or expanded playlist is copied into
 * tracks. A tap shows progress dialog 3 and calls requestTrackInfo. Its listener goes through
 * postTrackInfo to one of three Runnables, which close dialog 3 and show either dialog 2 or a
 * toast. onCreateDialog builds dialog 2 from what setInfoDialog stored.
 */
package com.jallefen.djtariksissemongko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlist's tracks in a grid. The saved playlist is loaded, else the built-in one is
 * expanded and saved. Tapping a track shows dialog 3 while its tags are read, then its track info
 * in dialog 2.
 */
public class Audioplayer_Activity extends Activity {
	/**
	 * The app's file that the playlist is saved in.
	 */
	static final String PLAYLIST_FILE = "playlist";

	private static final String EXTRA_PREFIX = "com.jallefen.djtariksissemongko.PlaylistManager.extra.";

	/**
	 * The values behind dialog 2, written on the UI thread by the runnables below.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoPath;
	boolean hasTrackInfo;
	/**
	 * Set from the reader's thread when a request fails with status -1 or -3.
	 */
	volatile String pendingTrackInfoPath;

	/**
	 * Filled by setInfoDialog and read by onCreateDialog when dialog 2 is created.
	 */
	private String infoDialogTitle;
	private String infoDialogText;
	/**
	 * Backs the adapter; it is changed only in playlistReceiver, which local broadcasts reach on
	 * the main thread.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than PLAYLIST_NOT_LOADED, that is loaded or expanded, refills
			// tracks from the current playlist.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				expandBuiltInPlaylist();
			} else {
				// The list is replaced, not appended to, so a second broadcast does not duplicate
				// tracks.
				tracks.clear();
				tracks.addAll(Audioplayer_Main_PlaylistManager.getCurrentPlaylist().tracks);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				final TextView view = new TextView(parent.getContext());
				view.setPadding(24, 24, 24, 24);
				return new RecyclerView.ViewHolder(view) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final AudioItem item = tracks.get(position);
				((TextView) holder.itemView).setText(item.title);
				// The click listener is set again on every bind, so a recycled view opens the item
				// it shows now.
				holder.itemView.setOnClickListener(view -> onTrackSelected(item));
			}

			@Override
			public int getItemCount() {
				return tracks.size();
			}
		};
		list.setAdapter(adapter);
		setContentView(list);

		final String broadcast = Audioplayer_Main_PlaylistManager.getPrefix() + "broadcast.";
		final IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
		filter.addAction(broadcast + "PLAYLIST_EXPANDED");
		filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so the load's broadcast cannot arrive
		// unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_Main_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; the receiver refers to this activity's list and
		// adapter.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Makes the built-in playlist's header current and has it expanded from res/values/arrays.xml,
	 * then saved.
	 */
	private void expandBuiltInPlaylist() {
		// The header holds only id and title and is made current before the request goes out; the
		// tracks come from the resource arrays named below.
		final Playlist header = new Playlist();
		header.id = "built_in";
		header.title = getString(R.string.app_name);
		Audioplayer_Main_PlaylistManager.setCurrentPlaylist(header);
		final Intent expand = new Intent(Audioplayer_Main_PlaylistManager.getPrefix() + "action.EXPAND", null,
				this, Audioplayer_Main_PlaylistManager.class);
		expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
		expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
		expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
		// FILENAME matches the file onCreate loads.
		expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	final void onTrackSelected(AudioItem item) {
		// The progress dialog is shown before the request starts, so every outcome has dialog 3 to
		// close.
		showDialog(3);
		requestTrackInfo(item);
	}

	void requestTrackInfo(AudioItem item) {
		// Audioplayer_1612337033_89f91350d4 overrides this with another request type.
		new TrackInfoReader(item.path, new TrackInfoReaderListener(this, item)).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 3 is the progress dialog and id 2 the track info; other ids go to the superclass.
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == 2) {
			// Uses the title and text current at creation, so setInfoDialog must run before
			// showDialog(2).
			return new AlertDialog.Builder(this)
					.setTitle(infoDialogTitle)
					.setMessage(infoDialogText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 shows title as its title, and each of the other values that is not empty on a line
	 * of its own, after its label.
	 */
	final void setInfoDialog(String title, String artist, String album, String genre, int lastLabel, String last) {
		infoDialogTitle = title;
		// Labels and values pair by index, and the caller picks the fourth label.
		final int[] labels = {R.string.artist, R.string.album, R.string.genre, lastLabel};
		final String[] values = {artist, album, genre, last};
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < labels.length; i++) {
			// With artist A, empty album, genre G and last /x, the text has three lines, for
			// artist, genre and the fourth label. Newlines go only between lines, never before the
			// first.
			if (values[i] != null && values[i].length() > 0) {
				text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i])).append(": ").append(values[i]);
			}
		}
		infoDialogText = text.toString();
	}

	/**
	 * Hands the reader's result to the UI thread: tags to ShowTagsAndPath, no tags to
	 * ShowTitleAndPath, no result to ReportNoTrackInfo.
	 */
	static void postTrackInfo(final Audioplayer_Activity owner, final AudioItem item, final TrackInfo info) {
		// The lambda wraps info in a RemoteTrackInfo only when it runs on the UI thread.
		owner.runOnUiThread(info == null ? new ReportNoTrackInfo(owner)
				: !info.hasTags() ? new ShowTitleAndPath(owner, item)
				: () -> new ShowTagsAndPath(owner, item).onRemoteTrackInfo(new RemoteTrackInfo(info)));
	}

	static void updateInfoDialog(Audioplayer_Activity owner) {
		// Path labels the fourth line here; the subclass passes description instead.
		owner.setInfoDialog(owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
				owner.trackInfoGenre, R.string.path, owner.trackInfoPath);
	}

	/**
	 * Drops an earlier dialog 2, so that showDialog(2) shows the new values.
	 */
	static void removeInfoDialog(Audioplayer_Activity owner) {
		owner.removeDialog(2);
	}

	/**
	 * Ends the pending request.
	 */
	static void endPendingRequest(Audioplayer_Activity owner) {
		// Clears the path the listener stores for status -1 or -3.
		owner.pendingTrackInfoPath = null;
	}

	/**
	 * Listener tied to one item; forwards the exact track info to the activity.
	 */
	static final class TrackInfoReaderListener implements TrackInfoReader.Listener {

		final AudioItem item;

		final Audioplayer_Activity owner;

		TrackInfoReaderListener(final Audioplayer_Activity owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo exactInfo) {
			// postTrackInfo moves the work to the UI thread, whichever thread calls this.
			Audioplayer_Activity.postTrackInfo(this.owner, this.item, exactInfo);
		}

		@Override
		public final void onStatus(String path, int error) {
			// only these two status codes keep the path
			if ((error == -3) || (error == -1)) {
				// Overwrites any earlier pending path, so only the latest one is kept.
				this.owner.pendingTrackInfoPath = path;
			}
		}

	}

	/**
	 * Builds the activity's track info from the remote result for one item, then swaps dialog 3 for
	 * dialog 2.
	 */
	static final class ShowTagsAndPath implements RemoteTrackInfoListener {

		final AudioItem item;

		final Audioplayer_Activity owner;

		ShowTagsAndPath(final Audioplayer_Activity owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onRemoteTrackInfo(RemoteTrackInfo remoteInfo) {
			// Runs on the UI thread, since postTrackInfo posts it.
			owner.removeDialog(3);
			Audioplayer_Activity.removeInfoDialog(owner);
			owner.trackInfoTitle = item.title;
			// A null result still opens the dialog, with blank artist, album and genre. Title and path
			// always come from the item.
			if (remoteInfo != null) {
				owner.trackInfoArtist = remoteInfo.artist;
				owner.trackInfoAlbum = remoteInfo.album;
				owner.trackInfoGenre = remoteInfo.genre;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoGenre = "";
			}
			owner.trackInfoComment = "";
			owner.trackInfoPath = item.path;
			// The text must be built before showDialog(2), since the dialog reads it when created.
			Audioplayer_Activity.updateInfoDialog(owner);
			owner.hasTrackInfo = true;
			Audioplayer_Activity.endPendingRequest(owner);
			owner.showDialog(2);
		}

	}

	/**
	 * Shows the track info dialog with only the item's title and path. Every other field is cleared.
	 */
	static final class ShowTitleAndPath implements Runnable {

		final AudioItem item;

		final Audioplayer_Activity owner;

		ShowTitleAndPath(final Audioplayer_Activity owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Audioplayer_Activity.removeInfoDialog(owner);
			// The pending path is cleared before the fields are filled; nothing on this path reads
			// it.
			Audioplayer_Activity.endPendingRequest(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
			owner.trackInfoComment = "";
			owner.trackInfoPath = item.path;
			Audioplayer_Activity.updateInfoDialog(owner);
			owner.hasTrackInfo = true;
			owner.showDialog(2);
		}

	}

	/**
	 * Closes dialog 3 and reports the failure with a long toast instead of showing track info.
	 */
	static final class ReportNoTrackInfo implements Runnable {

		final Audioplayer_Activity owner;

		ReportNoTrackInfo(final Audioplayer_Activity owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Only dialog 3 is removed; the fields, an earlier dialog 2 and pendingTrackInfoPath
			// stay as they were.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
