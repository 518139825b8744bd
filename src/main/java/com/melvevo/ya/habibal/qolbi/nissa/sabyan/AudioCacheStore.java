package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import com.melvevo.ya.habibal.qolbi.nissa.sabyan.CacheItem.CacheState;

/**
 * The audio cache: remote uris mapped to their cache items.
 */
public interface AudioCacheStore {

	interface Listener {
		void onStatusChanged( String fromUri, CacheState status);
	}

	CacheItem getItem( String fromUri);

	/** The directory the cached files are downloaded into (not getCacheDir, which Context has). */
	String getCacheDirPath();

	/** The listener told of every status change; null for none. */
	void setListener( Listener listener);

	void setItemProgress( String fromUri, int progress);

	/** index is the item's row in the caller's list; the store is keyed by uri. */
	void setItemStatusAt( String fromUri, int index, CacheState status);

	/** Adds the item when it is missing. */
	void setItemStatus( String fromUri, CacheState status);

	void setItemPath( String fromUri, String toPath);

	void setItemCompleted( String fromUri, boolean completed);

	boolean containsItem( String fromUri);

	/** True when the item's file was downloaded completely. */
	boolean isCached( String fromUri);

	CacheState getItemStatus( String fromUri);

	String getItemPath( String fromUri);

	String getItemFileName( String fromUri);

	/** A new, unused path in the cache directory for the file at fromUri. */
	String createItemPath( String fromUri);
}
