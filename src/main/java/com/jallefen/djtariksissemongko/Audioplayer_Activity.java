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

	private String infoDialogTitle;
	private String infoDialogText;
	private final List<AudioItem> tracks = new ArrayList<>();
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				expandBuiltInPlaylist();
			} else {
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
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_Main_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Makes the built-in playlist's header current and has it expanded from res/values/arrays.xml,
	 * then saved.
	 */
	private void expandBuiltInPlaylist() {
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
		expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	final void onTrackSelected(AudioItem item) {
		showDialog(3);
		requestTrackInfo(item);
	}

	void requestTrackInfo(AudioItem item) {
		new TrackInfoReader(item.path, new Audioplayer_Activity$16(this, item)).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == 2) {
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
		final int[] labels = {R.string.artist, R.string.album, R.string.genre, lastLabel};
		final String[] values = {artist, album, genre, last};
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < labels.length; i++) {
			if (values[i] != null && values[i].length() > 0) {
				text.append(text.length() > 0 ? "\n" : "").append(getString(labels[i])).append(": ").append(values[i]);
			}
		}
		infoDialogText = text.toString();
	}

	/**
	 * Hands the reader's result to the UI thread: tags to $17, no tags to $18, no result to $19.
	 */
	static void access$3300(final Audioplayer_Activity owner, final AudioItem item, final TrackInfo info) {
		owner.runOnUiThread(info == null ? new Audioplayer_Activity$19(owner)
				: !info.hasTags() ? new Audioplayer_Activity$18(owner, item)
				: () -> new Audioplayer_Activity$17(owner, item).onRemoteTrackInfo(new RemoteTrackInfo(info)));
	}

	static void access$5100(Audioplayer_Activity owner) {
		owner.setInfoDialog(owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
				owner.trackInfoGenre, R.string.path, owner.trackInfoPath);
	}

	/**
	 * Drops an earlier dialog 2, so that showDialog(2) shows the new values.
	 */
	static void access$5300(Audioplayer_Activity owner) {
		owner.removeDialog(2);
	}

	/**
	 * Ends the pending request.
	 */
	static void access$5500(Audioplayer_Activity owner) {
		owner.pendingTrackInfoPath = null;
	}
}
