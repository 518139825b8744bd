/*
 * Runs playlist work on the service's background thread, one queued intent at a time: LOAD reads a
 * saved playlist, EXPAND adds tracks from string-array resources, and SAVE writes the current
 * playlist to a file. Each step records its progress as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can poll it through the static isLoading,
 * isSaving and isExpanding checks. Results are announced by broadcasts. The loaded or expanded
 * playlist is kept in a static field that the next EXPAND or SAVE reads, so a LOAD normally has to
 * come first. CANCEL is handled on arrival in onStartCommand, not in the queue.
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
 * The service is driven only by intents whose action is one of the four ACTION_ constants; any
 * other action falls through onHandleIntent and does nothing.
 */
public class Audio263948_PlaylistManager extends IntentService {

    private static final String BROADCAST_ACTION_PREFIX = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.";
    private static final String ACTION_PREFIX = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.action.";
    /**
     * The status is stored under this preferences file name, so a status written by one service
     * instance is still readable after that instance is destroyed.
     */
    private static final String PREFERENCES_NAME = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String PREFERENCE_STATUS = "STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so it outlives the service instance; LOAD and EXPAND replace it only on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;         // set when a CANCEL action arrives in onStartCommand

    public Audio263948_PlaylistManager() {
        super(Audio263948_PlaylistManager.class.getSimpleName());
        // The in-memory status starts as UNKNOWN; the stored preference is left alone until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Returns null when the playlist is missing, stale, cancelled or could not be read.
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stays null on every path except a fresh, successful load.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {
                // The time is taken before load(), so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A failed or cancelled load leaves the status unchanged here, still LOADING, and
                // returns null; the caller then reports cancellation or broadcasts NOT_LOADED.
                if (!playlistLoader.isFailed() && !playlistLoader.isCancelled()) {
                    final long age = now - playlistLoader.lastModified;

                    // A maxAgeMillisecs of 0 or less turns off the age check. With the one-day
                    // default of 86,400,000 ms, a file saved 25 hours ago (age 90,000,000) is
                    // STALE. A negative age, from a file time later than now, is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND with no stack trace; other I/O errors
                // are printed and reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads only the persisted value, so it works from any context without a running service. Enum
     * valueOf throws IllegalArgumentException if the stored string matches no constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Already wrapped in an IntentService. No need to create another thread.
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name is rejected before any I/O, and the error broadcast then
        // carries ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {

                try {
                    playlistLoader.save(this, fileName);
                    // The status is set before the broadcast, so a receiver that calls getStatus
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    // Keeps the status in memory and stores it in the shared preferences.
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREFERENCE_STATUS, status.name());
                // commit() writes synchronously, so the new status is visible to getStatus calls
                // as soon as this returns.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers set the error status first. A
     * null file name or playlist id is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
        // with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; loading and expanding are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // The loader's state is set directly; the loader is expected to check it and stop.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no handling.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // If the caller gives no maximum age, one day applies.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // The cancel flag from onStartCommand takes priority over the load result, so a
                // playlist loaded just before a CANCEL is dropped and currentPlaylist keeps its
                // old value.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result that was not cancelled is reported with the status it left
                    // behind, such as STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed
                    // load.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever the last successful LOAD or EXPAND left in the static field.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String playlistId = playlist.id;
                // Missing resource IDs default to 0; getStringArray throws
                // Resources.NotFoundException for an ID that names no string array, so all four
                // must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns the save off. A null file name does not, but
                // savePlaylist then rejects it and reports ERROR_SAVING after the EXPANDED
                // broadcast.
                final boolean saveAfterExpanding = (!("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The constructor takes only id and title, so the remaining fields are
                            // copied for the expanded playlist to keep them.
                            playlistExpander.loadMode = playlist.loadMode;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.ownerClassName = playlist.ownerClassName;

                            // addTracks receives the four arrays together, so they are expected to
                            // line up by index, one entry per track.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after build(), so a cancel during addTracks discards
                // the expanded playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one only when it was built
                        // and not cancelled.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // Saving runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself; setting it here as well keeps the status
            // SAVING if savePlaylist rejects nothing and only then starts writing.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // Saves the static current playlist; if nothing was loaded it is null and the save
            // fails with ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach
     * work already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared in this instance, so every later LOAD or EXPAND
                // handled by it is reported as cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here; when onHandleIntent reaches it, the CANCEL
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
