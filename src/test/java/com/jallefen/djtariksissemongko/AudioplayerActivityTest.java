/*
 * Drives the audio player activity and its second launcher activity under Robolectric. It checks
 * the playlist shown on start, and the dialog or toast that a tap on a track produces. open builds
 * an activity and waits, through the shared AndroidHost, until the main playlist manager reports
 * the expected status and the list has rows. shownTitles and tap then read and click rows of the
 * RecyclerView that list finds. Playlist state lives in the manager's static current playlist and
 * in the playlist file, so each test resets or writes them before opening.
 */
package com.jallefen.djtariksissemongko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();

	/**
	 * The RecyclerView is taken as the first child of the content frame, so this cast fails if the
	 * activity's layout root is anything else.
	 */
	private static RecyclerView list(Audioplayer_Activity activity) {
		return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Starts the activity and runs the playlist manager until the playlist is shown.
	 */
	private Audioplayer_Activity open(Class<? extends Audioplayer_Activity> type, PlaylistStatus status) throws Exception {
		final Audioplayer_Activity activity = Robolectric.buildActivity(type).setup().get();
		// Waiting on the row count as well as the status keeps shownTitles and tap from reading
		// the list before it has any children.
		host.runUntil(() -> Audioplayer_Main_PlaylistManager.readStatus(activity) == status && list(activity).getChildCount() > 0);
		return activity;
	}

	private static List<String> shownTitles(Audioplayer_Activity activity) {
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < list(activity).getChildCount(); i++) {
			// Each row is read as a plain TextView, so titles come back in row order and can be
			// compared with the order of the resource array.
			titles.add(((TextView) list(activity).getChildAt(i)).getText().toString());
		}
		return titles;
	}

	@Test
	public void firstStartListsBuiltInTracksAndSavesThemNextStartLoadsThem() throws Exception {
		final List<String> builtIn = Arrays.asList(context.getResources().getStringArray(R.array.track_titles));
		// With no playlist file yet, the first start builds the list from the built-in arrays and
		// saves it, so the status ends as SAVED and the file exists.
		final Audioplayer_Activity first = open(Audioplayer_Activity.class, PlaylistStatus.SAVED);
		assertEquals(builtIn, shownTitles(first));
		assertTrue(context.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILE).exists());

		// Clearing the static current playlist makes the second start read the file written above,
		// which is reported as FRESH rather than SAVED.
		Audioplayer_Main_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(builtIn, shownTitles(open(Audioplayer_Activity.class, PlaylistStatus.FRESH)));
	}

	@Test
	public void tapShowsTrackInfoWithPath() throws Exception {
		checkTaps(Audioplayer_Activity.class, false);
	}

	@Test
	public void tapInSecondActivityShowsTrackInfoWithDescription() throws Exception {
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// The package must declare exactly these two launcher activities; any extra or missing
		// launcher entry changes the set and fails the test.
		assertEquals(new HashSet<>(Arrays.asList(Audioplayer_Activity.class.getName(), Audioplayer_1612337033_89f91350d4.class.getName())),
				context.getPackageManager().queryIntentActivities(launcher, 0).stream().map(info -> info.activityInfo.name).collect(Collectors.toSet()));
		checkTaps(Audioplayer_1612337033_89f91350d4.class, true);
	}

	/**
	 * Taps a built-in track's address with tags, a file without, one that cannot be read and one
	 * whose file is missing.
	 */
	private void checkTaps(Class<? extends Audioplayer_Activity> type, boolean description) throws Exception {
		final Playlist playlist = new Playlist();
		// The tagged track's path is the first built-in track file, and the shadow metadata below
		// is keyed by that same string.
		final String tagged = context.getResources().getStringArray(R.array.track_files)[0];
		playlist.tracks.add(new AudioItem("Tagged", tagged, "Tagged notes", "mp3"));
		for (String name : new String[] {"Plain", "Unreadable", "Missing"}) {
			final File file = new File(context.getFilesDir(), name + ".mp3");
			// Short-circuiting leaves Missing uncreated; for the others createNewFile returns
			// false if the file already exists, which fails the assertion.
			assertTrue(name.equals("Missing") || file.createNewFile());
			playlist.tracks.add(new AudioItem(name, file.getPath(), name + " notes", "mp3"));
		}
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
		// Track 2 is Unreadable; the shadow retriever throws when it is given that path as its
		// data source.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(playlist.tracks.get(2).path), new IllegalArgumentException());
		// Writing the playlist file before opening makes the activity load these four tracks, so
		// the status awaited is FRESH.
		new Playlist.PlaylistLoader(playlist).write(context, Audioplayer_Activity.PLAYLIST_FILE);
		final Audioplayer_Activity activity = open(type, PlaylistStatus.FRESH);

		AlertDialog dialog = tap(activity, 0);
		assertEquals(2, (int) shadowOf(activity).getLastShownDialogId());
		assertEquals("Tagged", shadowOf(dialog).getTitle().toString());
		// The tagged track lists its three tags, then a Description line in the second activity or
		// a Path line in the first.
		assertEquals("Artist: An Artist\nAlbum: An Album\nGenre: House\n"
				+ (description ? "Description: Tagged notes" : "Path: " + tagged), shadowOf(dialog).getMessage().toString());

		dialog = tap(activity, 1);
		assertEquals("Plain", shadowOf(dialog).getTitle().toString());
		// An empty file has no tags, so only the last line remains.
		assertEquals(description ? "Description: Plain notes" : "Path: " + playlist.tracks.get(1).path,
				shadowOf(dialog).getMessage().toString());

		// Positions 2 and 3, the unreadable and the missing file, must each raise exactly one
		// toast carrying the track-info error text.
		for (int position = 2; position < 4; position++) {
			final int toasts = ShadowToast.shownToastCount();
			tap(activity, position);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Taps the track at position and waits until dialog 3 is removed; returns dialog 2.
	 */
	private AlertDialog tap(Audioplayer_Activity activity, int position) throws Exception {
		list(activity).getChildAt(position).performClick();
		// The ProgressDialog must already be showing right after the click, before the host runs
		// any pending work.
		assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
		host.runUntil(() -> shadowOf(activity).getDialogById(3) == null);
		// The dialog is fetched only after the progress dialog is gone, so its text reflects the
		// finished lookup.
		return (AlertDialog) shadowOf(activity).getDialogById(2);
	}
}
