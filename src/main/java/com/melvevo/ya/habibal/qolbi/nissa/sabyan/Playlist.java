package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index and the screen's play modes. Built from a
 * screen's four track arrays by PlaylistExpander, stored as JSON by PlaylistLoader.
 */
public class Playlist {

	public enum PlaylistLoadMode { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceMode { MANUAL }

	/** The key isSamePlaylist compares. */
	public String id;
	public String title;
	/** Asset sub-folder: null or "" means the uri alone, otherwise folder + "/" + uri. */
	public String folder;
	public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String ownerClassName;
	/** The service's state, which marks the current row; not saved. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	/** True when a track of the arrays is a remote playlist, which the manager must expand. */
	public static boolean isExpandable( Context context, int trackTypesRes, int trackFilesRes) {
		for (String type : context.getResources().getStringArray( trackTypesRes)) {
			if (AudioItem.TrackType.valueOf( type) == AudioItem.TrackType.REMOTE_PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public static void checkConsistency() {
	}

	public int size() {
		return items.size();
	}

	/** null for an invalid index. */
	public AudioItem getItem( int index) {
		return isValidIndex( index) ? items.get( index) : null;
	}

	public boolean isValidIndex( int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 = none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem( currentIndex);
	}

	public void setCurrentIndex( int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex( int index) {
		return index == currentIndex;
	}

	public String getUri( int index) {
		return items.get( index).uri;
	}

	/** The index of this very item, -1 when absent. */
	public int indexOf( AudioItem item) {
		return items.indexOf( item);
	}

	/** The index of the first item with this uri, -1 when absent. */
	public int indexOfUri( String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get( i).uri.equals( uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Selects the previous item without playing it; before the first it wraps only under ALL_TRACKS. */
	public void previous() {
		if (currentIndex > 0) {
			currentIndex--;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		}
	}

	/** Selects the next item without playing it; after the last it wraps only under ALL_TRACKS. */
	public void next( AdvanceMode mode) {
		if (currentIndex < items.size() - 1) {
			currentIndex++;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS && ! items.isEmpty()) {
			currentIndex = 0;
		}
	}

	/** Puts the items in random order; the current item stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle( items);
		currentIndex = items.indexOf( current);
	}

	/** Same id; a null argument gives false. */
	public boolean isSamePlaylist( Playlist other) {
		return other != null && id != null && id.equals( other.id);
	}

	/** The same object. */
	public boolean isSameInstance( Object other) {
		return this == other;
	}

	/**
	 * Builds a playlist from the four track arrays. A REMOTE_PLAYLIST entry (.m3u) is fetched over
	 * HTTP and replaced by its tracks; this runs on the manager's worker thread and can be cancelled.
	 */
	public static class PlaylistExpander {

		public String playlistId;
		public String title;
		public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** The activity side: the id and settings are set through the fields. */
		public PlaylistExpander( Context context) {
		}

		/** The manager side. */
		public PlaylistExpander( String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/** Adds the tracks of the four arrays, given as files, titles, descriptions, types. */
		public PlaylistExpander fromResources( Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources r = context.getResources();
			return addTracks( r.getStringArray( filesRes), r.getStringArray( titlesRes),
				r.getStringArray( descriptionsRes), r.getStringArray( typesRes));
		}

		public PlaylistExpander addTracks( String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				for (int i = 0; i < files.length && ! isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.valueOf( types[i]);
					if (type == AudioItem.TrackType.REMOTE_PLAYLIST) {
						addPlaylistTracks( files[i], descriptions[i]);
					}
					else {
						items.add( new AudioItem( files[i], titles[i], descriptions[i], type));
					}
				}
				if (! isCancelled()) {
					state = PlaylistLoader.LoaderState.FINISHED;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		/** Reads an .m3u: each entry becomes a remote file, titled by its #EXTINF line when there is one. */
		private void addPlaylistTracks( String m3uUri, String description) throws IOException {
			URL base = new URL( m3uUri);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			try (InputStream in = connection.getInputStream()) {
				BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8));
				String entryTitle = null;
				for (String line = reader.readLine(); line != null && ! isCancelled(); line = reader.readLine()) {
					line = line.trim();
					if (line.startsWith( "#EXTINF:")) {
						entryTitle = line.substring( line.indexOf( ',') + 1);
					}
					else if (! line.isEmpty() && ! line.startsWith( "#")) {
						String uri = new URL( base, line).toString();
						items.add( new AudioItem( uri, entryTitle != null ? entryTitle : uri.substring( uri.lastIndexOf( '/') + 1),
							description, AudioItem.TrackType.REMOTE_FILE));
						entryTitle = null;
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when adding the tracks failed or was cancelled. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.title = title;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.items.addAll( items);
			return playlist;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's private files, with the time it was saved, and loads it
	 * back. The managers set state to CANCELLED directly.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in ms. */
		public long lastModified;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader( Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException. */
		public void load( Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput( filename)) {
				BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8));
				StringBuilder text = new StringBuilder();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					text.append( line);
				}
				JSONObject json = new JSONObject( text.toString());
				Playlist pl = new Playlist();
				pl.id = json.optString( "id", null);
				pl.title = json.optString( "title", null);
				pl.folder = json.optString( "folder", null);
				pl.loadMode = PlaylistLoadMode.valueOf( json.getString( "loadMode"));
				pl.shuffleMode = ShuffleMode.valueOf( json.getString( "shuffleMode"));
				pl.repeatMode = RepeatMode.valueOf( json.getString( "repeatMode"));
				pl.ownerClassName = json.optString( "ownerClassName", null);
				JSONArray tracks = json.getJSONArray( "tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject( i);
					AudioItem item = new AudioItem( t.getString( "uri"), t.optString( "title", null),
						t.optString( "description", null), AudioItem.TrackType.valueOf( t.getString( "type")));
					item.artist = t.optString( "artist", null);
					item.album = t.optString( "album", null);
					item.year = t.optString( "year", null);
					pl.items.add( item);
				}
				lastModified = json.getLong( "savedAt");
				playlist = pl;
				if (state == LoaderState.RUNNING) {
					state = LoaderState.FINISHED;
				}
			}
			catch (IOException | JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException( e);
			}
		}

		/** Writes the playlist with the current time as its save time. */
		public void save( Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE)) {
				lastModified = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put( "id", playlist.id);
				json.put( "title", playlist.title);
				json.put( "folder", playlist.folder);
				json.put( "loadMode", playlist.loadMode.name());
				json.put( "shuffleMode", playlist.shuffleMode.name());
				json.put( "repeatMode", playlist.repeatMode.name());
				json.put( "ownerClassName", playlist.ownerClassName);
				json.put( "savedAt", lastModified);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject t = new JSONObject();
					t.put( "uri", item.uri);
					t.put( "title", item.title);
					t.put( "description", item.description);
					t.put( "type", item.type.name());
					t.put( "artist", item.artist);
					t.put( "album", item.album);
					t.put( "year", item.year);
					tracks.put( t);
				}
				json.put( "tracks", tracks);
				out.write( json.toString().getBytes( StandardCharsets.UTF_8));
				state = LoaderState.FINISHED;
			}
			catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException( e);
			}
		}

		/** The playlist that was loaded or given. */
		public Playlist getPlaylist( Context context) {
			return playlist;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
	}
}
