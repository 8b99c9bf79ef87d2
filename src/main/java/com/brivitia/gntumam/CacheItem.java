package com.brivitia.gntumam;

/**
 * One entry of the audio cache: the name of its downloaded file, its size, its state and whether
 * the file is cached.
 */
public final class CacheItem
{
	public enum CacheState
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * Mutable; AudioCacheMap changes these under its own lock.
	 */
	String filename;
	int size;
	CacheState state;
	boolean cached;

	CacheItem(final String filename, final int size, final CacheState state, final boolean cached)
	{
		this.filename = filename;
		this.size = size;
		this.state = state;
		this.cached = cached;
	}

	/**
	 * A new instance on every call, so an item handed out is never shared.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("",0,CacheState.READY,false);
	}
}
