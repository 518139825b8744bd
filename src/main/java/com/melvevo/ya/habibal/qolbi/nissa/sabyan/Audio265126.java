/*
 * Shows a list of audio tracks with player controls, and drives playback through a bound
 * AudioService whose broadcasts keep the title, seek bar, buttons and list rows in step. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved by the
 * Audio265126_PlaylistManager service. Results from that service arrive as broadcasts that replace
 * the playlist and hand it to the player. Shuffle and repeat modes are kept in shared preferences
 * and copied onto both the activity's playlist and the player's. Row context menus lead to a
 * permission chain before setting a ringtone, notification or alarm sound, and also to sharing,
 * track-info dialogs and cache downloads. Service binding and receiver registration happen in
 * onStart and are undone in onStop.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button, and as the row click and row context-menu
 * listener that the AudioListAdapter is given in refreshList.
 */
public class Audio265126 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * -1 marks the label resource id as not yet resolved; onCreate resolves it once, and the share
     * actions use it for the fallback display name.
     */
    int labelResId = -1;

    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) is waiting on a
     * permission dialog or the system settings screen; -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * The list position that pendingRequestType applies to, kept across the permission round trip
     * so onRequestPermissionsResult can finish it; reset to -1 together with pendingRequestType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop knows it must unbind.
     */
    private boolean serviceBinding = false;

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Initial tint for active controls; applyToolbarTheme overwrites it from the toolbar theme or
     * the palette colour.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarTheme starts
     * it equal to activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These flags gate the context-menu entries and the toolbar share action; all of them start
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled on each blink tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted by the track-info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Connection to AudioService: on connect it adopts the service, refreshes the controls and
     * reconciles the two playlists; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() is taken once here and kept in
            // audioService until onDestroy.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The seek bar can only be filled in once the service is known, since its range and
            // position come from the service.
            updateSeekBar();

            // Pause is shown by blinking the current time, so a service that is already paused
            // when we connect starts the blink at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // If we currently have a playlist, make sure the player is using it
            if (playlist != null && audioService != null) {
                // A service without a playlist (null or empty) takes ours, starting from offset 0
                // and without autostart, so binding never starts playback by itself.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The player already uses this playlist, so use the player's instance
                    playlist = servicePlaylist;
                    // Adopting the service's instance means later index changes made by the player
                    // show up in our list without copying.
                    audioService.playlistOffset = 0;
                    audioService.setAutoStart(false);

                    // The adapter is switched to the same instance so the rows draw the track the
                    // player is actually on.
                    AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Set false in onCreate; when it is true, the first track is played and the flag
                // is cleared so this happens only once.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Icons follow the modes stored in preferences, not the service's own state.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBinding is left true so onStop still calls unbindService for this binding.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player's broadcasts onto the controls and the list; registered in onStart and
     * removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are ignored, so another screen's playback
            // never changes this screen's title or seek bar.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.STATE");
                intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: shows the pause button, stops any blink and rewinds the progress
                    // display to 0:00 before the new track's duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped: rewinds the seek bar and shows the play button. The title is
                    // cleared unless it already shows the no-track text, so that text is kept.
                    case Stopped:
                        resetSeekBar();
                        updateControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateSeekBar reloads the duration and restarts the one-second
                    // position polling.
                    case Playing:
                        updateSeekBar();
                        updateControls(true);
                        stopBlink();
                        break;
                    // Paused: shows the play button and blinks the current time.
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change rebinds all rows, because the adapter's rows may reflect the
                // playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which updateSeekBar
                // takes from getDuration.
                if (seekBar != null) {
                    int extraPosition = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(extraPosition);
                    setTimeCurrent(TimeFormat.format(extraPosition));
                }
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extraTitle = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.NOW_PLAYING_TEXT");
                // A missing or empty title shows the no-track text. A real title that arrives
                // while the player is stopped is blanked, unless the no-track text is already
                // showing.
                if (extraTitle == null || extraTitle.length() == 0) {
                    extraTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    extraTitle = "";
                }
                setTrackTitle(extraTitle);
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a broadcast without a message leaves the title as
                // it was.
                String extraMessage = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ERROR_MESSAGE");
                if (extraMessage != null) {
                    setTrackTitle(extraMessage);
                }
            }
        }
    }

    /**
     * Held so onStop can unregister exactly the instance onStart registered, then null so the next
     * onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; CacheSyncTask and the download, cancel, reset and delete menu
     * actions read it and fall back to service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheStore cacheStore;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles results from the playlist manager service: a loaded or expanded playlist replaces
     * ours, a failed load triggers an expand, and an expand error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the player has no playlist
                // or holds the same logical playlist, meaning the player must be given the new
                // instance.
                boolean playlistSelected = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences, so a reloaded playlist keeps the user's shuffle
                // and repeat choice rather than what was stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through a static slot, not through the intent;
                // a null there leaves the current playlist untouched.
                Playlist newPlaylist = Audio265126_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The player's current index is carried into the new playlist first, then the
                    // list is rebound to it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is written back through the manager's SAVE action;
                    // the expand branch below skips this because expandPlaylist asks the manager
                    // to save after expanding.
                    savePlaylist();

                    if (playlistSelected) {
                        // We were playing this playlist, so reset the playlist in the player
                        audioService.setPlaylist(playlist);
                        // Offset 0 matches every other place the player is given a playlist here.
                        audioService.playlistOffset = 0;
                    }

                    updateSeekBar();

                    // Restores the paused blink, which replacing the playlist would otherwise
                    // leave off.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        // The player's playlist is the selected playlist
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so a fresh expansion is requested; it
                // reports back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as PLAYLIST_LOADED, except that the playlist is not saved
                // again here.
                boolean playlistSelected = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio265126_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistSelected) {
                        // We were playing this playlist, so reset the playlist in the player
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                // The spinner is hidden even when the manager has no playlist, so a finished
                // expansion never leaves it spinning.
                hideRefreshMenu();
            } else if (!"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached for the manager's ERROR action; the STATUS extra names a PlaylistStatus
                // constant, and valueOf throws for an unknown name.
                String statusName = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion needs a UI change here, namely stopping the
                        // refresh spinner that expandPlaylist started.
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each tick from the controller flips the current-time view between visible and invisible;
     * nothing happens until the view has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Called when the player is paused, from the connection, the state receiver and the playlist
     * receiver.
     */
    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The view is forced visible after stopping, so the blink cannot end on a hidden frame; when
     * the time view has not been looked up yet, the controller is left running.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist shown in the list; it may be swapped for the player's own instance or for one
     * delivered by the playlist manager.
     */
    private Playlist playlist;

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private MenuItem refreshItem;
    private boolean startProgress;
    private boolean needRefresh;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared checker using the
        // "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265126_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved track-info and status state, then either
     * starts a playlist load through the manager or builds the playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean restoringTrackInfo;

        setToolbarTitle(R.string.Audio265126_activity_title);

        // The controls come from a ViewStub; with NO_ID as the inflated id, the inflated layout
        // keeps the id given in its own file.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updateControls toggles them
        // often; the other buttons only need their listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // There is no null check, so the layout must contain the recycler; later methods call
        // recyclerView.getAdapter() directly.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the label resource id is not resolved yet.
        if (labelResId == -1) {
            labelResId = AppLabel.getLabelResId(this);
        }

        // Restoring state: a pending track-info fetch or an open track-info dialog sets
        // restoringTrackInfo, which changes the max age passed to the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key must match the one written in onSaveInstanceState.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring even when the dialog was not yet showing.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back on screen right away, without waiting for the player
            // to broadcast it.
            if (statusText != null) setTrackTitle(statusText);

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored so onCreateOptionsMenu knows whether to keep the refresh item while the
            // manager is still busy from before.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // No automatic first-track playback is requested by a fresh create.
        pendingPlaylistRefresh = false;

        // If the load/expand service isn't running
        if (!Audio265126_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track type and file arrays
            // alone.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio265126_track_types,
                R.array.Audio265126_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age passed to the load is one day (86,400,000 ms) on a normal start,
                // and 0 when a track-info fetch or dialog is being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, and the manager is not involved at all.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio265126/playlist_740167_495624_265126";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio265126_track_files,
                    R.array.Audio265126_track_titles,
                    R.array.Audio265126_track_descriptions,
                    R.array.Audio265126_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The owner class name is stored on the playlist along with the persisted shuffle
                // and repeat modes.
                resourceExpander.ownerClassName = getClass().getName();

                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is still busy from before, so no new load is started. On a fresh start
            // the refresh flag is worked out here, since no saved state supplied it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio265126_track_types,
                    R.array.Audio265126_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio265126_PlaylistManager.isExpanding(this)) {
                // The spinner is only shown for expansion; a plain load in progress shows nothing.
                showRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is remembered in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the active colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Kept so onPrepareDialog can fill the track-info dialog and onSaveInstanceState can read its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the contents of the track-info dialog (id 2) and are saved and
     * restored with the instance state, so a recreated activity shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be on screen; cleared by its OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; set before showDialog(3) and cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream whose last metadata lookup failed; volatile because it may be written off the UI
     * thread.
     */
    volatile String lastBadUri;

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 is the fetching progress dialog.
     * Each is built once here and refreshed by onPrepareDialog every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies one through setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Clearing the flag stops onSaveInstanceState from asking for the
                            // dialog back after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item. removeDialog drops the cached
                // dialog, so the next showDialog(3) builds it again and onPrepareDialog starts a
                // fresh fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For id 2 fills each section from the trackInfo* fields; for id 3 starts the fetch that suits
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // When the flag is false the dialog is left as it was last filled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title placeholder instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                // Each optional section is a heading, a rule line and a text, all shown or all
                // gone together, so an empty artist leaves no orphan heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling earlier would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The fetch starts here rather than in onCreateDialog, so every showing of dialog 3
            // starts a fresh task.
            final AudioItem theItem = pendingItem;
            if (theItem != null) {
                // Live streams get stream metadata instead of file tags.
                if (theItem.type.isLiveStream()) {
                    // Skip the stream whose last lookup returned bad HTML
                    if (isDifferentFromLastBadUri(theItem.uri)) {
                        pendingItem = theItem;
                        // The listener is told about the activity and the item so it can report
                        // back through showTrackInfo.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio265126_TrackMetadataLoadListener(this, theItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(theItem.uri);
                    } else {
                        // This stream's last lookup failed, so the dialog is shown with empty
                        // metadata without trying the network again.
                        handler.post(new Audio265126_ShowEmptyTrackInfoRunnable(this, theItem));
                    }
                } else {
                    pendingItem = theItem;


                    // Packaged assets are read through a file descriptor; other items are fetched
                    // by uri.
                    if (theItem.isAsset()) {
                        AssetTrackInfoTask fetchTask = new AssetTrackInfoTask(new Audio265126_TrackInfoReceiver(this, theItem));
                        trackInfoTask = fetchTask;
                        try {
                            String inUri = theItem.uri;
                            // Asset uris are relative to the playlist's asset folder when it has
                            // one. For example, folder "a" and uri "b.mp3" open "a/b.mp3".
                            // A playlist still loading after a restart gives no folder.
                            String subfolder = (playlist != null) ? playlist.folder : null;
                            String assetPath;
                            if (subfolder != null && !"".equals(subfolder)) {
                                assetPath = subfolder + "/" + inUri;
                            } else {
                                assetPath = inUri;
                            }

                            // openFd throws IOException when the path cannot be opened, which
                            // lands in the catch below.
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            fetchTask.execute(fd);
                        } catch (IOException ioex) {
                            // On failure the task and item are forgotten before the error is
                            // posted, so a later cancel finds nothing to stop.
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio265126_ShowTrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their info fetched
                        // from their uri.
                        RemoteTrackInfoTask fetchTask = new RemoteTrackInfoTask(new Audio265126_TrackInfoReceiver(this, theItem));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(theItem.uri);
                    }
                }
            } else {
                // Reached when dialog 3 is shown with no item, for example after the fetch was
                // cancelled and the dialog is shown again.
                if (handler != null) {
                    handler.post(new Audio265126_ShowTrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last uri whose metadata lookup failed.
     * While lastBadUri is null, every non-null uri differs.
     */
    private boolean isDifferentFromLastBadUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only while
        // a configuration change is under way.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * When true, refreshList or the service connection plays track 0 once and then clears the
     * flag.
     */
    private boolean pendingPlaylistRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * True when the track arrays need the playlist manager to expand them; it decides between a
     * managed load and a direct build, and whether onStop saves.
     */
    private boolean playlistExpandable;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A fgColor of -1 takes the active colour from the toolbar theme's text colour; any other
     * value is the colour itself. With -1 and no toolbar_theme attribute, activeColor keeps its
     * previous value. The inactive colour equals the active one unless the toolbar theme supplies
     * one.
     */
    private void applyToolbarTheme(int fgColor) {
        if (fgColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, themeResId);
                activeColor = ThemeUtils.getForegroundColor(toolbarContext);
            }
        } else {
            activeColor = fgColor;
        }

        // With no toolbar theme the inactive tint equals the active tint, so the shuffle and
        // repeat icons look the same on and off.
        inactiveColor = activeColor;

        // The theme is looked up again here because fgColor may have skipped the first lookup.
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, themeResId);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarContext, activeColor);
        }

        // Play, pause, prev, next, title and times take the active colour; the shuffle and repeat
        // indicators start with the inactive colour until their update methods run.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * False without a service or a playlist; otherwise true when the player holds the same logical
     * playlist, compared by isSamePlaylist rather than by instance.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M apps may always write system settings; from M on, the user must grant it in
     * the system settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony; when no
     * TelephonyManager is returned, telephony is assumed.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs a bound cache service and a non-empty uri; the check is the existence of the file at
     * the cache path.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and for ringtones a phone. Each failure shows a toast and stops. Example: a streamed
     * item at index 2 shows the live-stream toast.
     */
    private void setRingtone(int trackIndex, int type) {
        String externalState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    // The work itself is done by SetRingtoneService, which gets the item, the
                    // playlist's asset folder and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // The track-info entry is only offered when the row has an item to describe.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a position no longer in the adapter, are ignored.
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the player and starts it at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player holds our playlist it moves itself and broadcasts the change;
                // otherwise only the local selection moves, and the list is rebound to show it.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells the playlist the advance came from the user.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the
                // persisted mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Denied, so the pending request is dropped rather than retried later.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still sees every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request, then asks the user whether to open the system screen that grants
     * permission to write settings.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri makes the system screen open for this app directly.
                            intent.setData(Uri.parse("package:com.melvevo.ya.habibal.qolbi.nissa.sabyan"));
                            startActivityForResult(intent, 50);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining drops the pending request so a later result does not act
                            // on it.
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Stores the pending request, then either asks for storage permission or, when it is already
     * granted, sets the sound at once. The request code equals requestType (1 to 3), which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial the rationale dialog is shown first; it uses the stored
            // pendingRequestType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio265126.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // Callback is onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Request types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Done, so nothing is left pending for the next result callback.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so each request is used once.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancel goes to
     * the separate cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    @Override
    protected void onRestart() {
        // Will call onStart
        super.onRestart();

        // Only a managed playlist is refreshed on return: an expanded-but-unsaved status expands
        // again, and a saved one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio265126_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open, otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private String statusText;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int paletteColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(paletteColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind that is still pending is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // PLAYER_TYPE 0 travel with the bind intent.
            Intent serviceIntent = new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it again, so
        // registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter =
                new IntentFilter("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is part of the filter but matches none of the branches in
            // AudioServiceReceiver.
            receiverFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter =
                new IntentFilter("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // Shows the current position right away when the service is already connected from an
        // earlier start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio265126_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was made, connected yet or not. The receivers are removed here
        // too, so no broadcast reaches a stopped activity.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Explicitly set View references to null to avoid memory leaks
        trackTitleView = null;
        // seekBar is nulled here and looked up again by updateSeekBar on the next start.
        seekBar = null;

        // A spinner left running would have no broadcast to stop it while stopped.
        hideRefreshMenu();
    }

    /**
     * Reconciles the cache service's entries with the playlist and the player off the UI thread,
     * and reports whether any entry changed so that onPostExecute can rebind the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio265126 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
                return Boolean.valueOf(changed);
            }

            // With purging disabled (isPurgingEnabled false), fileExists is always false, so every
            // cached entry is marked uncached.
            boolean purgingEnabled = CachePreferences.isPurgingEnabled();
            // When auto-download is on, entries queued for caching are started by this pass.
            boolean queueUncachedTracks = CachePreferences.isAutoDownloadEnabled();
            boolean isCurrentPlaylist;

            if (activity.audioService != null) {
                // isCurrentPlaylist is true when the player holds this logical playlist.
                isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the player is on another playlist, items are compared with
                // AudioItem.empty() instead of the player's current item.
                AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int itemCount = activity.playlist.size();

                // The loop checks isCancelled on each item, so onStop's cancel ends it part way
                // through.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isNowPlaying = item.isSameTrack(nowPlaying);

                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.completed) {
                                // A completed entry whose file is not on disk is marked incomplete
                                // so its row stops showing it as cached.
                                boolean fileExists = purgingEnabled && activity.isCachedFileOnDisk(uri);
                                if (!fileExists) {
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Only downloadable, non-live items are downloaded.
                            if (queueUncachedTracks && state == CacheItem.CacheState.QUEUED) {
                                // Download
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                !(isCurrentPlaylist && isNowPlaying)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's entry is set to STREAMING, PLAYING or PAUSED from the
                        // player's state; a stopped player leaves it unchanged.
                        if (isCurrentPlaylist && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // No audio service
                int itemCount = activity.playlist.size();

                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;

                        // Without a player only the completed-but-missing check applies, the same
                        // rule as above.
                        if (activity.audioCacheService.containsItem(uri)
                                && activity.audioCacheService.getItem(uri).completed
                                && !(purgingEnabled && activity.isCachedFileOnDisk(uri))) {
                            activity.audioCacheService.setItemCompleted(uri, false);
                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are rebound only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Connection to the cache service: on connect it stores the service and loads the cache from
     * Audio265126_cache.dat; on disconnect it clears the bound flag and the store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.loadCache("Audio265126_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Looked up again on every updateSeekBar call and nulled in onStop.
     */
    private SeekBar seekBar;

    /**
     * Called when a metadata fetch finishes. Clears the fetch state at once, then on the UI thread
     * closes the progress dialog, fills the trackInfo* fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Without usable metadata only the item's title and description are shown, and
                    // the stream section is hidden because its text is empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The stream's song title goes under the item title after a blank
                            // line; for example, item "A" playing song "B" shows as A, a blank
                            // line, then B.
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block is one line each for status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        trackInfoShoutcast =
                            (metadata.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata carries no artist, album or year, so those sections are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A newly fetched dialog always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadUri(item.uri);
                }
            });
        } // Else the activity is being destroyed, so don't show the dialog
    }

    /**
     * Gives the player a replacement playlist while keeping the track it is on selected. When the
     * player holds a different logical playlist it is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Same instance as ours means the index is already shared; otherwise the position
                // is carried over into the new instance.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // The player is busy with some other playlist, so the new one is not handed to
                    // it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the player is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's own index is trusted only when it points at the item actually
                    // playing. Otherwise the item is searched for in the new playlist, then by
                    // uri. Example: the player says 3 but its item now sits at 5, so index becomes
                    // 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's selection as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist records the player's state, which savePreferences later writes
                // out.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the player has no playlist, in which case it simply takes the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * SHUFFLE tints the icon with the active colour; every other mode restores the plain drawable
     * with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the player's, shuffling where needed, then stores
     * the mode under KEY_PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The player's playlist is shuffled only when it is a separate instance; when it is
            // ours, it was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings =
            getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF gets the plain icon with the inactive tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the player, to our playlist and to preferences under
     * KEY_REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the repeat mode to shared preferences
        SharedPreferences settings =
            getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences decide, with OFF as the default when nothing is stored. The playlist and player
     * fallbacks are reached only when no preferences object is returned, and valueOf throws if the
     * stored name is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings =
            getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default and KEY_PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings =
            getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                settings.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateControls(boolean playing) {
        // Pause is shown and play hidden only while playing our own playlist; any other state
        // shows play.
        boolean servicePlayingPlaylist = (playing && isServicePlayingPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enables the seek bar only while the player holds our playlist, then loads the range,
     * position and times from a prepared player. It restarts one-second polling while playing and
     * installs the seek listener.
     */
    private void updateSeekBar() {
        // Set seekbar range
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
                // Returning here skips the listener and updateControls, so a disabled bar never
                // seeks.
                return;
            }
            // Before the player is prepared there is no duration, so only the progress is rewound.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is fetched from the player only when the title view is not cached,
                // which is the case after onStop or playTrack cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                // -1 means the player has no position, which shows as 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTimeTotal(TimeFormat.format(duration));
                } else {
                    setTimeTotal("0:00");
                }

                // Polling starts only while playing; seekRunnable keeps it going and it stops on
                // its own once playback ends or pauses.
                if (audioService.isPlaying()) {
                    // Continue polling for track position
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the player, and only when it is on our playlist;
                    // progress set by code does not loop back into seekTo.
                    if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // audioService is non-null here because isServicePlayingPlaylist required it above.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Updates the position once a second and reschedules itself only while the player is playing,
     * so pausing ends the polling.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    } else {
                        // SeekBar clamps the -1 to its minimum, so the bar rests at the start.
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar when needed and rewinds both the bar and the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * statusText keeps the shown title so it can be saved and compared with the no-track text.
     */
    private void setTrackTitle(String titleText) {
        // Set track title
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setTimeCurrent(String timeText) {
        // Set time_current
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTimeTotal(String timeText) {
        // Set time_total
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private TextView trackTitleView;

    /**
     * Selects the row, hands our playlist to the player and sends the PLAY action with the index.
     * It also binds if not yet bound, or refreshes the seek bar at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter must be an AudioListAdapter; a position it cannot resolve leaves the player
        // untouched.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(index);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached view lets updateSeekBar fetch the new track's title from the
            // player.
            trackTitleView = null;

            // Binding with the play intent covers a play started before the first connection; the
            // connection then fills in the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the position savePreferences stored.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio265126));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, a stopped player always starts track 0, while
                // a paused one starts it only if it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // Items without an id are not row actions and go straight to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // GroupId is the group used in onCreateItemContextMenu
        boolean processed = true;
        switch (item.getGroupId()) {
            // Sound entries first make sure settings can be written, then go through the storage
            // permission, and only then call setRingtone.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:           // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String shareText;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Share text is the track label; a blank label falls back to a line
                            // naming the app.
                            shareText = trackLabel(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabel.getDisplayName(Audio265126.this, labelResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio265126.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio265126.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Get track info dialog
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The fetch is not started here: showDialog(3) leads to onPrepareDialog,
                        // which starts it for pendingItem.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads with autoplay and group 12 without. When the cache service is not
            // bound, the request goes to it as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true);
                        } else {
                            Intent intent =
                                new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, false);
                        } else {
                            Intent intent =
                                new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the player
            // holds; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))) {
                    // If the selected item is the current item, toggle pause
                    audioService.playlistOffset = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex))) {
                    // If the selected item is the current item, stop
                    audioService.playlistOffset = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the row being played, the player seeks to 0 and the cached progress is zeroed;
            // for any other row only the cached progress is zeroed. Rows are rebound only if
            // something was reset.
            case 18:
                // Reset the play position of the selected item
                if (audioService != null && playlist != null) {
                    boolean processedReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        processedReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        processedReset = true;
                    }
                    if (processedReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes to the bound cache service, or as a DELETE intent when it is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent intent =
                                new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                processed = false;
                break;
        }
        // Groups not listed here fall through to the superclass.
        return processed || super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then starts an expansion that ends with
                // a PLAYLIST_EXPANDED broadcast.
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a playlist; without one they are passed to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the player's now-playing text plus the item's web uri; it
                // falls back to the selected track's label, then to a line naming the app.
                // Example: playing "Song" with web uri u gives the listening-to text for "Song",
                // then a space and u.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = trackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.getDisplayName(this, labelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries change the mode but report unhandled, so the superclass also
            // sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Places a freshly built playlist in the manager's static slot and sends an EXPAND request
     * with the four resource array ids and the save file name. It then shows the refresh spinner
     * until PLAYLIST_EXPANDED or an expand error arrives.
     */
    void expandPlaylist() {
        Intent playlistIntent = new Intent(
            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio265126_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio265126/playlist_740167_495624_265126";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio265126_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265126_track_files);
        playlistIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265126_track_titles);
        playlistIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265126_track_descriptions);
        playlistIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265126_track_types);
        playlistIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", "Audio265126_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch does not
        // call savePlaylist.
        playlistIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshMenu();
    }

    /**
     * Asks the manager to load the saved playlist file subject to the given maximum age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent(
            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.action.LOAD",
            null, this, Audio265126_PlaylistManager.class);
        playlistIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", "Audio265126_playlist.json");
        playlistIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(playlistIntent);
    }

    /**
     * Removes the spinner and clears any spinner request still waiting for the menu.
     */
    void hideRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgress = false;
    }

    /**
     * Before the menu exists there is no item to animate, so startProgress records the request and
     * onCreateOptionsMenu applies it.
     */
    private void showRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.progress_action);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * The playlist goes to the manager through its static slot; the SAVE intent carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio265126.PlaylistManager.action.SAVE",
            null, this, Audio265126_PlaylistManager.class);
        playlistIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", "Audio265126_playlist.json");
        Audio265126_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * player state and current index, in this activity's own preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the title followed by any of artist, album and year in parentheses, then the web uri,
     * and wraps the result in the listening-to string. Example: title "Song" and artist "Band"
     * with no album or year gives "Song (Band)".
     */
    private String trackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            trackLabel = item.title;

            if (trackLabel != null && trackLabel.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }

                if (item.hasWebUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            } else {
                trackLabel = "";
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Names the sound type for toasts; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Set by playerConnection and cleared in onDestroy; nearly every control path checks it for
     * null first.
     */
    private AudioService audioService;

    /**
     * Preference keys in the shared preferences file that setRepeatMode and setShuffleMode write
     * and getRepeatMode and getShuffleMode read.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
}
