/*
 * Runs playlist load, expand and save requests as intents handled one at a time on a worker
 * thread, and reports each outcome through broadcasts. onHandleIntent picks a path by action:
 * loadPlaylist, the expansion steps, or savePlaylist. Each step records its progress with
 * setStatus, which keeps the status in a field and also writes it to private shared preferences,
 * so the static getStatus and isLoading/isExpanding/isSaving helpers can read it from any context.
 * The static currentPlaylist holds the last loaded or expanded playlist, and both EXPAND and SAVE
 * start from it, so a load or setCurrentPlaylist must come first. Cancel requests arrive through
 * onStartCommand, which sets the volatile fields and stops the service.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio263962_PlaylistManager extends IntentService {	
	/**
	 * Shared by every instance of the service; a successful LOAD or EXPAND or a call to
	 * setCurrentPlaylist replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	// cancelled is set by onStartCommand when a cancel request arrives
    private volatile boolean cancelled;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy on the main thread can mark a
     * load in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Held for the same reason as playlistStore, so an expansion in progress can be cancelled from
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
	
    // Status of the pending or most recent task
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio263962_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio263962_PlaylistManager");
    }
    
    /**
     * 
     *  Instantiates the PlaylistLoader and tries to load the specified saved playlist, then reads
     * the playlist data.
     * 
     * @param fileName
     *             The filename of the saved playlist.
     * @param maxAge
     *             the maximum age of the playlist, after which it's deemed stale
     */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		// Stays null on every failure, stale or cancelled path, and onHandleIntent then reports
		// the playlist as not loaded.
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Try to load the (possibly saved) playlist
				long now = System.currentTimeMillis();
				// The time is read before loading, so the age is measured from the start of the
				// request; load fills lastModified, which is checked below.
				playlistStore.load(this, fileName);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// Returns without changing the status, so it stays LOADING; onHandleIntent
					// then sees the loader's cancelled state and reports CANCELLED_LOADING.
					return null;
				}
				// If maxAge is OK...
				long age = now - playlistStore.lastModified;
				// A maxAge of zero or less turns the check off, and a timestamp in the future
				// counts as stale. Example: maxAge 86,400,000 and a file modified 90,000,000 ms
				// before now give age 90,000,000 > maxAge, so the result is STALE and no playlist.
				if (maxAge > 0 && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// ... Read and build the playlist
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, which onHandleIntent passes on in the
				// PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works from other components. It returns
	 * UNKNOWN when no status has been stored; the preference file name must match the one in
	 * setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the base playlist for EXPAND or SAVE without loading one from a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Instantiate the PlaylistLoader to save the playlist
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				// Set status and broadcast result
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);							
				intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				// The early return stops the error status and error broadcast below from following
				// a successful save.
				return; // SUCCESS
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates the field and the preferences; commit writes the preferences synchronously, so a
	 * receiver that calls getStatus after a broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so receivers can tell which failure occurred; the file name
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);							
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// While the status is SAVING the loader is left alone, so a save in progress is not marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }
    
    /**
     * @param intent
     *            the received intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD requires a file name; the maximum age is optional.
            if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.action.LOAD".equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		
        		// Get the parameters
        		String fileName = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");				
        		// Defaults to one day, 86,400,000 ms.
        		long maxAge = intent.getLongExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        		
            	// An empty or missing file name fails at once with ERROR_LOADING, before any
            	// loader is created.
            	if (fileName == null || "".equals(fileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            	} else {
            		// Cancellation is checked after the load, because onStartCommand can set the
            		// flags on the main thread while the load runs.
            		Playlist playlist = loadPlaylist(fileName, maxAge);
	            	// Check for a possible cancellation request
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
		        		// Broadcast the result, if any
		        		if (playlist != null) {
		        			if (playlist != null) {
		        				// Playlist loaded successfully
		        				Intent broadcastIntent = new Intent();
		        				broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							
		        				// Published before the broadcast, so receivers can fetch it with
		        				// getCurrentPlaylist.
		        				currentPlaylist = playlist;
		        				broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", fileName);
		        				sendBroadcast(broadcastIntent);
		        			}
		        		} else {
		        			// Error loading playlist
		        			Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The status is the reason loadPlaylist left, such as STALE, NOT_FOUND
		        			// or ERROR_LOADING.
		        			broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
		        			broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", fileName);
		        			sendBroadcast(broadcastIntent);
		        		}
					}
            	}
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.action.EXPAND".equals(action)) {
	        	// Set status to Expanding and get current playlist
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expansion starts from the current playlist; with none set, it ends in
	        	// ERROR_EXPANDING with no file name or id.
	        	Playlist basePlaylist = Audio263962_PlaylistManager.currentPlaylist;
	        	
	        	// Parse parameters passed with the intent
	        	String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String fileName;
				boolean saveAfterExpanding;
				Playlist newPlaylist = null;
				
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// Get the resource IDs of the string arrays that make up the playlist
					filesResId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty file name and the flag; a null file name passes
					// this test, but savePlaylist then fails with ERROR_SAVING.
					saveAfterExpanding = ! "".equals(fileName) && intent.getBooleanExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	
	        		// Covers a cancel request that arrived before expansion started.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, basePlaylist.id);
	        			return;
	        		} else if (basePlaylist != null) {
	        			Resources res = getResources();
	        			if (res != null) {
	        				// The expander takes the base playlist's id and title, and the lines
	        				// below copy its modes and owner, so the expanded playlist keeps the
	        				// base settings.
	        				playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
	        				if (playlistExpander != null) {					
	        					// Get the String arrays from their respective locations
	        					String[] audioFiles = res.getStringArray(filesResId);
	        					String[] trackTitles = res.getStringArray(titlesResId);
	        					String[] trackDescriptions = res.getStringArray(descriptionsResId);
	        					String[] trackTypes = res.getStringArray(trackTypesResId);
	        				
	        					// Expand loaded playlist
	        					playlistExpander.loadMode = basePlaylist.loadMode;
	        					playlistExpander.shuffleMode = basePlaylist.shuffleMode;
	        					playlistExpander.repeatMode = basePlaylist.repeatMode;
	        					playlistExpander.ownerClassName = basePlaylist.ownerClassName;
	        					// The four arrays are passed side by side to addTracks: files,
	        					// titles, descriptions and track types.
	        					newPlaylist = playlistExpander.addTracks(audioFiles, trackTitles, trackDescriptions, trackTypes).build();
		        			}
	        			}
	        		}
	        		
	        		// Covers a cancel that arrived while the tracks were being added or built.
	        		if (playlistExpander != null && playlistExpander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		} else if (newPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			if (newPlaylist != null) {
	        				// Broadcast the expanded playlist
	        				Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							
	        				// The new playlist replaces the current one before the broadcast, as
	        				// in LOAD.
	        				Audio263962_PlaylistManager.currentPlaylist = newPlaylist;
	        				broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
	        				sendBroadcast(broadcastIntent);
	        			}
	        			
	        			// If requested, now save the resulting playlist to disk
	        			if (saveAfterExpanding) {
	        				// Saving runs after the EXPANDED broadcast, and its own SAVING, SAVED
	        				// or ERROR_SAVING status replaces EXPANDED.
	        				savePlaylist(newPlaylist, fileName);
	        			}
	        			
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
	        	} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	            }
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVE writes currentPlaylist; if none is set, savePlaylist ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
	        	String fileName = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
	        	savePlaylist(Audio263962_PlaylistManager.currentPlaylist, fileName);
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        // Handled here because onHandleIntent runs queued intents one after another, so a
	        // CANCEL queued behind a running task would only be handled after that task ends.
	        if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (playlistStore != null) {
	        		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	// Stopping the service leads to onDestroy, which also cancels any loader or
	        	// expander still running.
	        	stopSelf();
	        }
    	}
    	// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
