/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome by broadcast. A loaded or expanded playlist is kept in a static field that
 * other code reads and replaces through getPlaylist and setPlaylist, so it outlives the service.
 * Each PlaylistStatus is written both to a field and to shared preferences, which lets the static
 * is-methods check progress from any context. A CANCEL request is acted on in onStartCommand on
 * the main thread, where it flags the running loader or expander while the worker is still busy.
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
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link com.melvevo.ya.habibal.qolbi.nissa.sabyan.Playlist} instances on
 * a background thread.
 */

public class Audio258984_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist survives after the service stops itself; EXPAND takes it as input and
	 * SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread to cancel work. The loader field is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * The last status set here; broadcastError copies its name into the STATUS extra, so callers
	 * set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio258984_PlaylistManager() {
		super("Audio258984_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, not found, unreadable or stale, and the
	 * status records which. A maxAgeMillis of 0 or less disables the age check. A save time later
	 * than now counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read starts. With the default one-day limit, a file
				// saved 25 hours earlier gives a diff of 90,000,000 ms, which exceeds 86,400,000,
				// so the result is STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A load that ends cancelled, or failed without an exception, sets no status here
				// and leaves whatever the caller set, such as LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long diff = now - loader.lastModified;
					if (maxAgeMillis > 0 &&
							(diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reads the status that setStatus last stored. Because valueOf is used, the stored text must
	 * be a PlaylistStatus constant name, and UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails without touching storage; when
		// filename is null the error broadcast carries no FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Because this replaces the loader field, onDestroy sees this loader and skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Send notification that playlist saved successfully
					Intent intent = new Intent();
					intent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made from another component after this
		// returns sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so a caller that waits on either one treats an
	 * expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is flagged only when the status is not SAVING, so a save
		// under way is left alone; a running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you
	 * should not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context
	 *            #startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
				// Without a MAX_AGE_MILLISECS extra the limit is one day; a value of 0 or less
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					// Bad filename, so broadcast an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// The cancel flag, or a cancelled loader or expander, takes priority over any
					// result, so a playlist loaded just before a cancel is dropped and not stored.
					if (cancelled ||
							(loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed without an exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getPlaylist get the new one; the status stays FRESH, as
							// set in loadPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// The id is captured before expansion so that error broadcasts can name the
					// playlist that was to be expanded.
					final String origPlaylistId = playlist.id;
					// Each of the four resource ids must name a string array; 0 is used when its
					// extra is absent.
					final int filesId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, and the later save then reports
					// ERROR_SAVING.
					final boolean saveExpanded = !"".equals(filename) &&
							intent.getBooleanExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;
					
					// The cancel flag is checked only here, before any work starts; a cancel that
					// arrives during addTracks is caught by the expander check below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) { // Playlist is ready for expanding
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descs = r.getStringArray(descsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								// Copy the playlist's shared properties to the expander
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;
								newPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else if (newPlaylist == null) {
						// Could not expand playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Playlist expanded successfully
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers see the expanded playlist;
							// the broadcast carries the new playlist's id.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving after a successful expansion moves the status on from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveExpanded) {
							savePlaylist(newPlaylist, filename);
						}
					}
				} else {
					// No playlist available to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets the final SAVED or ERROR_SAVING status; a null static playlist
				// is reported as a save error.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME"));
			} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so cancellation is applied here to reach work already in progress; stopSelf
			// then stops the service.
			if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
