/*
 * Tests Playlist built from resource arrays. It covers what the expander yields and how a remote
 * M3U entry is resolved over HTTP. It covers a save and load round trip through PlaylistLoader,
 * keeping modes and save time. It covers how next, previous and shuffle move the current index
 * under each repeat mode. screen258984() builds the three-track playlist most checks use.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the Audio258984 playlist with a fixed id, so a saved and reloaded copy can be
	 * compared with isSamePlaylist.
	 */
	private Playlist screen258984() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( app);
		expander.playlistId = "Audio258984/playlist_740167_495624_258984";
		return expander.fromResources( app, R.array.Audio258984_track_files, R.array.Audio258984_track_titles,
			R.array.Audio258984_track_descriptions, R.array.Audio258984_track_types).build();
	}

	@Test
	public void expanderBuildsTheArraysAndResolvesARemoteM3u() throws Exception {
		Playlist screen = screen258984();
		assertEquals( "salam.ogg", screen.getUri( 0));
		assertTrue( screen.getItem( 1).type.isLiveStream());
		assertTrue( screen.getItem( 2).isDownloadable());
		// isExpandable is false for Audio258984's arrays and true for Audio263948's, the screen
		// the manager test expands into five tracks.
		assertFalse( Playlist.isExpandable( app, R.array.Audio258984_track_types, R.array.Audio258984_track_files));
		assertTrue( Playlist.isExpandable( app, R.array.Audio263948_track_types, R.array.Audio263948_track_files));

		// Port 0 lets the server take a free port; the base URL is built from getPort.
		AudioStandInServer server = new AudioStandInServer( new File( "stubs/www"), 0, null, 64, 1);
		try {
			String base = "http://localhost:" + server.getPort() + "/";
			String[] types = { "ASSET", "REMOTE_PLAYLIST" };
			// The REMOTE_PLAYLIST entry is replaced by the two tracks its M3U lists, giving three
			// items. Item 1 takes the first listed entry's title and the REMOTE_FILE type.
			Playlist expanded = new Playlist.PlaylistExpander( "x", "X").addTracks( new String[] { "doa.ogg", base + "sholawat-a.m3u" },
				new String[] { "Doa", "A" }, new String[] { "d", "from a" }, types).build();
			assertEquals( 3, expanded.size());
			assertEquals( "http://localhost:8765/remote1.ogg", expanded.getUri( 2));
			assertEquals( "Remote Triangle", expanded.getItem( 1).title);
			assertEquals( AudioItem.TrackType.REMOTE_FILE, expanded.getItem( 1).type);
			// An M3U the server cannot supply makes build return null, not a playlist without that
			// entry.
			assertNull( new Playlist.PlaylistExpander( "x", "X").addTracks( new String[] { base + "missing.m3u" },
				new String[] { "A" }, new String[] { "d" }, new String[] { "REMOTE_PLAYLIST" }).build());
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void savedPlaylistLoadsBackWithItsModesAndSaveTime() throws Exception {
		Playlist saved = screen258984();
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader( saved);
		saver.save( app, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load( app, "p.json");
		Playlist loaded = loader.getPlaylist( app);
		// The lastModified read back equals the one recorded at save, so the save time is stored
		// in the file.
		assertEquals( saver.lastModified, loader.lastModified);
		assertTrue( loaded.isSamePlaylist( saved));
		assertEquals( Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals( 3, loaded.size());
		assertEquals( 2, loaded.indexOfUri( saved.getUri( 2)));
		assertEquals( AudioItem.TrackType.LIVE_STREAM, loaded.getItem( 1).type);

		// Loading a file that does not exist throws FileNotFoundException.
		assertThrows( FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load( app, "none.json"));
	}

	@Test
	public void nextAndPreviousWrapOnlyUnderAllTracksAndShuffleKeepsTheCurrentItem() {
		Playlist playlist = screen258984();
		// On the last track, index 2, a manual next under the default repeat mode stays at 2.
		// Under ALL_TRACKS it wraps to 0, and previous wraps from 0 back to 2.
		playlist.setCurrentIndex( 2);
		playlist.next( Playlist.AdvanceMode.MANUAL);
		assertEquals( 2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.next( Playlist.AdvanceMode.MANUAL);
		assertEquals( 0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals( 2, playlist.getCurrentIndex());
		// Under ONE_TRACK, previous at index 0 stays at 0, so only ALL_TRACKS wraps.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex( 0);
		playlist.previous();
		assertEquals( 0, playlist.getCurrentIndex());

		playlist.setCurrentIndex( 1);
		AudioItem current = playlist.getCurrentItem();
		// Each of ten shuffles must leave the very same item object current.
		for (int i = 0; i < 10; i++) {
			playlist.shuffle();
			assertSame( current, playlist.getCurrentItem());
		}

		// The item travels in the "GettingTrackInfo" state key as a Parcelable.
		Parcel parcel = Parcel.obtain();
		// A write to a Parcel and a read through CREATOR keep the uri, title, description and
		// type.
		current.writeToParcel( parcel, 0);
		parcel.setDataPosition( 0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel( parcel);
		assertEquals( current.uri + current.title + current.description, copy.uri + copy.title + copy.description);
		assertEquals( current.type, copy.type);
		parcel.recycle();
	}
}
