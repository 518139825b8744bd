package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>{@link IntentService} used to load, expand and save the {@link Playlist} in the background.</p>
 * <p>Filename must be specified upon starting the {@link IntentService}.</p>
 */
public class Audio259001_PlaylistManager extends IntentService {
	
	/**
	 * The status is kept in shared preferences, not only in the field, so the static isLoading,
	 * isSaving and isExpanding checks can read it from any ContextWrapper.
	 */
	private static final String PREF_NAME = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static and shared by every instance and caller. It is always assigned before a loaded or
	 * expanded broadcast is sent, so receivers can read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	
	/** The {@link Playlist.PlaylistLoader} used to load/save the {@link Playlist}. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/** The {@link Playlist.PlaylistExpander} used to expand the {@link Playlist} with its tracks. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** True if loading of the {@link Playlist} and its tracks was cancelled. */
	private volatile boolean cancelled;
	/** Status of the {@link Playlist} manager. */
	private volatile PlaylistStatus status;
	
	/**
	 * Creates an {@link IntentService}.
	 */
	public Audio259001_PlaylistManager() {
		super(Audio259001_PlaylistManager.class.getSimpleName()); // Used to name the worker thread, important only for debugging.
		// Only the field starts as UNKNOWN; the stored preference keeps its old value until the
		// first setStatus().
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns the most recently loaded or expanded <tt>Playlist</tt>.
	 * @return the most recently loaded or expanded <tt>Playlist</tt>.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads the <tt>Playlist</tt> saved under the given filename.
	 * <h3>Important</h3>
	 * <p>This must not be called from the UI thread!</p>
	 * @param filename name of the file which contains the playlist data.
	 * @param maxAgeMilliSecs maximum age of the saved data; zero or a negative value accepts data of any age.
	 * @return the {@link Playlist}, or <tt>null</tt> if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before the load, so a slow load does not make the data look
				// older than it is.
				long current = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// If the loader was cancelled or failed without throwing, the status is left as
				// the caller set it and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// With the default limit of 86,400,000 ms, data saved 25 hours ago gives an
					// age of 90,000,000 ms, so it is STALE and null is returned.
					long age = current - playlistLoader.lastModified;
					// A negative age means the saved time is later than now; it counts as stale
					// only when a positive limit applies.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException fnf) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the load status of the {@link Playlist}.
	 * @param context the context for accessing the preferences
	 * @return the load status of the {@link Playlist}.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (playlistPref != null && playlistPref.contains(PREF_KEY_STATUS)) {
			// valueOf() throws IllegalArgumentException for a stored text that is not a constant
			// name. Renaming a PlaylistStatus constant therefore breaks values stored under the
			// old name.
			result = PlaylistStatus.valueOf(playlistPref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		} // if
		
		return result;
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist the playlist to be set as current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * <h3>Important</h3>
	 * <p>This must not be called from the UI thread!</p>
	 * @param playlist {@link Playlist} to save.
	 * @param filename name of the file to save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent saveIntent = new Intent();
					saveIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveIntent);
					// Returning here skips the error handling below. Only an IOException falls
					// through to it; other exceptions propagate.
					return;
					
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} // if
		} // if
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a static status check made right after this call sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences playlistPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (playlistPref != null) {
			SharedPreferences.Editor editor = playlistPref.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			} // if
		} // if
	}
	
	/**
	 * The STATUS extra reads the current field, so callers must call setStatus() before this.
	 * Filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			errorIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
		} // if
		
		if (id != null) {
			errorIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID", id);
		} // if
		
		sendBroadcast(errorIntent);

	}
	
	/**
	 * Returns whether the playlist manager is expanding the playlist.
	 * @return <tt>true</tt> if the playlist manager is expanding the playlist; <tt>false</tt> otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the playlist manager is loading or expanding the playlist.
	 * @return <tt>true</tt> if the playlist manager is loading or expanding the playlist; <tt>false</tt> otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the playlist manager is saving or expanding the playlist.
	 * @return <tt>true</tt> if the playlist manager is saving or expanding the playlist; <tt>false</tt> otherwise.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
     *
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
     *
	 */
	@Override
	public void onDestroy() {
		// The loader state is assigned directly rather than through a cancel method.
		if (status != PlaylistStatus.SAVING) { // Cancel loading only; ignore saving.
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     *
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so observers see activity at
				// once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
				long maxAgeMilliSecs = intent.getLongExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is discarded.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 currentPlaylist = playlist; // Save a reference to the playlist before broadcasting.
							loadIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadIntent);
						} // if
					}
					else {
						// No cancellation and no playlist means stale, not found, an I/O error or
						// a failed load; the STATUS extra says which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} //
				}
			} //
			else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Reads the static field once, so a concurrent setCurrentPlaylist() cannot swap
				// the source partway through.
				final Playlist source = currentPlaylist;
				
				if (source != null) {
					String id = source.id;

					// All four ids must be supplied. 0 is not a valid resource id, and
					// getStringArray() throws Resources.NotFoundException for it.
					final int trackFilesArrayResId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTitlesArrayResId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsArrayResId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving here. A null filename passes this
					// check, and savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// cancelled is only ever set to true, so after a CANCEL every later request on
					// this instance takes this branch.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The constructor takes only the id and title; the other metadata is
							// copied from the source below.
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
							if (playlistExpander != null) {
								final String[] trackFiles = resources.getStringArray(trackFilesArrayResId);
								final String[] trackTitles = resources.getStringArray(trackTitlesArrayResId);
								final String[] trackDescriptions = resources.getStringArray(trackDescriptionsArrayResId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
		
								playlistExpander.loadMode = source.loadMode;
								playlistExpander.shuffleMode = source.shuffleMode;
								playlistExpander.repeatMode = source.repeatMode;
								playlistExpander.ownerClassName = source.ownerClassName;
								
								expandedPlaylist = playlistExpander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after build(), because onStartCommand() can cancel the expander
					// while tracks are being added.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 // The expanded playlist becomes the current one
							 // before the broadcast is sent.
							currentPlaylist = expandedPlaylist;
							
							// The expanded broadcast carries the playlist id, not the filename.
							broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						} // if
						
						// Saving runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						} // if

					} //
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} //
					
				}
				else {
					// With no current playlist there is nothing to expand; the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} //
			else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent reaches the worker thread.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME"));
			} //
			else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		} // if
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     *
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null && "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio259001.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Must be accessed from onStartCommand() instead of onHandleIntent()
			// so it gets executed immediately in an async way.
			// onHandleIntent() queues service execution calls.
			cancelled = true;
			// Unlike onDestroy(), this also cancels a save in progress.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // if
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			} // if
			
			// stopSelf() leads to onDestroy(), which repeats the cancellation for the loader and
			// the expander.
			stopSelf(); // Tells the Service to stop itself.
		} // if
			
		// The super call still queues the intent for onHandleIntent(), where CANCEL reaches an
		// empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
