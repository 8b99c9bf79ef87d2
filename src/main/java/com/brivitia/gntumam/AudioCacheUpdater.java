package com.brivitia.gntumam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download (KEY, at PATH) as cached in the audio cache file
 * AUDIO_CACHE_FILENAME, which need not be the current one, and writes that file. Started with
 * startForegroundService, so it goes to the foreground first.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Id 2, so it does not replace the saver's notification, id 1.
		AudioCacheSaver.startForeground(this,2);

		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Only SET_DOWNLOADED is handled; other actions end without a broadcast.
		if (intent == null || !"com.brivitia.gntumam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}

		final String filename = intent.getStringExtra("com.brivitia.gntumam.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.brivitia.gntumam.extra.KEY");
		final String path = intent.getStringExtra("com.brivitia.gntumam.extra.PATH");
		String result = "SAVED";

		try
		{
			// The registered map is preferred so it stays in step with the file. A map read here
			// is not registered. A missing file ends in ERROR.
			AudioCacheMap cache = AudioCacheService.getCache(filename);

			if (cache == null)
			{
				cache = AudioCacheMap.read(this,filename);
			}

			// Only the name is stored; getItemPath rebuilds the path under getDirectory.
			cache.setItemFilename(key,new File(path).getName());
			cache.setCached(key,true);
			// setItemState also notifies the map's status listener, if one is set.
			cache.setItemState(key,CacheItem.CacheState.DOWNLOADED);

			cache.write(this,filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			result = "ERROR";
		}

		// the start intent's extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
		Intent bIntent = new Intent("com.brivitia.gntumam.AudioCacheUpdater.broadcast." + result);

		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
	}
}
