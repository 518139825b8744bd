/*
 * Exercises the playlist-manager intent services by calling onHandleIntent directly. Results are
 * read from the broadcasts they send and from the files and preferences they leave. handle()
 * builds a fresh Audio263948_PlaylistManager for each intent, fixes the file name and returns the
 * last broadcast. The first test walks three steps: a load of a missing file, an expand with save
 * against a local AudioStandInServer, and a second load. The second test checks, for each of the
 * seven screens' managers found by class name, that a cancel received before an expand is reported
 * exactly once.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.";
	/**
	 * Actions and broadcasts are named after the screen plus ".PlaylistManager.", while extras
	 * share the "PlaylistManager.extra." prefix.
	 */
	private static final String MGR = PREFIX + "Audio263948.PlaylistManager.";
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
	private static final String FILE = "Audio263948_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent handle( Intent intent) {
		Audio263948_PlaylistManager manager = Robolectric.buildIntentService( Audio263948_PlaylistManager.class).create().get();
		// Every intent carries the same file name, so the expand's save and the later load act on
		// one file in the app's files directory.
		manager.onHandleIntent( intent.putExtra( EXTRA + "FILENAME", FILE));
		List<Intent> sent = shadowOf( app).getBroadcastIntents();
		return sent.get( sent.size() - 1);
	}

	@Test
	public void missingFileIsNotLoadedThenExpandSavesAndLoadLoadsIt() throws Exception {
		Intent notLoaded = handle( new Intent( MGR + "action.LOAD"));
		assertEquals( MGR + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals( "NOT_FOUND", notLoaded.getStringExtra( EXTRA + "STATUS"));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( app);
		expander.playlistId = "Audio263948/playlist_740167_495624_263948";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The expand works on the manager's current playlist. The id and ALL_TRACKS mode set here
		// must still be there afterwards, as the asserts below check.
		Audio263948_PlaylistManager.setCurrentPlaylist( expander.build());
		// Serves stubs/www over HTTP on port 8765 while the expand runs. It is stopped in finally,
		// so a failing expand does not leave the port bound for other tests.
		AudioStandInServer server = new AudioStandInServer( new File( "stubs/www"), 8765, new File( "stubs/www/live.ogg"), 64, 32);
		try {
			handle( new Intent( MGR + "action.EXPAND").putExtra( EXTRA + "FILES_RES_ID", R.array.Audio263948_track_files)
				.putExtra( EXTRA + "TITLES_RES_ID", R.array.Audio263948_track_titles)
				.putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio263948_track_descriptions)
				.putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio263948_track_types)
				.putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true));
		}
		finally {
			server.stop();
		}
		List<Intent> sent = shadowOf( app).getBroadcastIntents();
		// With SAVE_AFTER_EXPANDING the expand sends two broadcasts, expanded and then saved, and
		// the file exists afterwards.
		assertEquals( MGR + "broadcast.PLAYLIST_EXPANDED", sent.get( sent.size() - 2).getAction());
		assertEquals( MGR + "broadcast.PLAYLIST_SAVED", sent.get( sent.size() - 1).getAction());
		assertTrue( new File( app.getFilesDir(), FILE).isFile());
		Playlist expanded = Audio263948_PlaylistManager.getCurrentPlaylist();
		// Expansion gives this screen five tracks and keeps the repeat mode.
		assertEquals( 5, expanded.size());
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

		// Loading now finds the saved file and replaces the current playlist with an equal
		// five-track one.
		assertEquals( MGR + "broadcast.PLAYLIST_LOADED", handle( new Intent( MGR + "action.LOAD")).getAction());
		assertEquals( 5, Audio263948_PlaylistManager.getCurrentPlaylist().size());
		assertTrue( Audio263948_PlaylistManager.getCurrentPlaylist().isSamePlaylist( expanded));
	}

	@Test
	public void aCancelBeforeAnExpandIsReportedOnceAsCancelled() throws Exception {
		// Each manager class is found by name. Any static method whose name starts with "set" and
		// that takes one Playlist is invoked, to give the manager a current playlist before the
		// expand.
		for (String screen : new String[] { "Audio258984", "Audio258990", "Audio258997", "Audio259001", "Audio263948", "Audio263962", "Audio265126" }) {
			Class<? extends IntentService> type = Class.forName( PREFIX + screen + "_PlaylistManager").asSubclass( IntentService.class);
			IntentService manager = Robolectric.buildIntentService( type).create().get();
			for (Method setter : type.getDeclaredMethods()) {
				if (setter.getName().startsWith( "set") && Arrays.equals( setter.getParameterTypes(), new Class<?>[] { Playlist.class })) {
					setter.invoke( null, new Playlist.PlaylistExpander( app).build());
				}
			}
			// The cancel goes through onStartCommand, so the same instance has it before the
			// expand runs. The broadcast count taken afterwards isolates what the expand sends.
			manager.onStartCommand( new Intent( PREFIX + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
			int before = shadowOf( app).getBroadcastIntents().size();
			// onHandleIntent is reached through the concrete type's declared method, since the
			// variable is typed as IntentService.
			type.getDeclaredMethod( "onHandleIntent", Intent.class).invoke( manager, new Intent( PREFIX + screen + ".PlaylistManager.action.EXPAND"));
			List<Intent> sent = shadowOf( app).getBroadcastIntents();
			// Exactly one broadcast with status CANCELLED_EXPANDING, and the same status stored
			// under STATUS in the manager's shared preferences.
			assertEquals( screen, 1, sent.size() - before);
			assertEquals( screen, "CANCELLED_EXPANDING", sent.get( before).getStringExtra( EXTRA + "STATUS"));
			assertEquals( screen, "CANCELLED_EXPANDING", app.getSharedPreferences( PREFIX + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString( "STATUS", null));
		}
	}
}
