/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Progress is kept both in a
 * volatile field and under one key in private shared preferences, so other components can query it
 * through the static helpers without a reference to the service. The most recently loaded or
 * expanded playlist lives in a static field shared across service instances; EXPAND and SAVE work
 * on that playlist, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is acted on
 * in onStartCommand on the main thread, which flags the running tasks, and onHandleIntent checks
 * those flags after each long step.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio258997_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file holding the status; setStatus and readStatus must use the same
     * name or the static helpers read nothing.
     */
    protected static final String PLAYLIST_PREFS_NAME = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError also copies it into its
     * intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // current(=most recently loaded and/or expanded) playlist:
    private static Playlist currentPlaylist = null;
    /**
     * Set to true only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND
     * branches.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for the current load or save so the main-thread cancel paths can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Audio258997_PlaylistManager() {
        super("Audio258997_PlaylistManager");
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the file's playlist only when the loader neither failed nor was cancelled and the
     * file is fresh; otherwise returns null, leaving the status at STALE, NOT_FOUND,
     * ERROR_LOADING, or at the caller's LOADING when the loader reports failure or cancellation
     * without an exception.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask == null) {
            return null;
        }
        try {
            // Taken before the read, so age is measured from the moment the load started.
            final long now = System.currentTimeMillis();
            loadTask.load(this, filename);
            if (!loadTask.isCancelled() && !loadTask.isFailed()) {
                // Example: with the default one-day limit of 86,400,000 ms, a file last modified
                // 90,000,000 ms before now is STALE and no playlist is returned; a negative age,
                // meaning a modification time in the future, is also treated as stale.
                final long age = now - loadTask.lastModified;  // in millisecs
                // a max age of 0 or less disables the staleness check
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so any Context can query it; UNKNOWN when
     * nothing was stored, and valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            loadedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return loadedStatus;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio258997_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or null or empty filename gives ERROR_SAVING and an error broadcast without
     * touching any file; otherwise the playlist is written through a loader that wraps it.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in loadTask so a CANCEL can still flag it, while onDestroy leaves it running
        // because the status is SAVING.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }
        try {
            loadTask.save(this, filename);
            // Set before broadcasting, so a receiver that calls readStatus already sees SAVED.
            setStatus(PlaylistStatus.SAVED);

            // broadcast the filename of the saved playlist:
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns the new status is visible to readStatus
     * in other components; blocking is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so the failure status must be set before calling; every
     * call site in this class does so. The filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String plid) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
        }
        if (plid != null) {
            errorIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID", plid);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus from any service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only a load or an expansion is cancelled here. A save that is in progress is allowed to finish.
        if (status != PlaylistStatus.SAVING && loadTask != null
                && (loadTask.isPending() || loadTask.isRunning())) {
            // Marking the loader CANCELLED lets the LOAD branch report CANCELLED_LOADING once
            // loadPlaylist returns.
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion is cancelled whatever the status, including while its follow-up save runs.
        if (expandTask != null &&
                (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to handle.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is one day; an explicit value of 0 or less turns the
            // staleness check off.
            long maxAgeMillis = intent.getLongExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Runs synchronously on the worker thread, so a CANCEL can arrive while it reads.
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // if the service or a task was cancelled while we were reading, bail out:
            if (cancelled
                    || (loadTask != null && loadTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                // A cancel seen after the read discards any playlist read, so currentPlaylist
                // keeps its previous value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers calling getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else {
                // The status extra tells the receiver why nothing was loaded, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }

        } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.action.EXPAND".equals(action)) {

            // Persisted first so isExpanding and isLoadingOrExpanding return true while the tracks
            // are built.
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the static playlist; with none, the branch ends with
            // ERROR_EXPANDING and an error broadcast carrying no ids.
            final Playlist compactPlaylist = currentPlaylist;
            String plid = null;
            if (compactPlaylist != null) {
                plid = compactPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // All four extras must name string-array resources; getStringArray throws
            // Resources.NotFoundException for an id that does not resolve, such as the default 0.
            final int playlistFilesResId = intent.getIntExtra(
                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID", 0);

            final int titlesResId = intent.getIntExtra(
                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID", 0);

            final int descResId = intent.getIntExtra(
                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

            final int trackTypesResId = intent.getIntExtra(
                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            final String filename = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
            // Saving needs the boolean extra set and a filename that is not empty; a null filename
            // passes this test and savePlaylist then reports ERROR_SAVING.
            final boolean saveExpandedPlaylist = !"".equals(filename) &&
                    intent.getBooleanExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            final Playlist expandedPlaylist;
            final Resources r;

            final String playlistId = compactPlaylist != null ? compactPlaylist.id : null;
            // A cancel before building skips the resource reads entirely and reports the compact
            // playlist's id.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                expandedPlaylist = null;
                return;
            } else if ((compactPlaylist == null) ||
                    (r = getResources()) == null) {
                expandedPlaylist = null;
            } else {
                // The expander gets the compact playlist's id and title, then its load, shuffle
                // and repeat modes and owner class, so the expanded playlist keeps them.
                expandTask = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
                if (expandTask != null) {
                    // The four arrays are passed to addTracks in this same order: files, titles,
                    // descriptions, track types.
                    String[] fnames = r.getStringArray(playlistFilesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descrs = r.getStringArray(descResId);
                    String[] trackTypes = r.getStringArray(trackTypesResId);
                    // copy the compact playlist's properties to the expander
                    Playlist.PlaylistExpander expander = expandTask;
                    expander.loadMode = compactPlaylist.loadMode;
                    expander.shuffleMode = compactPlaylist.shuffleMode;
                    expander.repeatMode = compactPlaylist.repeatMode;
                    expander.ownerClassName = compactPlaylist.ownerClassName;
                    expandedPlaylist = expander
                            .addTracks(fnames, titles, descrs, trackTypes)
                            .build();
                } else {
                    expandedPlaylist = null;
                }
            }
            // Checked after addTracks().build() because a CANCEL can arrive from onStartCommand during
            // expansion.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plid);
            } else if (expandedPlaylist != null) {
                // EXPANDED is set and currentPlaylist replaced before the broadcast, so receivers
                // see both; the compact playlist is no longer held here afterwards.
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(broadcastIntent);
                }
                if (saveExpandedPlaylist) {
                    // Runs on the same worker thread after the EXPANDED broadcast, moving the
                    // status on to SAVING and then SAVED or ERROR_SAVING, so a receiver reading
                    // the status may already see one of these.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Reached when getResources returned null or the expander built no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plid);
            }

        } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is current; savePlaylist sets SAVING again and handles a
            // null playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            final Playlist savePlaylist = currentPlaylist;
            final String filename = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME");
            savePlaylist(savePlaylist, filename);

        } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, so a CANCEL takes effect
        // while the worker thread is still busy with an earlier request; stopSelf then asks the
        // service to stop, which reaches onDestroy and its own cancellation.
        if (intent != null && "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // Hands every intent, CANCEL included, to IntentService to be queued for onHandleIntent,
        // where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
