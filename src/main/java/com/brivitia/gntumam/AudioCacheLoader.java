/*
 * Background service that loads one named audio cache file into AudioCacheService's registry and
 * reports the outcome as a local broadcast.
 */
package com.brivitia.gntumam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new audio cache map and registers it under that
 * name with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");
		// The result becomes the broadcast suffix: LOADED, FILE_NOT_FOUND when the file is absent,
		// or ERROR for any other read failure.
		String result = "LOADED";

		try
		{
			// The map is registered only when the read succeeds; on failure nothing is put under
			// that name.
			AudioCacheService.putCache(filename,AudioCacheMap.read(this,filename));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();

			result = "ERROR";
		}

		Intent bIntent = new Intent("com.brivitia.gntumam.AudioCacheLoader.broadcast." + result);

		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.brivitia.gntumam.extra.FILENAME",filename);
		// MERGE_AND_DELETE is passed on from the start intent, false when absent.
		bIntent.putExtra("com.brivitia.gntumam.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.brivitia.gntumam.extra.MERGE_AND_DELETE",false));

		LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
	}
}
