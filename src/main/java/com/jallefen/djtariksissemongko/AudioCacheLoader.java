/*
 * Loads a saved cache map in the background. onHandleIntent takes the file name from the FILENAME
 * extra, and readFile parses that app-private file into a fresh AudioCacheMap sized by
 * AudioCacheService.getDefaultCacheSize. The map is registered with AudioCacheService before a
 * local broadcast reports the outcome. AudioCacheUpdater also calls readFile directly. The
 * MERGE_AND_DELETE flag is never acted on here; it is only copied from the request into the reply
 * for the receiver.
 */
package com.jallefen.djtariksissemongko;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new cache map, registers it under that name and broadcasts
 * LOADED; a missing file gives FILE_NOT_FOUND, an unreadable one ERROR.
 */
public class AudioCacheLoader extends IntentService {
	private static final String FILENAME_EXTRA = "com.example.audioplayer.extra.FILENAME";
	private static final String MERGE_AND_DELETE_EXTRA = "com.example.audioplayer.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Throws FileNotFoundException when the app has no file of that name.
	 */
	static AudioCacheMap readFile(Context context, String name) throws IOException {
		// With no delete listener, a file holding more lines than the default size evicts its
		// oldest entries while being read, and their files are deleted with no one told.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = context.openFileInput(name)) {
			map.read(in);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String name = intent.getStringExtra(FILENAME_EXTRA);
		String result;
		try {
			// The map is registered only when reading succeeded; on either exception the earlier
			// registration under name is left as it was.
			AudioCacheService.registerCacheMap(name, readFile(this, name));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The outcome is the last part of the action, for example broadcast.LOADED, so receivers
		// pick results by action.
		final Intent reply = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(FILENAME_EXTRA, name);
		reply.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
