/*
 * Runs queued download requests one at a time on the IntentService worker thread, streaming each
 * URL into TO_PATH. Progress goes out as local broadcasts: DOWNLOADING, PROGRESS per chunk, then
 * DOWNLOADED, CANCELLED or ERROR. Cancellation runs through the shared cancelled set:
 * onStartCommand adds FROM_URI on the main thread at once, and the worker takes the mark before
 * starting and after each read. A partly written or failed file is deleted before CANCELLED or
 * ERROR goes out, and DOWNLOADED passes the autoplay extras on.
 */
package com.jallefen.djtariksissemongko;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time into a file and reports each step as a local broadcast. CANCEL is
 * acted on in onStartCommand on the main thread, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.example.audioplayer.FileDownloader.";
	private static final String EXTRA_PREFIX = "com.example.audioplayer.extra.";
	private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

	/**
	 * FROM_URI of each download asked to stop. A download takes its mark when it stops; the CANCEL
	 * request drops it when its own turn comes, after every download queued before it.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		}
		// The CANCEL intent is still queued, so that onHandleIntent later clears any mark no
		// download took.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		if (CANCEL_ACTION.equals(intent.getAction())) {
			// If a download already took the mark, this remove does nothing.
			cancelled.remove(fromUri);
			return;
		}
		final File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// A download cancelled while still queued takes the mark here, and it never opens a
		// connection or touches the file.
		if (cancelled.remove(fromUri)) {
			broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
			return;
		}
		// Without OVERWRITE a file already at the path is kept, and the download fails.
		if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
			broadcastManager.sendBroadcast(reply(intent, "ERROR")
					.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "File exists: " + file));
			return;
		}
		// Sent only after the cancel and existing-file checks both passed.
		broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
		Intent result;
		try {
			if (download(intent, fromUri, file)) {
				broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED")
						.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
						.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT",
								(Parcelable) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT")));
				return;
			}
			result = reply(intent, "CANCELLED");
		} catch (IOException e) {
			result = reply(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		// Reached only on cancel or error, after download's try-with-resources has closed the
		// file.
		file.delete();
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Returns false when the download was cancelled before it ended.
	 */
	private boolean download(Intent request, String fromUri, File file) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			// Any 4xx or 5xx response becomes an IOException, so the request ends as ERROR with
			// this message.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable =
					request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + contentType);
			}
			// The length is -1 when the server sends none, and it is passed on unchanged as
			// TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			final byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					// Checked after each read, so a cancel takes effect within one 8192-byte
					// chunk, once the blocking read returns.
					if (cancelled.remove(fromUri)) {
						return false;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// One broadcast per chunk; with reads of at most 8192 bytes, a 1048576-byte
					// file sends at least 128.
					broadcastManager.sendBroadcast(reply(request, "PROGRESS")
							.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
							.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
				}
			}
			return true;
		} finally {
			// Runs on every outcome, including the early return on cancel and thrown errors.
			connection.disconnect();
		}
	}

	/**
	 * Every broadcast carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
	 */
	private static Intent reply(Intent request, String broadcast) {
		// For DOWNLOADED the action is PREFIX plus broadcast.DOWNLOADED; receivers match on the
		// action and the DEFAULT category.
		final Intent reply = new Intent(PREFIX + "broadcast." + broadcast);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
			reply.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
		}
		return reply;
	}
}
