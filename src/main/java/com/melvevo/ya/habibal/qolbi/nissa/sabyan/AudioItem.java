package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream. Parcelable, so it travels in
 * saved state and intent extras.
 */
public final class AudioItem implements Parcelable {

	/** The kinds of track, written by name in the *_track_types arrays. */
	public enum TrackType {
		ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

		/** A radio stream: it has stream metadata, is never cached and can't be a ringtone. */
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem( null, null, null, TrackType.ASSET);

	/** Asset name (relative to the playlist's folder), file URL or stream URL. */
	public final String uri;
	public final String title;
	public final String description;
	public final TrackType type;
	/** Tags for the share text; null when unknown. */
	public String artist;
	public String album;
	public String year;

	public AudioItem( String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A shared item that matches no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** The uri is http(s), so it can be shared. */
	public boolean hasWebUri() {
		return uri != null && (uri.startsWith( "http://") || uri.startsWith( "https://"));
	}

	/** An http(s) file that is not a live stream, so it can be downloaded. */
	public boolean isDownloadable() {
		return hasWebUri() && ! type.isLiveStream();
	}

	/** Same uri; a null item or uri matches nothing. */
	public boolean isSameTrack( AudioItem o) {
		return o != null && uri != null && uri.equals( o.uri);
	}

	public static boolean areSame( AudioItem a, AudioItem b) {
		return a != null && a.isSameTrack( b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags) {
		out.writeString( uri);
		out.writeString( title);
		out.writeString( description);
		out.writeString( type.name());
		out.writeString( artist);
		out.writeString( album);
		out.writeString( year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel( Parcel in) {
			AudioItem item = new AudioItem( in.readString(), in.readString(), in.readString(), TrackType.valueOf( in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray( int size) {
			return new AudioItem[size];
		}
	};
}
