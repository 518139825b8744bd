/*
 * Runs playlist loading, expanding and saving on a background worker, one request at a time, and
 * reports each outcome by broadcast. Callers start it with ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE intents, and each action reads or replaces the static currentPlaylist. Every step
 * records a PlaylistStatus in this instance and in shared preferences, so other components can
 * query progress through the static helpers without binding to the service. ACTION_CANCEL is acted
 * on as soon as it is delivered, while the other actions wait their turn in the queue; it marks
 * any running loader or expander as cancelled and stops the service.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265126_PlaylistManager extends IntentService {
	private static final String PREFS = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Default freshness limit of one day, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_CACHED_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_LOAD =
		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL =
		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.ERROR";
	/**
	 * Static, so it outlives a single service instance and is the hand-off point between a load, a
	 * later expand and a later save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader for both loading and saving; cancellation in onStartCommand and onDestroy
	 * acts on whichever of these was created last.
	 */
	private volatile Playlist.PlaylistLoader storeTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Only ever set to true, so once a cancel arrives, every request still queued on this instance
	 * reports cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio265126_PlaylistManager() {
		super("Audio265126_PlaylistManager");
	}
	
	/**
	 * Returns the stored playlist only when it loaded without cancellation or failure and is fresh
	 * enough; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long max_cached_age_millisecs) {
		Playlist result = null;
		storeTask = new Playlist.PlaylistLoader();
		if (storeTask != null) {
			try {
				// The time is taken before loading, so a slow load does not make the file look
				// older.
				long now = System.currentTimeMillis();
				storeTask.load(this, filename);
				if (!storeTask.isCancelled() && !storeTask.isFailed()) {
					long age = now - storeTask.lastModified;
					// A non-positive limit turns the age check off. With a limit of 86,400,000 ms
					// and a file written two days ago, the age is 172,800,000, which is greater,
					// so the result is STALE. A negative age means the modification time is after
					// now, and that is treated as stale too.
					if (max_cached_age_millisecs > 0L && (age < 0L || age > max_cached_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = storeTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * On success it sets SAVED and broadcasts the filename; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storeTask = new Playlist.PlaylistLoader(playlist);
			if (storeTask == null) {
				return;
			}
			try {
				storeTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent msg = new Intent();
				msg.setAction(BROADCAST_PLAYLIST_SAVED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				msg.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(msg);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Attaches the status at the time of the call, so setStatus must run before this to report the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(msg);
	}
	
	/**
	 * commit() writes synchronously, so by the time this returns, a getStatus call from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted value rather than a field, so it works from any context and reports
	 * UNKNOWN if no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result =
				PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A running save is not cancelled, so the file write can finish; loads and expansions that are
	 * pending or running are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (storeTask != null && (storeTask.isPending() || storeTask.isRunning())) {
				storeTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread for each queued intent, and requests are handled strictly one
	 * after another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long max_cached_age_millisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_CACHED_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_cached_age_millisecs);
					// Cancellation is checked before the result, so a playlist that loaded before
					// the cancel arrived is still reported as CANCELLED_LOADING and is not stored.
					if (cancelled || (storeTask != null && storeTask.isCancelled())
						|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							msg.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(msg);
						}
					}
					else {
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(msg);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion rebuilds the current playlist from four parallel resource string
				// arrays whose IDs come from the intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlist_id = playlist.id;
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save. A missing filename still reads the flag,
					// and if it is true, savePlaylist then reports ERROR_SAVING.
					boolean save_after_expand = "".equals(filename)
						? DEFAULT_SAVE_AFTER_EXPANDING
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							DEFAULT_SAVE_AFTER_EXPANDING);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expandTask =
									new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expandTask != null) {
									String[] files = res.getStringArray(files_res_id);
									String[] titles = res.getStringArray(titles_res_id);
									String[] descs = res.getStringArray(descs_res_id);
									String[] types = res.getStringArray(types_res_id);
									Playlist.PlaylistExpander expander = expandTask;
									// Playback modes and the owner class name are copied so the
									// expanded playlist behaves like the one it replaces.
									expander.loadMode = playlist.loadMode;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expander.ownerClassName = playlist.ownerClassName;
									expanded = expander.addTracks(files, titles, descs, types).build();
								}
							}
						}
					}
					// The expander's own cancel flag is checked after building, because a cancel
					// can arrive while addTracks is running.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the expanded version.
							currentPlaylist = expanded;
							msg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(msg);
						}
						// The save runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVED or ERROR_SAVING.
						if (save_after_expand) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent is delivered, before it is queued, which lets a
	 * cancel reach work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Setting the flag first makes requests still in the queue see the cancel even when no
			// task exists yet.
			cancelled = true;
			if (storeTask != null) {
				storeTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		// Cancel intents are still passed on, so they are queued and reach onHandleIntent, where
		// they do nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
