package com.brivitia.gntumam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread, then hands the result to its callback on the UI thread.
 */
final class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	interface DeleteCallback
	{
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		// Only the first path is used. The result is false when the file is missing or could not
		// be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		// Runs on the UI thread; the callback must not be null.
		callback.onResult(success);
	}
}
