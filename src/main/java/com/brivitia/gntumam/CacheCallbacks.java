package com.brivitia.gntumam;

/**
 * Callbacks of the audio cache.
 */
public interface CacheCallbacks
{
	interface StatusListener
	{
		/**
		 * Called from setItemState while the map's lock is held.
		 */
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
