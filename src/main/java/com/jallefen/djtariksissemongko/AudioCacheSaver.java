/*
 * Saves a registered cache map in the background as a foreground service. onCreate posts the
 * notification. onHandleIntent looks up the map by the FILENAME extra in AudioCacheService, writes
 * it through writeFile to an app-private file and broadcasts SAVED or ERROR. AudioCacheUpdater
 * shares writeFile and showNotification.
 */
package com.jallefen.djtariksissemongko;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, then broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String FILENAME_EXTRA = "com.example.audioplayer.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService calls this once it runs.
	 */
	static void showNotification(Service service) {
		// Every service calling this uses id 2 on channel audio_cache, so they share one
		// notification.
		service.startForeground(2, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	static void writeFile(Context context, String name, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces an existing file, so afterwards it holds only the current entries.
		try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			map.write(out);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String name = intent.getStringExtra(FILENAME_EXTRA);
		final AudioCacheMap map = AudioCacheService.getCacheMap(name);
		// ERROR is the default, so an unregistered name and a failed write give the same
		// broadcast.
		String result = "ERROR";
		if (map != null) {
			try {
				writeFile(this, name, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent reply = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(FILENAME_EXTRA, name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
