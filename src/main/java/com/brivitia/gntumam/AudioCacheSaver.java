package com.brivitia.gntumam;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to the app's private file FILENAME.
 * Started with startForegroundService, so it goes to the foreground first.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service started with startForegroundService into the foreground, on the
	 * "audio_cache" channel.
	 */
	static void startForeground(final Service service, final int id)
	{
		// A service started with startForegroundService has to call startForeground soon after or
		// the system stops the app. The ids keep the saver (1) and updater (2) notifications
		// apart.
		service.startForeground(id,new NotificationCompat.Builder(service,"audio_cache")
				.setContentTitle(service.getString(R.string.app_name))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread for every start, before the intent is queued for onHandleIntent.
		startForeground(this,1);

		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");
		// Only a map registered under this name is written. With none, the file is untouched and
		// ERROR is broadcast.
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";

		if (cache != null)
		{
			try
			{
				cache.write(this,filename);

				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// SAVED or ERROR, with FILENAME so listeners can tell files apart.
		Intent bIntent = new Intent("com.brivitia.gntumam.AudioCacheSaver.broadcast." + result);

		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.brivitia.gntumam.extra.FILENAME",filename);

		LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
	}
}
