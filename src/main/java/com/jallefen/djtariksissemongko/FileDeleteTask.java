/*
 * Runs File.delete in an AsyncTask. Only the first path passed to execute is used, and the
 * callback gets false when the file could not be deleted or did not exist.
 */
package com.jallefen.djtariksissemongko;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with off the main thread and hands the outcome to the callback
 * on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
