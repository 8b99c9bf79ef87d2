/*
 * Keeps a map of downloaded audio entries keyed by source URI, and drives separate helper services
 * that download files, save and load the map's stored form, and update stored maps that are not
 * active. Work arrives as start intents through onStartCommand or as direct calls from bound
 * clients. Every result comes back as a local broadcast, is handled by one of four inner
 * receivers, and is passed on as a broadcast of its own. startDownload records each URI in
 * pendingDownloads and raises a foreground notification, and the receivers lower activeDownloads
 * as results return; the last one saves the map if it changed and leaves the foreground.
 * startSaver and loadCache record the file in progress, so a repeat request for the same file is
 * dropped until its reply clears the record. A static map holds cache objects by filename, and
 * comparing the change time with the save start time decides whether a save is needed.
 */
package com.brivitia.gntumam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a started and a bound service. broadcastManager is only set in onCreate, so no
 * broadcast helper or receiver may run before the service is created.
 */
public class AudioCacheService extends Service implements CacheCallbacks
{
	/**
	 * Shared by every instance and created lazily by putCache, so it is null until the first put.
	 * It is a ConcurrentHashMap, which rejects null values; putCache therefore removes the entry
	 * instead of storing a null map.
	 */
	private static Map<String,AudioCacheMap> caches;

	/**
	 * Raised once per started download in showForeground and lowered by the DOWNLOADED, CANCELLED
	 * and ERROR paths. It is clamped at zero, and reaching zero saves the map and drops the
	 * foreground notification.
	 */
	private int activeDownloads;
	/**
	 * lastChangeTime is stamped by every status change and by each applied load. saveStartTime is
	 * stamped when a saver starts, and lastSaveTime takes that value only when the matching SAVED
	 * reply arrives.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * loadingFilename and savingFilename hold the file whose load or save is running, with ""
	 * meaning idle, and they guard against duplicate requests. queuedFilename is loaded, then
	 * cleared, once the running save replies.
	 */
	private String loadingFilename, savingFilename,queuedFilename;
	/**
	 * URIs with a download in flight. The set goes back to null rather than staying empty once its
	 * last URI is removed, and every check allows for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * The four receivers are registered in onCreate and unregistered and nulled in onDestroy. The
	 * null checks stop a second registration.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the stored file behind the active map, with "" meaning none. It is the default for
	 * SAVE_CACHE and LOAD_CACHE and tags each download, so results can be matched to the active
	 * map.
	 */
	String currentFilename = "";
	/**
	 * The active map. switchCache or a merged load replaces it, and it is null after onDestroy.
	 */
	AudioCacheMap cache;
	LocalBroadcastManager broadcastManager;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Builds a working map before onCreate runs, so the delegate methods have something to act on
	 * even before the service is created.
	 */
	public AudioCacheService()
	{
		super();

		queuedFilename = "";

		// mapListener has no initializer, so it must be assigned here, before it is passed to the
		// map below. Its getString call only runs later, from a delete result, by which time the
		// service has a context.
		mapListener = new AudioCacheMap.MapDeleteListener()
		{
			public void onDeleteResult(final String key, final String path, final boolean success)
			{
				// report the result of deleting an entry's file
				if (success)
				{
					broadcastDeleted(key,path);
				}
				else
				{
					broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
				}
			}
		};

		// The map is given the default size and the delete listener, but no statusListener yet;
		// onCreate attaches that.
		cache = new AudioCacheMap(getDefaultCacheSize(),mapListener);
	}

	/**
	 * Optional extra target for status changes. When it is null, only the STATUS_CHANGE broadcast
	 * is sent.
	 */
	private CacheCallbacks.StatusListener listener;

	/**
	 * Sends DOWNLOADED with the source URI and the local path. The downloader and updater
	 * receivers both send it, so a listener sees one event whichever map owned the download.
	 */
	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		Intent bIntent = new Intent();

		bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.DOWNLOADED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bIntent.putExtra("com.brivitia.gntumam.extra.FROM_URI",fromUri);
		bIntent.putExtra("com.brivitia.gntumam.extra.TO_PATH",toPath);

		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * Same extras as DOWNLOADED. It is sent by the map's delete listener and by deleteCache when a
	 * file removal succeeds.
	 */
	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent bIntent = new Intent();

		bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.DELETED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bIntent.putExtra("com.brivitia.gntumam.extra.FROM_URI",fromUri);
		bIntent.putExtra("com.brivitia.gntumam.extra.TO_PATH",toPath);

		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * Sent by startDownload when the entry is marked cached and its file still exists, in place of
	 * starting a download.
	 */
	private void broadcastAlreadyInCache(final String fromUri, final String toPath)
	{
		Intent bIntent = new Intent();

		bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.ALREADY_IN_CACHE");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bIntent.putExtra("com.brivitia.gntumam.extra.FROM_URI",fromUri);
		bIntent.putExtra("com.brivitia.gntumam.extra.TO_PATH",toPath);

		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * Carries only FILENAME. The saver and loader receivers use it for a cancelled save or load of
	 * a stored map.
	 */
	final void broadcastCancelled(final String filename)
	{
		Intent bIntent = new Intent();

		bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.CANCELLED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bIntent.putExtra("com.brivitia.gntumam.extra.FILENAME",filename);

		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * ERROR carries the text together with the entry key in FILE, so a listener can tell which
	 * entry failed.
	 */
	final void broadcastErrorMessage(final String key, final String errorMessage)
	{
		Intent bIntent = new Intent();

		bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.brivitia.gntumam.extra.ERROR_MESSAGE",errorMessage);
		bIntent.putExtra("com.brivitia.gntumam.extra.FILE",key);

		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * Uses the same ERROR action, but with an empty FILE and no message extra. It covers failures
	 * not tied to one entry, and downloader errors that arrive without a text.
	 */
	final void broadcastError()
	{
		Intent bIntent = new Intent();

		bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.brivitia.gntumam.extra.FILE","");

		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * Sent once a loaded map has been applied, either switched in or merged.
	 */
	final void broadcastLoaded(final String filename)
	{
		Intent bIntent = new Intent();

		bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.LOADED");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bIntent.putExtra("com.brivitia.gntumam.extra.FILENAME",filename);

		broadcastManager.sendBroadcast(bIntent);
	}

	/**
	 * Given to every map built here and reattached to each map taken from caches, so delete
	 * results always reach this service.
	 */
	private AudioCacheMap.MapDeleteListener mapListener;

	/**
	 * Attached to every map that becomes active. Each change stamps lastChangeTime, which makes
	 * isChangedSinceSave true until a save that started later replies SAVED.
	 */
	private CacheCallbacks.StatusListener statusListener = new CacheCallbacks.StatusListener()
	{
		public void onStatusChanged(final String key, final CacheItem.CacheState status)
		{
			// Example: a save started at 1000 replies SAVED, so lastSaveTime is 1000. A status
			// change at 1200 then gives 1200 > 1000, so the next ONLY_IF_CHANGED save runs.
			lastChangeTime = System.currentTimeMillis();

			Intent bIntent = new Intent();

			bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.STATUS_CHANGE");
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The state is sent as its enum name, which a receiver can turn back into the constant
			// with CacheState.valueOf.
			bIntent.putExtra("com.brivitia.gntumam.extra.STATUS",status.name());
			bIntent.putExtra("com.brivitia.gntumam.extra.FILE",key);

			broadcastManager.sendBroadcast(bIntent);

			if (listener != null)
			{
				listener.onStatusChanged(key,status);
			}
		}
	};

	/**
	 * Records "notfound_" plus the filename as true in the private "AudioCacheService"
	 * preferences; a null or empty name is ignored. apply writes in the background, but the value
	 * can be read back at once.
	 */
	private static void markNotFound(final Context context, final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename,true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for an empty name or a name never marked. The name must not be null, because
	 * length is called on it without a check.
	 */
	static boolean wasNotFound(final Context context, final String filename)
	{
		boolean result = false;

		if (filename.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);

			if (prefs != null)
			{
				result = prefs.getBoolean("notfound_" + filename,false);
			}
		}

		return result;
	}

	/**
	 * The set is created on first use. ArraySet ignores duplicates, so the DOWNLOADING handler can
	 * add the same URI again without harm.
	 */
	private void addPendingDownload(final String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fromUri);
	}

	/**
	 * Null-safe membership test: false when no download is pending or the URI is null.
	 */
	final boolean isPendingDownload(final String fromUri)
	{
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	static int getDefaultCacheSize() { return 1024; }

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast and receiver registration below depends on this, so it must be set
		// first.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// If we're on API 26 or later, we need to register a NotificationChannel with the
		// notification manager for our notifications to show.

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The id "audio_cache" must match the channel id in getNotificationBuilder, or
			// notifications on API 26+ are not shown.
			NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// VISIBILITY_SECRET keeps the download notification off the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			// Configure channel
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			// Register the channel
			notificationManager.createNotificationChannel(channel);
		}

		// recreate the cache if it isn't around
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(),mapListener);
		}

		// Attached here, because the map built in the constructor was given only the delete
		// listener.
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			// One receiver takes all five downloader actions; the category must match the
			// CATEGORY_DEFAULT that senders add.
			IntentFilter receiverFilter = new IntentFilter("com.brivitia.gntumam.FileDownloader.broadcast.DOWNLOADED");

			receiverFilter.addAction("com.brivitia.gntumam.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.brivitia.gntumam.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.brivitia.gntumam.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.brivitia.gntumam.FileDownloader.broadcast.ERROR");

			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver,receiverFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.brivitia.gntumam.AudioCacheSaver.broadcast.SAVED");

			receiverFilter.addAction("com.brivitia.gntumam.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.brivitia.gntumam.AudioCacheSaver.broadcast.ERROR");

			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver,receiverFilter);

				// The in-progress names start at "", the idle marker that the duplicate guards
				// compare against.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.brivitia.gntumam.AudioCacheLoader.broadcast.LOADED");

			receiverFilter.addAction("com.brivitia.gntumam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			receiverFilter.addAction("com.brivitia.gntumam.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.brivitia.gntumam.AudioCacheLoader.broadcast.ERROR");

			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver,receiverFilter);

				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.brivitia.gntumam.AudioCacheUpdater.broadcast.SAVED");

			receiverFilter.addAction("com.brivitia.gntumam.AudioCacheUpdater.broadcast.CANCELLED");
			receiverFilter.addAction("com.brivitia.gntumam.AudioCacheUpdater.broadcast.ERROR");

			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver,receiverFilter);
			}
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// The intent and its action are dereferenced directly, so every start request must carry
		// an action.
		String action = intent.getAction();

		// START only brings the service up, and onCreate runs on the first start.
		if (action.equals("com.brivitia.gntumam.AudioCache.action.START"))
		{
			// nothing
		}
		else if (action.equals("com.brivitia.gntumam.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty name falls back to currentFilename. If both are empty, startSaver
			// ignores the request.
			String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}

			// With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
			// start of the last save that replied SAVED.
			if (!intent.getBooleanExtra("com.brivitia.gntumam.extra.ONLY_IF_CHANGED",false) || isChangedSinceSave())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.brivitia.gntumam.AudioCache.action.LOAD_CACHE"))
		{
			// Same fallback as SAVE_CACHE. loadCache ignores the request when both names are
			// empty.
			String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}

			loadCache(filename);
		}
		else if (action.equals("com.brivitia.gntumam.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.brivitia.gntumam.AudioCache.action.DOWNLOAD"))
		{
			// OVERWRITE becomes startDownload's forced flag, which skips the check for an
			// already-cached file.
			final boolean autoplay = intent.getBooleanExtra("com.brivitia.gntumam.extra.AUTOPLAY",false);

			startDownload(intent.getStringExtra("com.brivitia.gntumam.extra.FROM_URI"),
					intent.getBooleanExtra("com.brivitia.gntumam.extra.OVERWRITE",false),
					autoplay,
					intent.getParcelableExtra("com.brivitia.gntumam.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.brivitia.gntumam.AudioCache.action.DELETE"))
		{
			// The entry to delete is named by its source URI, the same key the downloads use.
			deleteCache(intent.getStringExtra("com.brivitia.gntumam.extra.FROM_URI"));
		}

		// don't restart the service if it is killed off
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The receivers are removed first so no late result touches state being torn down.
		// savingFilename is reset before saveIfChanged, so the duplicate guard cannot block the
		// final save. That save runs while cache is still set, because startSaver needs a non-null
		// map.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			// The map may stay reachable through the static caches, so its listeners are cleared
			// to stop it calling into a destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind returns a new LocalBinder around this service.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// return true if you would like onRebind() to be called when clients reconnect
		// return false if you would like any new clients to use onBind()
		return true;
	}

	/**
	 * An empty or null name does nothing, and a null map removes the name. Example: putCache("a",
	 * m) then putCache("a", null) leaves no entry for "a".
	 */
	public static void putCache(final String filename, final AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<>();
			}

			if (caches != null)
			{
				if (cache != null)
				{
					caches.put(filename,cache);
				}
				else
				{
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any put, or when the name was never stored.
	 */
	public static AudioCacheMap getCache(final String filename)
	{
		return (filename == null || filename.length() == 0 || caches == null ? null : caches.get(filename));
	}

	/**
	 * Changes are tracked by wall-clock time. A change stamped after the start of the last save
	 * that replied SAVED counts as unsaved.
	 */
	private boolean isChangedSinceSave()
	{
		// Both times start at 0, so a new service reports no change until a status change or a
		// load stamps lastChangeTime.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Saves under currentFilename; when that is empty, startSaver does nothing.
	 */
	private void saveIfChanged()
	{
		if (isChangedSinceSave())
		{
			startSaver(currentFilename,cache);
		}
	}

	/**
	 * Skipped for an empty name, a null map, or a name already being saved. Saving a different
	 * name replaces savingFilename, so the saver receiver then ignores replies from the earlier
	 * save.
	 */
	private void startSaver(final String filename, final AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
		{
			Intent saver = new Intent(this,AudioCacheSaver.class);

			// The map is stored under its name before the saver starts, so it can be looked up by
			// that name through getCache.
			putCache(filename,cache);

			saver.putExtra("com.brivitia.gntumam.extra.FILENAME",filename);

			savingFilename = filename;

			// Stamped before the saver starts, so any change made while it writes is newer and
			// still counts as unsaved.
			saveStartTime = System.currentTimeMillis();

			// Started as a foreground service through ContextCompat, which uses
			// startForegroundService on API 26+.
			ContextCompat.startForegroundService(this,saver);
		}
	}

	final void saveCache(final String filename)
	{
		startSaver(filename,cache);
	}

	/**
	 * loadingFilename is set before the loader starts, so a second request for the same file
	 * arriving meanwhile is dropped.
	 */
	final void loadCache(final String filename)
	{
		// if we're already loading this file, no reason to do it again
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent loader = new Intent(this,AudioCacheLoader.class);

			loader.putExtra("com.brivitia.gntumam.extra.FILENAME",filename);

			loadingFilename = filename;

			startService(loader);

			// A queued load of this same file is now redundant, so the queue is cleared.
			if (filename.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}

	/**
	 * When nothing is stored under the name, a fresh empty map becomes active, is stored, and a
	 * load is started for it. When a map is stored, it gets this service's listeners, may absorb
	 * the current entries, and becomes active. currentFilename is set last in both cases.
	 */
	final void switchCache(final String filename, final boolean merge)
	{
		// if cache for filename exists then keep it and either merge the existing and pre-existing cache, or just let pre-existing replace
		AudioCacheMap newcache = getCache(filename);

		if (newcache == null)
		{
			cache = new AudioCacheMap(getDefaultCacheSize(),mapListener);
			cache.statusListener = statusListener;

			putCache(filename,cache);

			loadCache(filename);
		}
		else
		{
			newcache.deleteListener = mapListener;
			newcache.statusListener = statusListener;

			// The identity check stops a map from being merged into itself.
			if (merge && cache != null && newcache != cache)
			{
				// merge old cache into new
				newcache.merge(cache);
			}

			cache = newcache;
		}

		currentFilename = filename;
	}

	/**
	 * Plain download with no overwrite and no autoplay; returns as startDownload does.
	 */
	public final boolean download(final String key)
	{
		return startDownload(key,false,false,null);
	}

	/**
	 * Returns true if the key is already pending, already cached with its file present, or a new
	 * download started. Returns false when there is no map, the key is empty, or there is no
	 * network. The pending check comes first, so repeat requests never start a second download.
	 */
	public final boolean startDownload(final String key, final boolean forced, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		boolean result = false;

		if (isPendingDownload(key))
		{
			result = true;
		}
		else
		{
			if (cache != null && (key != null) && (key.length() > 0))
			{
				// The cached flag alone is not trusted. If the file has gone, the code falls
				// through and downloads again.
				if (!forced && cache.isCached(key))
				{
					String path = cache.getItemPath(key);
					File file = new File(path);

					if (file.exists())
					{
						cache.setItemState(key,CacheItem.CacheState.READY);

						broadcastAlreadyInCache(key,path);

						result = true;
					}
				}

				if (!result)
				{
					// With no network, nothing changes and the method returns false.
					if (NetworkUtils.isConnected())
					{
						// not currently downloaded
						cache.setItemState(key,CacheItem.CacheState.QUEUED);

						File directory = new File(cache.getDirectory());

						if (!directory.exists())
						{
							directory.mkdirs();
						}

						// The filename is stored before getItemPath is called, so TO_PATH below
						// reflects the new name.
						String filename = cache.createFilename(key);

						cache.setItemFilename(key,filename);

						// perform the download
						Intent downloader = new Intent(this,FileDownloader.class);

						downloader.putExtra("com.brivitia.gntumam.extra.FROM_URI",key);
						downloader.putExtra("com.brivitia.gntumam.extra.TO_PATH",cache.getItemPath(key));
						downloader.putExtra("com.brivitia.gntumam.extra.ACCEPT_HEADER","audio/*");
						downloader.putExtra("com.brivitia.gntumam.extra.AUTOPLAY",autoplay);
						// Tags the download with the active stored file, so the receiver can tell
						// whether the result belongs to the current map.
						downloader.putExtra("com.brivitia.gntumam.extra.AUDIO_CACHE_FILENAME",currentFilename);

						// time the download was requested
						downloader.putExtra("com.brivitia.gntumam.extra.TIMESTAMP",System.currentTimeMillis());

						if (autoplayIntent != null)
						{
							// if present, will be launched
							downloader.putExtra("com.brivitia.gntumam.extra.AUTOPLAY_INTENT",autoplayIntent);
						}

						downloader.putExtra("com.brivitia.gntumam.extra.OVERWRITE",false);
						// text/html is listed as an unacceptable response type for this download.
						final ArrayList<String> unacceptable = new ArrayList<>();

						unacceptable.add("text/html");

						downloader.putStringArrayListExtra("com.brivitia.gntumam.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);

						// go to the foreground so the service keeps running while downloads are active
						showForeground(getNotificationBuilder().setContentText("").build());

						startService(downloader);

						// The URI is recorded only after the downloader starts, and from then on
						// repeat requests return early.
						addPendingDownload(key);

						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Deleting requires a map, a non-empty key and a network connection. Returns true as soon as
	 * the item is cached, before the file deletion finishes. Deletion failures are reported only
	 * by broadcast.
	 */
	public final boolean deleteCache(final String key)
	{
		// When the file no longer exists, the flags are cleared at once. When it exists, they are
		// cleared later, in the delete callback.
		boolean result = false;

		if (cache != null && key != null && key.length() > 0 && NetworkUtils.isConnected())
		{
			if (cache.isCached(key))
			{
				result = true;

				final String path = cache.getItemPath(key);

				// don't block processing while deleting files
				if (path != null && path.length() > 0)
				{
					File file = new File(path);

					if (file.exists())
					{
						// delete off UI thread to be sure
						(new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							public void onResult(final boolean success)
							{
								// A successful delete clears the cached flag and returns the entry
								// to READY, so a later startDownload downloads it again.
								if (success)
								{
									// and mark as in it's default state
									cache.setCached(key,false);
									cache.setItemState(key,CacheItem.CacheState.READY);

									broadcastDeleted(key,path);
								}
								else
								{
									broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
								}
							}
						})).execute(path);
					}
					else
					{
						// mark as being in it's default state
						cache.setCached(key,false);
						cache.setItemState(key,CacheItem.CacheState.READY);
					}
				}
			}
		}

		return result;
	}

	/**
	 * The getters below return "", false or CacheItem.empty() when no map is active, and the
	 * setters do nothing in that case.
	 */
	public final String getCacheDirectory()
	{
		return (cache == null ? "" : cache.getDirectory());
	}

	public final String getItemPath(final String key)
	{
		return (cache == null ? "" : cache.getItemPath(key));
	}

	public final String getItemName(final String key)
	{
		return (cache == null ? "" : cache.getItemName(key));
	}

	public final CacheItem getItem(final String key)
	{
		return (cache == null ? CacheItem.empty() : cache.getItem(key));
	}

	public final boolean hasItem(final String key)
	{
		return (cache == null ? false : cache.hasItem(key));
	}

	public final boolean isCached(final String key)
	{
		return (cache == null ? false : cache.isCached(key));
	}

	public final void setItemSize(final String key, final int size)
	{
		if (cache != null)
		{
			cache.setItemSize(key,size);
		}
	}

	/**
	 * This flag is the same cached flag that startDownload and deleteCache check.
	 */
	public final void setItemFlag(final String key, final boolean value)
	{
		if (cache != null)
		{
			cache.setCached(key,value);
		}
	}

	public final void setItemState(final String key, final CacheItem.CacheState state)
	{
		if (cache != null)
		{
			cache.setItemState(key,state);
		}
	}

	public final void setItemStateAndSize(final String key, final int size, final CacheItem.CacheState state)
	{
		if (cache != null)
		{
			cache.setItemStateAndSize(key,size,state);
		}
	}

	private void showForeground(Notification notification)
	{
		// Raised for each download started. The DOWNLOADED, CANCELLED and ERROR paths lower it
		// again.
		activeDownloads++;

		// A single notification id is reused, so each call replaces the one notification, and the
		// progress handler updates it by the same id.
		startForeground(R.id.audio_download_notification,notification);
	}

	/**
	 * Built once and reused. Text and progress set on it persist until they are set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Handles downloader results. A result is applied to the active map when it is tagged with
	 * currentFilename or when that map already holds the key. A result tagged with another stored
	 * file is also passed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			final String filename = intent.getStringExtra("com.brivitia.gntumam.extra.AUDIO_CACHE_FILENAME");
			// A null tag counts as not current, so only the hasItem test can admit the result.
			final boolean isCurrentFilename = (filename != null && filename.equals(currentFilename));

			if ("com.brivitia.gntumam.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.brivitia.gntumam.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFilename || cache.hasItem(fromUri))
					{
						final String toPath = intent.getStringExtra("com.brivitia.gntumam.extra.TO_PATH");

						cache.setItemState(fromUri,CacheItem.CacheState.DOWNLOADING);

						// The URI is added again in case this download was not started through
						// startDownload.
						addPendingDownload(fromUri);

						Intent bIntent = new Intent();

						bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.DOWNLOADING");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);

						bIntent.putExtra("com.brivitia.gntumam.extra.FROM_URI",fromUri);
						bIntent.putExtra("com.brivitia.gntumam.extra.TO_PATH",toPath);

						broadcastManager.sendBroadcast(bIntent);
					}
				}
			}

			if ("com.brivitia.gntumam.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.brivitia.gntumam.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFilename || cache.hasItem(fromUri))
					{
						final String toPath = intent.getStringExtra("com.brivitia.gntumam.extra.TO_PATH");

						// The cached flag and state are set before DOWNLOADED is broadcast, so
						// listeners see the entry as ready.
						cache.setCached(fromUri,true);
						cache.setItemState(fromUri,CacheItem.CacheState.DOWNLOADED);

						// The caller's PendingIntent fires only when AUTOPLAY was requested. A
						// cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra("com.brivitia.gntumam.extra.AUTOPLAY",false))
						{
							// autoplays, send the intent
							PendingIntent pi = intent.getParcelableExtra("com.brivitia.gntumam.extra.AUTOPLAY_INTENT");

							if (pi != null)
							{
								try
								{
									pi.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// ignore
								}
							}
						}

						// if we've completed the download, then reduce the active download count
						boolean isPending = isCurrentFilename || isPendingDownload(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri,toPath);

						if (isPending)
						{
							activeDownloads--;

							// When the last active download ends, the changed map is saved, then
							// the foreground state ends and its notification is removed.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// not the current audio cache: have that cache file updated instead
					if (!isCurrentFilename)
					{
						final String toPath = intent.getStringExtra("com.brivitia.gntumam.extra.TO_PATH");

						// Needs a non-empty file, key and path. The original extras are copied,
						// then the name, key and path extras are set over them. A result both
						// tagged for another file and held by the active map runs this block as
						// well as the one above.
						if (filename != null && !filename.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty())
						{
							Intent updater = new Intent("com.brivitia.gntumam.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,getApplicationContext(),AudioCacheUpdater.class);

							if (intent != null)
							{
								updater.putExtras(intent.getExtras());
							}

							updater.putExtra("com.brivitia.gntumam.extra.AUDIO_CACHE_FILENAME",filename);
							updater.putExtra("com.brivitia.gntumam.extra.KEY",fromUri);
							updater.putExtra("com.brivitia.gntumam.extra.PATH",toPath);

							ContextCompat.startForegroundService(AudioCacheService.this,updater);
						}
					}
				}
			}
			else if ("com.brivitia.gntumam.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.brivitia.gntumam.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFilename || cache.hasItem(fromUri))
					{
						// Example: TO_PATH "/dir/song.mp3" shows "song.mp3". The backslash search
						// is only tried when the path has no '/'.
						long progress = intent.getLongExtra("com.brivitia.gntumam.extra.PROGRESS_BYTES",0);
						long total = intent.getLongExtra("com.brivitia.gntumam.extra.TOTAL_BYTES",0);
						String toPath = intent.getStringExtra("com.brivitia.gntumam.extra.TO_PATH");

						String fname = "";

						if (toPath != null)
						{
							fname = toPath;

							// strip the directory part
							int p = fname.lastIndexOf('/');

							if (p < 0)
							{
								p = fname.lastIndexOf('\\');
							}

							if (p >= 0)
							{
								fname = fname.substring(p + 1);
							}
						}

						// show the download progress
						Notification notification = getNotificationBuilder()
								.setContentText(fname)
								.setProgress((int)total, (int)progress, false)
								.build();

						// Posting with the foreground id updates the same notification in place.
						notificationManager.notify(R.id.audio_download_notification,notification);
					}
				}
			}
			else if ("com.brivitia.gntumam.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.brivitia.gntumam.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFilename || cache.hasItem(fromUri))
					{
						cache.setItemState(fromUri,CacheItem.CacheState.CANCELLED);

						// Same pending and count cleanup as a completed download, but without a
						// DOWNLOADED broadcast.
						if (isCurrentFilename || isPendingDownload(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);

								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.brivitia.gntumam.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.brivitia.gntumam.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFilename || cache.hasItem(fromUri))
					{
						cache.setItemState(fromUri,CacheItem.CacheState.ERROR);

						final String errorMessage = intent.getStringExtra("com.brivitia.gntumam.extra.ERROR_MESSAGE");

						// A downloader error with a text is reported with its key; one without a
						// text falls back to the generic ERROR.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							broadcastErrorMessage(fromUri,errorMessage);
						}
						else
						{
							broadcastError();
						}

						if (isCurrentFilename || isPendingDownload(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);

								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only a reply for the file in savingFilename is acted on, and replies from replaced saves are
	 * ignored. Each handled outcome frees the saver and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.brivitia.gntumam.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					// The save time is the one at which the save started, so a change made while the
					// saver was writing still counts as unsaved.
					lastSaveTime = saveStartTime;

					Intent bIntent = new Intent();

					bIntent.setAction("com.brivitia.gntumam.AudioCache.broadcast.SAVED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);

					bIntent.putExtra("com.brivitia.gntumam.extra.FILENAME",filename);

					broadcastManager.sendBroadcast(bIntent);

					savingFilename = "";

					// pull the queued filename to load
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						// loadCache also clears the queue when it names the same file; it is
						// cleared again here in any case.
						loadCache(queuedFilename);

						queuedFilename = "";
					}
				}
			}
			else if ("com.brivitia.gntumam.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					// lastSaveTime is not moved on a cancel, so the changes still count as
					// unsaved.
					broadcastCancelled(filename);

					savingFilename = "";

					// pull the queued filename to load
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);

						queuedFilename = "";
					}
				}
			}
			else if ("com.brivitia.gntumam.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					// On a failed save lastSaveTime stays as it was, so the next saveIfChanged
					// tries again.
					broadcastError();

					savingFilename = "";

					// pull the queued filename to load
					if (queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);

						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. A plain LOADED is applied only for the current file. A
	 * MERGE_AND_DELETE load moves the current entries into the loaded map, keeps it under
	 * currentFilename, and then removes the other file.
	 */
	public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.brivitia.gntumam.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.brivitia.gntumam.extra.MERGE_AND_DELETE",false))
					{
						// merge this audio cache into the current one
						boolean delete = false;

						// Never for the current file, so a file is never merged into itself and
						// then deleted.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap newcache = getCache(filename);

							if (newcache != null)
							{
								if (newcache != null)
								{
									newcache.deleteListener = mapListener;
									newcache.statusListener = statusListener;

									if (newcache != cache && cache != null)
									{
										// merge old cache into new
										newcache.merge(cache);
									}

									// The loaded map becomes active and is stored under the
									// current name, so saves write it there.
									cache = newcache;

									putCache(currentFilename,cache);
								}

								// delete this cache file and disassociate cache file from it
								File f = getFileStreamPath(filename);
								final String path = f.getAbsolutePath();

								if (f.exists())
								{
									// delete off UI thread to be sure
									(new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										public void onResult(final boolean success)
										{
										}
									})).execute(path);
								}

								// Marked so that wasNotFound reports true for this file
								// afterwards.
								markNotFound(AudioCacheService.this,filename);

								if (filename != null && filename.length() > 0 && caches != null)
								{
									caches.remove(filename);
								}

								delete = true;
							}
						}

						if (delete)
						{
							// Stamping a change makes the merged map save on the next
							// saveIfChanged.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						// switchCache takes the map now stored under this name and, with merge
						// true, copies the current map's entries into it.
						switchCache(filename,true);

						// no need to load it again later
						if (filename.equals(queuedFilename))
						{
							queuedFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						loadingFilename = "";
					}
				}
			}
			else if ("com.brivitia.gntumam.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");

				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);

					loadingFilename = "";
				}
			}
			else if ("com.brivitia.gntumam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");

				// Merge loads that find no file are only recorded; no error is broadcast.
				if (intent.getBooleanExtra("com.brivitia.gntumam.extra.MERGE_AND_DELETE",false))
				{
					// ignore and just mark which one's file not found
					markNotFound(AudioCacheService.this,filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();

					loadingFilename = "";
				}
			}
			else if ("com.brivitia.gntumam.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.brivitia.gntumam.extra.FILENAME");

				// Errors from merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.brivitia.gntumam.extra.MERGE_AND_DELETE",false))
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads that belonged to a stored file other than
	 * the active one. SAVED fires autoplay and DOWNLOADED. For a key still pending, each outcome
	 * also closes the download count.
	 */
	public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.brivitia.gntumam.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.brivitia.gntumam.extra.KEY");

				if (key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.brivitia.gntumam.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.brivitia.gntumam.extra.AUTOPLAY",false);

					if (autoplay)
					{
						// autoplays, send the intent
						PendingIntent pi = intent.getParcelableExtra("com.brivitia.gntumam.extra.AUTOPLAY_INTENT");

						if (pi != null)
						{
							try
							{
								pi.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// ignore
							}
						}
					}

					// DOWNLOADED is broadcast in both branches; only a pending key also lowers the
					// count and may end the foreground.
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key,path);

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key,path);
					}
				}
			}
			else if ("com.brivitia.gntumam.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.brivitia.gntumam.extra.KEY");

				if (key != null && key.length() > 0)
				{
					// Cancels and errors change only the pending set and the count; no broadcast
					// is sent.
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
			else if ("com.brivitia.gntumam.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.brivitia.gntumam.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
