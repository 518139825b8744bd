package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it: assets, remote files and live streams. The
 * screens bind with the START action and send PLAY, PAUSE, STOP, PREVIOUS and NEXT; the service
 * broadcasts its state, the now-playing text, seeks, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.";
	private static final String PLAY = PREFIX + "audio.action.PLAY";
	private static final String PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String STOP = PREFIX + "audio.action.STOP";
	private static final String NEXT = PREFIX + "audio.action.NEXT";
	private static final String PREVIOUS = PREFIX + "audio.action.PREVIOUS";

	/** The start index of a PLAY that names no track and finds no current index. */
	public int playlistOffset;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/** The "start on its own" flag: the screens only ever clear it, so no track starts without a PLAY. */
	private boolean autoStart;

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener( this);
		player.setOnCompletionListener( this);
		player.setOnErrorListener( this);
	}

	@Override
	public void onDestroy() {
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind( Intent intent) {
		return new ServiceBinder<AudioService>( this);
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {
		switch (intent.getAction()) {
			case PLAY: {
				// Below 0: the current index, or else the offset
				int index = intent.getIntExtra( PREFIX + "extra.TRACK_INDEX", -1);
				if (index < 0 && playlist != null) {
					index = playlist.getCurrentIndex();
				}
				play( index < 0 ? playlistOffset : index);
				break;
			}
			case PAUSE:
				if (state == PlaybackState.Playing) {
					player.pause();
					setState( PlaybackState.Paused);
				}
				else if (state == PlaybackState.Paused) {
					player.start();
					setState( PlaybackState.Playing);
				}
				break;
			case STOP:
				stop();
				break;
			case PREVIOUS:
				playlist.previous();
				play( playlist.getCurrentIndex());
				break;
			case NEXT:
				next();
				break;
		}
		return START_NOT_STICKY;
	}

	/** Resumes the paused track at index, or plays it from the start; stops when there is none. */
	private void play( int index) {
		AudioItem item = (playlist != null) ? playlist.getItem( index) : null;
		if (state == PlaybackState.Paused && AudioItem.areSame( item, currentItem)) {
			player.start();
			setState( PlaybackState.Playing);
			return;
		}
		if (item == null) {
			stop();
			return;
		}
		player.reset();
		playlist.setCurrentIndex( index);
		currentItem = item;
		sendBroadcast( broadcast( "TRACK_CHANGED"));
		setState( PlaybackState.Preparing);
		sendBroadcast( broadcast( "NOW_PLAYING_TEXT_CHANGED").putExtra( PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			if (item.isAsset()) {
				String path = (playlist.folder == null || playlist.folder.isEmpty()) ? item.uri : playlist.folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd( path);
				player.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else {
				player.setDataSource( item.uri);
			}
			player.prepareAsync();
		}
		catch (IOException e) {
			fail();
		}
	}

	/** The next track, wrapping only under ALL_TRACKS; stops after the last. */
	private void next() {
		if (playlist.getCurrentIndex() < playlist.size() - 1 || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
			playlist.next( Playlist.AdvanceMode.MANUAL);
			play( playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	private void stop() {
		player.reset();
		currentItem = null;
		setState( PlaybackState.Stopped);
	}

	/** Stops, then broadcasts the error, so the screen shows the message after clearing its title. */
	private boolean fail() {
		String message = getString( R.string.unable_to_play, getNowPlayingText());
		stop();
		sendBroadcast( broadcast( "ERROR").putExtra( PREFIX + "extra.ERROR_MESSAGE", message));
		return true;
	}

	private void setState( PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		sendBroadcast( broadcast( "STATE_CHANGED").putExtra( PREFIX + "extra.STATE", newState.name())
			.putExtra( PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
	}

	private Intent broadcast( String name) {
		return new Intent( PREFIX + "broadcast." + name).addCategory( Intent.CATEGORY_DEFAULT);
	}

	@Override
	public void onPrepared( MediaPlayer mp) {
		mp.start();
		setState( PlaybackState.Playing);
	}

	@Override
	public void onCompletion( MediaPlayer mp) {
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
			play( playlist.getCurrentIndex());
		}
		else {
			next();
		}
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra) {
		return fail();
	}

	/** Seeks the prepared track, then broadcasts the position. */
	public void seekTo( int ms) {
		if (isPrepared()) {
			player.seekTo( ms);
			sendBroadcast( broadcast( "POSITION_CHANGED").putExtra( PREFIX + "extra.SEEK_POSITION", ms));
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Keeps this very instance, so the screen and the service share its current index. */
	public void setPlaylist( Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoStart( boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	/** A track is prepared, so its duration, position and title are valid. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** ms, -1 = none. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** ms, -1 = unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** The current track's title (its uri when untitled), or the no-track text. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return getString( R.string.no_track);
		}
		return (currentItem.title != null) ? currentItem.title : currentItem.uri;
	}

	/** May be null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track plays from the network, not from an asset. */
	public boolean isStreaming() {
		return currentItem != null && ! currentItem.isAsset();
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode( Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public String getPlayAction() {
		return PLAY;
	}

	public String getPauseAction() {
		return PAUSE;
	}

	public String getStopAction() {
		return STOP;
	}

	public String getNextAction() {
		return NEXT;
	}

	public String getPreviousAction() {
		return PREVIOUS;
	}
}
