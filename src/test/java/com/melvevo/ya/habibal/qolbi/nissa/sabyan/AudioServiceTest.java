/*
 * Drives AudioService through start-command intents under Robolectric and checks the broadcasts it
 * sends. Before each test, setUp makes every player prepare a one-second track in 10 ms, starts
 * the service, builds the three-track Audio258984 playlist from its resource arrays and hands it
 * over. send() delivers one action with a track index, then runs the main looper long enough for a
 * prepare to finish. sent() turns the recorded broadcasts into short strings, so each test
 * compares the whole sequence of states, text changes and errors.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Shared prefix of the app's action, broadcast and extra names; sent() strips it plus
	 * "broadcast." from each action.
	 */
	private static final String PREFIX = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.";

	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The host's part: every data source is a 1 s track that prepares in 10 ms
		ShadowMediaPlayer.setMediaInfoProvider( ds -> new ShadowMediaPlayer.MediaInfo( 1000, 10));
		service = Robolectric.setupService( AudioService.class);
		playlist = new Playlist.PlaylistExpander( service).fromResources( service, R.array.Audio258984_track_files,
			R.array.Audio258984_track_titles, R.array.Audio258984_track_descriptions, R.array.Audio258984_track_types).build();
		service.setPlaylist( playlist);
	}

	/**
	 * Index -1 is passed for actions that act on the current track. The 10 ms idle equals the
	 * prepare delay set in setUp, so a play has reached Playing before send returns.
	 */
	private void send( String action, int index) {
		service.onStartCommand( new Intent( action).putExtra( PREFIX + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf( Looper.getMainLooper()).idleFor( Duration.ofMillis( 10));
	}

	/** The broadcasts sent so far: states by name, the others by action and extra. */
	private List<String> sent() {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf( RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Track changes are dropped. A broadcast with a state extra is reduced to that state's
			// name; any other keeps its action name plus the error message for ERROR, or the
			// now-playing text otherwise.
			String action = i.getAction().substring( (PREFIX + "broadcast.").length());
			if (! action.equals( "TRACK_CHANGED")) {
				out.add( i.hasExtra( PREFIX + "extra.STATE") ? i.getStringExtra( PREFIX + "extra.STATE")
					: action + " " + i.getStringExtra( PREFIX + "extra." + (action.equals( "ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT")));
			}
		}
		return out;
	}

	@Test
	public void playPauseAndResume() {
		send( service.getPlayAction(), 0);
		send( service.getPauseAction(), -1);
		send( service.getPlayAction(), -1);
		assertEquals( List.of( "Preparing", "NOW_PLAYING_TEXT_CHANGED Ya Habibal Qolbi (spoken)", "Playing", "Paused", "Playing"), sent());
		assertTrue( service.isPlaying());
	}

	@Test
	public void nextOnTheLastTrackStopsUnderOffAndWrapsUnderAllTracks() {
		// Index 2 is the last of the three tracks, so Next under the default repeat mode stops
		// instead of moving on.
		send( service.getPlayAction(), 2);
		send( service.getNextAction(), -1);
		assertTrue( service.isStopped());
		service.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS);
		send( service.getNextAction(), -1);
		assertEquals( 0, playlist.getCurrentIndex());
		assertEquals( AudioService.PlaybackState.Playing, playlist.playerState);
	}

	@Test
	public void oneTrackPlaysTheSameTrackAgainWhenItEnds() {
		service.setRepeatMode( Playlist.RepeatMode.ONE_TRACK);
		send( service.getPlayAction(), 1);
		// 1010 ms covers the 1000 ms track plus its 10 ms prepare. The completion fires and
		// ONE_TRACK restarts track 1, giving a second Preparing, text, Playing run.
		shadowOf( Looper.getMainLooper()).idleFor( Duration.ofMillis( 1010));
		assertEquals( 1, playlist.getCurrentIndex());
		assertEquals( List.of( "Preparing", "NOW_PLAYING_TEXT_CHANGED Sholawat Radio", "Playing",
			"Preparing", "NOW_PLAYING_TEXT_CHANGED Sholawat Radio", "Playing"), sent());
	}

	@Test
	public void failingDataSourceBroadcastsError() {
		// The shadow player throws this IOException when track 2's URI is set as a data source.
		// Only the last two broadcasts are checked: Stopped, then the error naming the track's
		// title.
		ShadowMediaPlayer.addException( DataSource.toDataSource( playlist.getUri( 2)), new IOException( "refused"));
		send( service.getPlayAction(), 2);
		List<String> sent = sent();
		assertEquals( List.of( "Stopped", "ERROR Unable to play Remote Rising Tone"), sent.subList( sent.size() - 2, sent.size()));
	}
}
