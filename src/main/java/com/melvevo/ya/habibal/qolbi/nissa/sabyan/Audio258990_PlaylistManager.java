/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome with a broadcast intent. Each step goes through setStatus, which writes the
 * PlaylistStatus to a volatile field and to private SharedPreferences, so other components can
 * poll it with the static readStatus helpers without binding to the service. A loaded or expanded
 * playlist is kept in a static field, and the next expand or save acts on it, so one of those (or
 * setCurrentPlaylist) must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which sets flags that the worker checks after each step.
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

public class Audio258990_PlaylistManager extends IntentService {

	public Audio258990_PlaylistManager() {
		super("Audio258990_PlaylistManager");
	}
	/**
	 * Static so that it outlives each service instance, which is stopped once its queue is empty;
	 * expand and save requests read it, and successful load and expand requests replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a cancel intent and never cleared in this instance, so any load or expand
	 * handled by the same instance afterwards reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written; the error and not-loaded broadcasts carry it, and
	 * onDestroy reads it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return Audio258990_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough. With maxAgeMillis one day
	 * (86,400,000) and a file last modified two days ago, diff is 172,800,000, so the status
	 * becomes STALE and null is returned. A modification time in the future (diff < 0) also counts
	 * as stale. A value of 0 or less turns the age check off. A cancelled or failed loader returns
	 * null without setting a status, so the status stays LOADING.
	 */
	@SuppressWarnings("null") 
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) { return loadedPlaylist; }
		try {
			// Taken before the load so that time spent loading does not count toward the file's
			// age.
			long timestamp = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			if (loader.isCancelled() || loader.isFailed()) { return loadedPlaylist; }
			long diff = timestamp - loader.lastModified;
			if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
	    }
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, outside the worker thread
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Marks the loader cancelled by writing its state directly; the worker sees
					// this through isCancelled after load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, so it also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; the preferences name and key must match
	 * the ones setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(
				settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
        }
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio258990_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean error = false;
		// A missing playlist or a null or empty filename skips the save and goes straight to
		// ERROR_SAVING.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save; onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) { return; }
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", playlistFilename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps the error status and broadcast below for the failure paths
				// only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences settings = getSharedPreferences(
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor settingsEditor = settings.edit();
		    if (settingsEditor != null) {
	            settingsEditor.putString("STATUS", value.name());
	            // commit writes synchronously, so the stored status is already up to date when the
	            // broadcast that follows is received.
	            settingsEditor.commit();
		    }
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Stop a running load or expansion; a running save is left alone
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
				(loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.action.LOAD".equals(action)) {
			// The file's age limit defaults to one day when the intent does not set it.
			setStatus(PlaylistStatus.LOADING); 
			final String playlistFilename = intent.getStringExtra(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
			final long maxAgeMillis = intent.getLongExtra(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS);
			if (playlistFilename != null && !"".equals(playlistFilename)) {
				Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader failed, and receivers can tell them apart through the STATUS
					// extra.
					if (loadedPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", playlistFilename);
						sendBroadcast(broadcastIntent);
					} else {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast goes out, so
							// receivers can already get it from getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			}
		} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING); 
			// Expands the current playlist from the string array resources named in the intent
			Playlist basePlaylist = currentPlaylist;
			String origPlaylistId = null;
			Playlist expandedPlaylist = null; 
			if (basePlaylist != null) {
			    origPlaylistId = basePlaylist.id;
				// Each of the four ids must name a string array resource; an id is 0 when its
				// extra is missing.
				int filesResId = intent.getIntExtra(
						"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String expandedPlaylistFilename = intent.getStringExtra(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off, but a null one does not, since
				// "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = 
					!("".equals(expandedPlaylistFilename)) &&
					intent.getBooleanExtra(
						"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);		
				// A cancel that arrived before expansion began ends the request here, before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else {
					if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String [] files = resources.getStringArray(filesResId);
				 				String [] titles = resources.getStringArray(titlesResId);
				 				String [] descriptions = resources.getStringArray(descriptionsResId);
				 				String [] trackTypes = resources.getStringArray(trackTypesResId);
				 				
				 				// The expanded playlist takes its load, shuffle and repeat modes
				 				// and owner class from the base playlist.
				 				expander.loadMode = basePlaylist.loadMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.ownerClassName = basePlaylist.ownerClassName;
								
								expandedPlaylist = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked again after building, because the expander can be
				// cancelled from the main thread while addTracks runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				} else {
				    // Expansion failed
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Make the expanded playlist current and announce it
						if (expandedPlaylist != null &&
							basePlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the base one as current before
								// the broadcast, and a later save request then stores the expanded
								// one.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID",	expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the expanded playlist to the requested file
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					}
				}
			} else {
				// With no current playlist there is nothing to expand, so the error broadcast has
				// neither a filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.action.SAVE".equals(action)) {
			// Set here as well so that a request with bad arguments still passes through SAVING
			// before savePlaylist records ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(),
				intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME"));
		} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.action.CANCEL".equals(action)) {
		    // Nothing to do -- onStartCommand() handles the cancel request
		}
		return;
	}
}
