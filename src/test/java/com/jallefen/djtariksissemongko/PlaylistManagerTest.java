/*
 * Runs the same playlist-manager service tests against three manager classes, each with its own
 * action prefix and extra prefix. Static members are called by name through reflection, so one
 * test body fits all three. AndroidHost records every broadcast whose action is built from the
 * prefix. run starts one request and waits for its closing broadcast, and expand first installs a
 * header playlist for the expansion to fill. The tests cover expand-then-save followed by a load,
 * an expansion after a cancel, and loads of a missing or empty file name.
 */
package com.jallefen.djtariksissemongko;

import static com.jallefen.djtariksissemongko.AndroidHost.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the three playlist managers, with its own action and extra names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The name pattern labels each run by its manager class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{Audioplayer_Main_PlaylistManager.class,
						"com.jallefen.djtariksissemongko.Audioplayer_1612337033_89f91350d4.PlaylistManager.",
						"com.jallefen.djtariksissemongko.PlaylistManager.extra."},
				{Audioplayer_1612335122_be40545cfc_PlaylistManager.class,
						"com.example.player.Audioplayer_1612335122_be40545cfc.PlaylistManager.",
						"com.example.player.PlaylistManager.extra."},
				{Audioplayer_1612337643_e591c87038_PlaylistManager.class,
						"com.jallefen.djtariksissemongko.Audioplayer_1612337643_e591c87038.PlaylistManager.",
						"com.jallefen.djtariksissemongko.PlaylistManager.extra."}});
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();
	private final Class<?> manager;
	private final String prefix;
	private final String extra;
	/**
	 * The recorder fills this list for the five actions below; run clears it so that each request
	 * is judged only on its own broadcasts.
	 */
	private final List<Intent> broadcasts;

	public PlaylistManagerTest(Class<?> manager, String prefix, String extra) {
		this.manager = manager;
		this.prefix = prefix;
		this.extra = extra;
		broadcasts = AndroidHost.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	private Playlist current() {
		return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
	}

	private PlaylistStatus status() {
		// The declared parameter type must be ContextWrapper exactly, or reflection will not find
		// readStatus.
		return ReflectionHelpers.callStaticMethod(manager, "readStatus", ClassParameter.from(android.content.ContextWrapper.class, context));
	}

	private Intent load(String filename) {
		return ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
				ClassParameter.from(android.content.Context.class, context), ClassParameter.from(String.class, filename));
	}

	/**
	 * Runs one request to its end and returns its last broadcast. An expansion that saves after
	 * ends with the save.
	 */
	private Intent run(Intent request) throws InterruptedException {
		broadcasts.clear();
		context.startService(request);
		// An EXPANDED broadcast is not taken as the end, because an expansion with
		// SAVE_AFTER_EXPANDING follows it with a save, and the save is the result wanted.
		host.runUntil(() -> !broadcasts.isEmpty() && !broadcasts.get(broadcasts.size() - 1).getAction().endsWith("EXPANDED"));
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static List<String> titles(Playlist playlist) {
		return Arrays.asList(playlist.tracks.stream().map(track -> track.title).toArray(String[]::new));
	}

	/**
	 * Makes a playlist header current and returns the request that expands it from the built-in
	 * arrays and saves it.
	 */
	private Intent expand() {
		// The header has an id, a name and a title but no tracks; the test later checks that its
		// id survives the expansion.
		final Playlist header = new Playlist();
		header.id = "header";
		header.name = "Header";
		header.title = "Header";
		ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, header));
		// SAVE_AFTER_EXPANDING makes the request write the file named saved, which
		// expandsSavesAndLoadsPlaylist then loads back.
		return new Intent(prefix + "action.EXPAND", null, context, manager)
				.putExtra(extra + "FILES_RES_ID", R.array.track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(extra + "FILENAME", "saved")
				.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandsSavesAndLoadsPlaylist() throws Exception {
		// The last broadcast is the save, but an EXPANDED broadcast must also have arrived before
		// it.
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(expand()).getAction());
		assertTrue(has(broadcasts, prefix + "broadcast.PLAYLIST_EXPANDED"));
		assertEquals(PlaylistStatus.SAVED, status());
		final List<String> titles = Arrays.asList(context.getResources().getStringArray(R.array.track_titles));
		assertEquals(titles, titles(current()));
		assertEquals("header", current().id);
		// The expanded playlist is the very object AudioService holds, not an equal copy.
		assertSame(current(), AudioService.playlist);
		assertEquals(context.getResources().getStringArray(R.array.track_files)[1], current().tracks.get(1).path);

		// With the current playlist cleared, the load below must rebuild it from the saved file,
		// and its status becomes FRESH.
		ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, null));
		assertEquals(prefix + "broadcast.PLAYLIST_LOADED", run(load("saved")).getAction());
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(titles, titles(current()));
		assertEquals(context.getResources().getStringArray(R.array.track_descriptions)[2], current().tracks.get(2).description);
	}

	@Test
	public void expandAfterCancelEndsCancelled() throws Exception {
		// The cancel is sent before the expansion starts, so the expansion must end with a single
		// ERROR broadcast reporting CANCELLED_EXPANDING instead of EXPANDED or SAVED.
		context.startService(new Intent(prefix + "action.CANCEL", null, context, manager));
		final Intent error = run(expand());
		// Waiting for the service to stop makes sure no later broadcast can arrive before the
		// count is checked.
		host.runUntil(() -> !host.isRunning(manager));
		assertEquals(1, broadcasts.size());
		assertEquals(prefix + "broadcast.ERROR", error.getAction());
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(extra + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void loadOfMissingOrUnnamedFileIsNotLoaded() throws Exception {
		// A name with no file behind it ends as PLAYLIST_NOT_LOADED with status NOT_FOUND.
		final Intent missing = run(load("missing"));
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(extra + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		// An empty name is handled as a failure instead, broadcast as ERROR with ERROR_LOADING.
		final Intent unnamed = run(load(""));
		assertEquals(prefix + "broadcast.ERROR", unnamed.getAction());
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(extra + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}
}
