/*
 * Tests the audio cache service under Robolectric: a local HTTP server plays the remote side,
 * start intents pass through an AndroidHost, and the bound CacheController is called directly.
 * Each test judges results by the broadcasts sent, the files in the cache directory and the
 * controller's entries. The tests cover downloading, rejection, cancelling, deleting, eviction,
 * and saving, loading and merging cache files.
 */
package com.jallefen.djtariksissemongko;

import static com.jallefen.djtariksissemongko.AndroidHost.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.jallefen.djtariksissemongko.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes that take a suffix to form start actions, broadcast actions and extra keys, such as
	 * ACTION plus DOWNLOAD.
	 */
	private static final String ACTION = "com.example.audioplayer.AudioCache.action.";
	private static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.audioplayer.extra.";
	/**
	 * Body of every normal answer; downloaded file lengths are compared with its 20000 bytes.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application context = RuntimeEnvironment.getApplication();
	private AndroidHost host;
	private AudioCacheService service;
	private CacheController controller;
	private List<Intent> broadcasts;
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		// Port 0 takes any free loopback port, which url reads back; a backlog of 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Paths starting with /slow send 1000 chunks of 1000 bytes, 20 ms apart, so a download
			// stays DOWNLOADING long enough to be cancelled.
			final boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
			// Paths ending in .html are served as text/html, which the service answers with ERROR.
			exchange.getResponseHeaders().add("Content-Type",
					exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
			// The declared length always matches the bytes sent: 1,000,000 when slow and 20000
			// otherwise.
			exchange.sendResponseHeaders(200, slow ? 1000 * 1000 : AUDIO.length);
			try (OutputStream body = exchange.getResponseBody()) {
				for (int i = 0; slow && i < 1000; i++) {
					body.write(new byte[1000]);
					body.flush();
					Thread.sleep(20);
				}
				body.write(slow ? new byte[0] : AUDIO);
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		server.start();
		startService();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * The new host comes before record because the host resets the broadcast manager that the
	 * receivers register with; calling this again gives a fresh service.
	 */
	private void startService() {
		host = new AndroidHost();
		broadcasts = AndroidHost.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
				BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
		service = host.service(AudioCacheService.class);
		// The binder hands over the CacheController that the tests drive without intents.
		controller = ((ServiceBinder<CacheController>) service.onBind(new Intent(context, AudioCacheService.class))).getService();
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * The start is only recorded until the host delivers it, so the caller may still add extras to
	 * the returned intent, as the first test does.
	 */
	private Intent start(String action, String extra, String value) {
		final Intent intent = new Intent(ACTION + action, null, context, AudioCacheService.class).putExtra(EXTRA + extra, value);
		context.startService(intent);
		return intent;
	}

	private Intent last(String action) {
		return broadcasts.stream().filter(intent -> action.equals(intent.getAction())).reduce((a, b) -> b).orElse(null);
	}

	/**
	 * STATUS extras in broadcast order for broadcasts whose FILE extra is key; a broadcast without
	 * STATUS adds null.
	 */
	private List<String> statuses(String key) {
		return broadcasts.stream().filter(intent -> key.equals(intent.getStringExtra(EXTRA + "FILE")))
				.map(intent -> intent.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
	}

	/**
	 * A complete entry for key whose file exists.
	 */
	private File cache(String key, String name) throws IOException {
		// Makes an empty file and marks it complete, so an entry is cached without any download;
		// createNewFile fails the test if the name already exists.
		final File file = new File(service.getCacheDirectory(), name);
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		controller.setItemComplete(key, true);
		controller.getItem(key).path = file.getPath();
		return file;
	}

	@Test
	public void downloadsIntoCacheSendsAutoplayAndAnswersAlreadyInCache() throws Exception {
		// With a current file set, finished downloads are saved to it, as the FILENAME of the
		// SAVED broadcast shows.
		controller.setCurrentFile("downloads");
		// Every download started with AUTOPLAY sends this intent once, hence the count of 2 below.
		final PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		final List<String> keys = Arrays.asList(url("/one.mp3"), url("/two.mp3"));
		for (String key : keys) {
			start("DOWNLOAD", "FROM_URI", key).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
		}
		host.runUntil(() -> broadcasts.stream().filter(intent -> intent.getAction().endsWith("DOWNLOADED")).count() == 2
				&& has(broadcasts, BROADCAST + "SAVED"));

		for (String key : keys) {
			assertTrue(controller.isCached(key));
			final File file = new File(controller.getFilePath(key));
			assertEquals(service.getCacheDirectory(), file.getParent());
			assertEquals(AUDIO.length, file.length());
			// The cache file is named after the URL's last segment, one.mp3 for /one.mp3.
			assertEquals(Uri.parse(key).getLastPathSegment(), controller.getCacheFileName(key));
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
			assertTrue(broadcasts.stream().anyMatch(intent -> intent.getAction().endsWith("DOWNLOADED")
					&& key.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
					&& file.getPath().equals(intent.getStringExtra(EXTRA + "TO_PATH"))));
		}
		assertEquals(2, shadowOf(context).getBroadcastIntents().stream().filter(intent -> "autoplay".equals(intent.getAction())).count());

		// A repeat request for a cached URL answers ALREADY_IN_CACHE with the stored path and
		// downloads nothing.
		start("DOWNLOAD", "FROM_URI", keys.get(0));
		host.runUntil(() -> has(broadcasts, BROADCAST + "ALREADY_IN_CACHE"));
		assertEquals(controller.getFilePath(keys.get(0)), last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

		// An answer that starts no download leaves the next download's end to stop the foreground and save.
		broadcasts.clear();
		start("DOWNLOAD", "FROM_URI", url("/three.mp3"));
		host.runUntil(() -> has(broadcasts, BROADCAST + "DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
		host.runUntil(() -> has(broadcasts, BROADCAST + "SAVED"));
		assertEquals("downloads", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void htmlAnswerEndsInErrorAndCancelledDownloadInCancelled() throws Exception {
		final String page = url("/page.html");
		// true only means the request was accepted; the failure shows later as ERROR.
		assertTrue(controller.download(page));
		host.runUntil(() -> has(broadcasts, BROADCAST + "ERROR"));
		assertEquals(CacheItemState.ERROR, controller.getItem(page).state);
		assertEquals(page, last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(controller.getFilePath(page)).exists());

		final String slow = url("/slow.mp3");
		assertTrue(controller.download(slow));
		// Waiting for DOWNLOADING makes the cancel hit a running transfer rather than a queued
		// one.
		host.runUntil(() -> controller.getItem(slow).state == CacheItemState.DOWNLOADING);
		controller.cancelDownload(slow);
		host.runUntil(() -> controller.getItem(slow).state == CacheItemState.CANCELLED);
		assertFalse(controller.isCached(slow));
		assertFalse(new File(controller.getFilePath(slow)).exists());
	}

	@Test
	public void deleteRemovesCachedFileAndResetsEntry() throws Exception {
		final File file = cache("key", "track.mp3");
		start("DELETE", "FROM_URI", "key");
		host.runUntil(() -> has(broadcasts, BROADCAST + "DELETED"));
		assertFalse(file.exists());
		assertEquals(file.getPath(), last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(controller.isCached("key"));
		// The entry is kept and reset to READY rather than removed.
		assertEquals(CacheItemState.READY, controller.getItem("key").state);

		broadcasts.clear();
		// An unknown key returns false and sends nothing, even after deliver runs.
		assertFalse(controller.deleteCachedFile("unknown"));
		host.deliver();
		assertTrue(broadcasts.isEmpty());
		assertFalse(controller.isDownloaded("unknown"));
	}

	@Test
	public void boundClientSetsItemsAndEachStateChangeIsBroadcast() {
		// Only the two state changes broadcast for key; the progress and complete calls add
		// nothing, as the list below shows.
		controller.setItemProgressState("key", 40, CacheItemState.DOWNLOADING);
		controller.setItemProgress("key", 60);
		controller.setItemState("key", CacheItemState.DOWNLOADED);
		// DOWNLOADED alone does not make an entry cached; setItemComplete does.
		assertFalse(controller.isCached("key"));
		controller.setItemComplete("key", true);

		final CacheItem item = controller.getItem("key");
		assertEquals(60, item.progress);
		assertEquals(CacheItemState.DOWNLOADED, item.state);
		assertTrue(controller.isCached("key"));
		assertTrue(controller.isDownloaded("key"));
		// Local broadcasts reach the receivers only once the main looper runs.
		shadowOf(context.getMainLooper()).idle();
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), statuses("key"));
	}

	@Test
	public void fullMapDeletesOldestEntrysFileAndReportsIt() throws Exception {
		// The map has room for two entries: first and second fill it, and touching third deletes
		// the oldest entry's file, even though third is only READY.
		final AudioCacheMap small = new AudioCacheMap(2, null);
		AudioCacheService.registerCacheMap("small", small);
		controller.setCurrentFile("small");
		final File oldest = cache("first", "first.mp3");
		cache("second", "second.mp3");
		controller.setItemState("third", CacheItemState.READY);
		host.runUntil(() -> has(broadcasts, BROADCAST + "DELETED"));
		assertFalse(oldest.exists());
		assertEquals("first", last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(controller.isDownloaded("first"));
		assertTrue(controller.isCached("second"));
	}

	@Test
	public void savesCacheFileLoadsItBackKeepingEarlierEntriesAndMissingFileIsAnError() throws Exception {
		// Loading a file that does not exist ends in ERROR.
		start("LOAD_CACHE", "FILENAME", "missing");
		host.runUntil(() -> has(broadcasts, BROADCAST + "ERROR"));

		broadcasts.clear();
		cache("early", "early.mp3");
		// Selecting a current file that is not on disk yet also ends in ERROR, and the entry
		// cached earlier survives.
		controller.setCurrentFile("saved");
		host.runUntil(() -> has(broadcasts, BROADCAST + "ERROR"));
		assertTrue(controller.isCached("early"));
		final File file = cache("key", "track.mp3");
		// An empty FILENAME saves to the current file, which the SAVED broadcast names.
		start("SAVE_CACHE", "FILENAME", "");
		host.runUntil(() -> has(broadcasts, BROADCAST + "SAVED"));
		assertEquals("saved", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(context.getFileStreamPath("saved").exists());

		// Clearing the registered map and building a new service forces saved to be read from
		// disk.
		AudioCacheService.registerCacheMap("saved", null);
		startService();
		// held is cached before loading, showing that a load merges into the entries already
		// present instead of replacing them.
		cache("held", "held.mp3");
		controller.setCurrentFile("saved");
		host.runUntil(() -> has(broadcasts, BROADCAST + "LOADED"));
		assertTrue(controller.isCached("key"));
		assertTrue(controller.isCached("held"));
		assertEquals(file.getPath(), controller.getFilePath("key"));
	}

	@Test
	public void preloadMergesAnotherCacheFileAndDeletesIt() throws Exception {
		final AudioCacheMap other = new AudioCacheMap(10, null);
		other.setPath("other", "/music/other.mp3");
		other.setComplete("other", true);
		// Writes a cache file for another name directly, so preloadFile finds it on disk.
		AudioCacheSaver.writeFile(context, "other", other);
		controller.setCurrentFile("current");
		cache("key", "track.mp3");

		service.preloadFile("other");
		// A preload merges that file into the current map, deletes the file and leaves no map
		// registered under its name.
		host.runUntil(() -> has(broadcasts, BROADCAST + "LOADED") && !context.getFileStreamPath("other").exists());
		assertEquals("other", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(controller.isCached("other"));
		assertTrue(controller.isCached("key"));
		assertNull(AudioCacheService.getCacheMap("other"));

		// With the file gone, a second preload starts no service.
		service.preloadFile("other");
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		controller.setCurrentFile("first");
		final String key = url("/one.mp3");
		// The current file changes mid-download; the result must still be recorded in first, where
		// the download began.
		assertTrue(controller.download(key));
		controller.setCurrentFile("second");
		host.runUntil(() -> has(broadcasts, BROADCAST + "DOWNLOADED"));
		assertEquals(key, last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(controller.isDownloaded(key));
		// Read straight from disk, first must hold the key with a file of the full 20000 bytes.
		final AudioCacheMap first = AudioCacheLoader.readFile(context, "first");
		assertTrue(first.isCached(key));
		assertEquals(AUDIO.length, new File(first.getPath(key)).length());
	}
}
