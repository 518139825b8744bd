/*
 * Keeps per-uri download state for the audio cache. The setters create an entry on first use,
 * while the getters fall back to an empty item without adding one. Status changes are reported to
 * an optional listener. toJson and writeToParcel write the same five values per entry, and
 * fromJson and the parcel creator read them back in the same shape.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvevo.ya.habibal.qolbi.nissa.sabyan.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache map from remote uri to CacheItem. It travels between AudioCacheService and its
 * saver and loader as a Parcelable, and is stored by them as JSON. The listener does not travel.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** A sentinel, compared with ==; AudioCacheService replaces it with a new map. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by remote uri. Entries are added through item() and never removed here, and HashMap
	 * order leaves the order of JSON and parcel entries unspecified.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * Null until setListener is called; while it is null, status changes are not reported.
	 */
	private Listener listener;

	public AudioCacheMap() {
	}

	/** The item for fromUri, added when it is missing. */
	private CacheItem item( String fromUri) {
		CacheItem item = items.get( fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put( fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem( String fromUri) {
		CacheItem item = items.get( fromUri);
		// Unlike item(), a miss adds nothing, so containsItem stays false after isCached,
		// getItemStatus or getItemPath is called on an unknown uri.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.melvevo.ya.habibal.qolbi.nissa.sabyan/cache";
	}

	@Override
	public void setListener( Listener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemProgress( String fromUri, int progress) {
		item( fromUri).progress = progress;
	}

	@Override
	public void setItemStatusAt( String fromUri, int index, CacheState status) {
		// The index is ignored, so this behaves exactly like setItemStatus.
		setItemStatus( fromUri, status);
	}

	@Override
	public void setItemStatus( String fromUri, CacheState status) {
		CacheItem item = item( fromUri);
		// This is a reference comparison: setting the state an item already has fires no event, so
		// repeated calls with the same state notify only once.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged( fromUri, status);
			}
		}
	}

	@Override
	public void setItemPath( String fromUri, String toPath) {
		item( fromUri).path = toPath;
	}

	@Override
	public void setItemCompleted( String fromUri, boolean completed) {
		item( fromUri).completed = completed;
	}

	@Override
	public boolean containsItem( String fromUri) {
		return items.containsKey( fromUri);
	}

	@Override
	public boolean isCached( String fromUri) {
		return getItem( fromUri).completed;
	}

	@Override
	public CacheState getItemStatus( String fromUri) {
		return getItem( fromUri).state;
	}

	@Override
	public String getItemPath( String fromUri) {
		return getItem( fromUri).path;
	}

	@Override
	public String getItemFileName( String fromUri) {
		// Keeps only the last name segment; for example, the path .../cache/x_song.mp3 gives
		// x_song.mp3.
		return new File( getItemPath( fromUri)).getName();
	}

	/** A random name keeps each download apart; the uri's file name keeps its extension. */
	@Override
	public String createItemPath( String fromUri) {
		return getCacheDirPath() + "/" + UUID.randomUUID() + "_" + Uri.parse( fromUri).getLastPathSegment();
	}

	/** The map as JSON: each uri holds its item's state, path, completed flag and progress. */
	String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put( entry.getKey(), new JSONObject().put( "state", item.state.name()).put( "path", item.path)
					.put( "completed", item.completed).put( "progress", item.progress));
		}
		return json.toString();
	}

	static AudioCacheMap fromJson( String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject( text);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			JSONObject value = json.getJSONObject( uri);
			CacheItem item = map.item( uri);
			// Every key must be present: getString, getBoolean and getInt throw JSONException
			// otherwise, and valueOf needs a name that matches a CacheState constant.
			item.state = CacheState.valueOf( value.getString( "state"));
			item.path = value.getString( "path");
			item.completed = value.getBoolean( "completed");
			item.progress = value.getInt( "progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		// Nothing special such as a file descriptor is written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags) {
		// The count is written first so createFromParcel knows how many entries follow; the field
		// order below must match its reads exactly.
		out.writeInt( items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString( entry.getKey());
			out.writeString( item.state.name());
			out.writeString( item.path);
			// completed travels as 1 or 0 and is read back as true for any nonzero value.
			out.writeInt( item.completed ? 1 : 0);
			out.writeInt( item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel( Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// A count of zero or less yields an empty map.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item( in.readString());
				item.state = CacheState.valueOf( in.readString());
				item.path = in.readString();
				item.completed = (in.readInt() != 0);
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray( int size) {
			// Returns an array of the given size with every slot null.
			return new AudioCacheMap[size];
		}
	};
}
