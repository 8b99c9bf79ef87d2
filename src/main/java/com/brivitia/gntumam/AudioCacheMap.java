/*
 * Holds the audio cache's entries in insertion order, keyed by track URL, and keeps them bounded.
 * A put past capacity evicts the eldest entry, deletes its downloaded file and tells the delete
 * listener. Setters create missing entries, while getters return empty defaults and add nothing.
 * The map is written to and read from a JSON array in an app-private file, and merge folds another
 * map in. Accessors and mutators synchronize on the instance, so threads can share one map.
 */
package com.brivitia.gntumam;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * The audio cache's items by key (a track's URL). Past its capacity the map drops its eldest item
 * and deletes that item's file.
 */
public final class AudioCacheMap
{
	/**
	 * Told of each file deletion made by eviction, with whether File.delete succeeded.
	 */
	public interface MapDeleteListener
	{
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * A capacity of 0 makes every put evict the entry just added, so this map stays empty.
	 */
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0,null);

	/**
	 * Called on every setItemState, while this map's lock is held.
	 */
	CacheCallbacks.StatusListener statusListener;
	MapDeleteListener deleteListener;

	private final LinkedHashMap<String,CacheItem> items;

	AudioCacheMap(final int capacity, final MapDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;

		// The LinkedHashMap keeps insertion order, so eviction drops the key added first, not the
		// least used one.
		items = new LinkedHashMap<String,CacheItem>()
		{
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String,CacheItem> eldest)
			{
				// Example: with capacity 2, putting a third key makes the size 3, so the first key
				// is evicted.
				if (size() <= capacity)
				{
					return false;
				}

				final String path = getPath(eldest.getValue());

				// Entries with no filename or no file on disk are dropped without a callback; the
				// listener hears only of attempted deletions.
				if (path.length() > 0 && new File(path).exists())
				{
					final boolean success = new File(path).delete();

					if (AudioCacheMap.this.deleteListener != null)
					{
						AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(),path,success);
					}
				}

				return true;
			}
		};
	}

	/**
	 * The folder for downloaded files: the app's own folder in external storage.
	 */
	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),"Android/data/com.brivitia.gntumam/files/audio").getAbsolutePath();
	}

	/**
	 * A file name that differs for different keys and keeps the extension of the key's URL.
	 */
	String createFilename(final String key)
	{
		// Example: a key ending in /song.mp3 has "song.mp3" as its last segment and its dot at
		// index 4, giving the key's name-based UUID plus ".mp3". A segment without a dot, or no
		// path, gives the bare UUID. The same key always yields the same name.
		final String name = Uri.parse(key).getLastPathSegment();
		final int dot = (name == null ? -1 : name.lastIndexOf('.'));

		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString() + (dot < 0 ? "" : name.substring(dot));
	}

	private String getPath(final CacheItem item)
	{
		// An empty filename means nothing is downloaded and gives an empty path, which callers
		// test by length.
		return (item == null || item.filename.length() == 0 ? "" : new File(getDirectory(),item.filename).getPath());
	}

	/**
	 * The item of a key, added when the map does not have it yet.
	 */
	private CacheItem obtain(final String key)
	{
		// Called only from synchronized methods; putting a new entry may evict the eldest.
		CacheItem item = items.get(key);

		if (item == null)
		{
			item = CacheItem.empty();
			items.put(key,item);
		}

		return item;
	}

	synchronized CacheItem getItem(final String key)
	{
		final CacheItem item = items.get(key);

		// For a missing key this is a fresh empty item that is not stored, so changes to it are
		// lost.
		return (item == null ? CacheItem.empty() : item);
	}

	synchronized boolean hasItem(final String key)
	{
		return items.containsKey(key);
	}

	synchronized boolean isCached(final String key)
	{
		final CacheItem item = items.get(key);

		return (item != null && item.cached);
	}

	synchronized String getItemName(final String key)
	{
		final CacheItem item = items.get(key);

		return (item == null ? "" : item.filename);
	}

	synchronized String getItemPath(final String key)
	{
		return getPath(items.get(key));
	}

	synchronized void setItemFilename(final String key, final String filename)
	{
		obtain(key).filename = filename;
	}

	synchronized void setCached(final String key, final boolean cached)
	{
		obtain(key).cached = cached;
	}

	synchronized void setItemSize(final String key, final int size)
	{
		obtain(key).size = size;
	}

	synchronized void setItemState(final String key, final CacheItem.CacheState state)
	{
		obtain(key).state = state;

		if (statusListener != null)
		{
			// Fires on every call, even when the state does not change.
			statusListener.onStatusChanged(key,state);
		}
	}

	synchronized void setItemStateAndSize(final String key, final int size, final CacheItem.CacheState state)
	{
		obtain(key).size = size;

		// The state goes through setItemState so the listener fires; the lock is reentrant, so the
		// nested call does not block.
		setItemState(key,state);
	}

	/**
	 * Adds the items of other that this map lacks; an item cached in other but not here takes
	 * other's entry.
	 */
	synchronized void merge(final AudioCacheMap other)
	{
		// Iterates a snapshot taken under other's lock, so other stays unlocked while this map
		// changes.
		for (Map.Entry<String,CacheItem> entry : other.copy().entrySet())
		{
			final CacheItem mine = items.get(entry.getKey());
			final CacheItem theirs = entry.getValue();

			// Example: mine uncached and theirs cached replaces mine; if both are cached, or mine
			// is cached, mine stays.
			if (mine == null || (!mine.cached && theirs.cached))
			{
				// A copy is stored, so the two maps share no mutable item; a new key here can
				// evict this map's eldest.
				items.put(entry.getKey(),new CacheItem(theirs.filename,theirs.size,theirs.state,theirs.cached));
			}
		}
	}

	private synchronized Map<String,CacheItem> copy()
	{
		return new LinkedHashMap<>(items);
	}

	/**
	 * Writes the map to the app's private file of that name.
	 */
	synchronized void write(final Context context, final String filename) throws IOException
	{
		final JSONArray array = new JSONArray();

		try
		{
			for (Map.Entry<String,CacheItem> entry : items.entrySet())
			{
				final CacheItem item = entry.getValue();

				// Each entry becomes an object with key, filename, size, state name and cached
				// flag, in insertion order, which read restores.
				array.put(new JSONObject().put("key",entry.getKey()).put("filename",item.filename)
						.put("size",item.size).put("state",item.state.name()).put("cached",item.cached));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}

		// MODE_PRIVATE replaces any earlier contents of the file.
		try (OutputStream out = context.openFileOutput(filename,Context.MODE_PRIVATE))
		{
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads a map from the app's private file of that name; a missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap read(final Context context, final String filename) throws IOException
	{
		// A map read from file gets the service's default capacity and no delete listener.
		final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),null);

		try (InputStream in = context.openFileInput(filename))
		{
			// The \A delimiter makes the whole stream one token; an empty file gives "", which
			// JSONArray rejects, so it surfaces as an IOException.
			final Scanner scanner = new Scanner(in,"UTF-8").useDelimiter("\\A");
			final JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");

			for (int i = 0; i < array.length(); i++)
			{
				final JSONObject item = array.getJSONObject(i);

				// Puts go straight into items, so a file with more entries than capacity evicts
				// the earliest, and deletes their files. An unknown state name throws
				// IllegalArgumentException.
				cache.items.put(item.getString("key"),new CacheItem(item.getString("filename"),item.getInt("size"),
						CacheItem.CacheState.valueOf(item.getString("state")),item.getBoolean("cached")));
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			// Malformed JSON and bad state names both surface as IOException, while a missing file
			// stays a FileNotFoundException.
			throw new IOException(e);
		}

		return cache;
	}
}
