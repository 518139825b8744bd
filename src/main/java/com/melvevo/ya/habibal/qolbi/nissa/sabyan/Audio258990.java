/*
 * Runs an audio playlist screen. It builds or loads a list of tracks, shows it in a RecyclerView,
 * and drives playback through a bound AudioService by sending it action intents and listening for
 * its state broadcasts. The playlist comes either straight from array resources or from
 * Audio258990_PlaylistManager, a service that loads, expands and saves it as JSON and answers with
 * broadcasts; PlaylistManagerReceiver turns those answers into a new local playlist and passes it
 * on to the player. onStart binds the player and registers the receivers, and onStop unbinds and
 * unregisters them, so service and broadcast state is only live between those two calls. Shuffle
 * and repeat modes are kept in shared preferences and copied onto both the local and the service
 * playlist, while context-menu actions set sounds after permission checks, share tracks or open a
 * track-info dialog filled by a background lookup.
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

import com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioListAdapter.ContextMenuListener;
import com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioListAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles clicks for the controls bar and also serves as the list adapter's
 * item-click and context-menu listener, so refreshPlaylistView passes this same instance to
 * AudioListAdapter in all three roles.
 */
public class Audio258990 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {

    /**
     * Managed-dialog ids for showDialog. DIALOG_TRACK_INFO_PROGRESS shows a spinner, and
     * onPrepareDialog starts the lookup for it; DIALOG_TRACK_INFO shows the result. Both ids are
     * also the switch keys in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * These three codes are used as runtime-permission request codes and as the switch keys in
     * requestSaveWithPermission and onRequestPermissionsResult. REQUEST_CODE_WRITE_SETTINGS is used
     * only for the system write-settings screen and must stay different from them.
     */
    private static final int CONFIGURE_WRITE_RINGTONE = 1;
    private static final int CONFIGURE_WRITE_NOTIFICATION = 2;
    private static final int CONFIGURE_WRITE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Group ids for context-menu entries. onContextItemSelected dispatches on the group id and
     * reads the playlist position from the item id, so every value here must stay distinct from
     * the others.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached,
     * always passing the fixed "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    int labelResId = -1;
    private static boolean initialized = true;
    /**
     * These two fields record which sound action and which track are waiting on a permission
     * answer, with -1 in both meaning nothing is pending. They are set before any dialog or
     * request is shown and cleared after every answer, so onActivityResult and
     * onRequestPermissionsResult can resume the action for the same track.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and set back to null in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set from the binder in playlistConnection and cleared in onDestroy. Binding is asynchronous,
     * so clicks and broadcasts can run before this field is set; that is why almost every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Set together with cacheBound when cacheConnection connects. When this field is null, the
     * download, cache and delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The list shown in the RecyclerView. After onServiceConnected or a load it may be the very
     * object the service holds, and the isSameInstance checks rely on that to skip work such as
     * shuffling the same list twice.
     */
    private Playlist playlist;
    private AudioCacheStore cacheSession;
    /**
     * Read again from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new mode message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * These views are found lazily by id. onStop nulls titleView and seekBar, and playTrackAt also
     * nulls titleView, so the next lookup finds the current views and updateSeekBar writes the
     * title again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Colors for the controls bar. primaryColor tints active controls and secondaryColor tints
     * inactive shuffle and repeat indicators; both keep their initial value until
     * applyToolbarColor runs.
     */
    private int toolbarColor;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceStartRequested is true from bindService until unbindService, while serviceBound
     * becomes true only once onServiceConnected has run. onStart tests both so a bind still in
     * progress is not repeated, and onStop unbinds whenever a bind was requested, even one that
     * never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Switches that decide which context-menu entries exist and whether the share action shows in
     * the toolbar. Each handler checks its switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * needRefresh keeps the refresh menu item, playlistExpandable marks a playlist built through
     * the manager service, and progressWhenReady records a spinner request made before the menu
     * item existed. All three are saved in onSaveInstanceState, so they survive a rotation.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    /**
     * Null whenever the refresh item was removed or the menu has not been created yet;
     * startRefreshAnimation and stopRefreshAnimation both check it.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can restore it and the Stopped handling can tell whether the placeholder
     * is showing.
     */
    private String statusText;
    /**
     * The visibility the next blink step applies; each step flips it.
     */
    private boolean blinkVisible = false;
    // Toggles the current time text to make it blink while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Before the controls are found the view is null; the step then does nothing and
            // leaves blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created on the UI thread together with the activity, so runnables posted to it run on the UI
     * thread. Track-info results and errors are shown through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time once per second. It reposts itself only while the
     * service reports playing, so the loop ends by itself on pause or stop, and updateSeekBar
     * starts it again. Example: at position 65000 the bar is set to 65000 and the label to
     * TimeFormat.format(65000).
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, and the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Without a new post the loop stops here; a later Playing broadcast restarts
                    // it through updateSeekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isDebugLoggingEnabled();
                }
            }
        }
    };
    /**
     * When true, the first track starts once both the service and the playlist are available, from
     * onServiceConnected or from refreshPlaylistView, and the flag is then cleared. onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog reads it to fill the
     * dialog and onSaveInstanceState reads it to save the scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be showing; its OK button or a cancel clears it. It is
     * saved and restored so a rotated activity can rebuild the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog. It is read from the dialog's scroll view on save and
     * applied after the next layout.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections; a null or empty value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the context-menu choice until the
     * result or error arrives or the spinner is cancelled, and it is parcelled on save so a
     * restarted activity knows a lookup was running.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task. It is cancelled when the spinner dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose metadata lookup is skipped; onPrepareDialog shows empty info for it
     * instead of fetching. The field is volatile so a write made on another thread is seen by the
     * UI thread.
     */
    volatile String lastBadUri;
    /**
     * Rotation of the default display at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Connection for AudioService. Its connect callback decides which playlist object the activity
     * and the service share from then on.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service in serviceRef; the cast needs the
            // service to return a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // With the service now known, the bar, the times and the buttons can show its real
            // state.
            updateSeekBar();
            isDebugLoggingEnabled();
            // A service that is already paused when the bind completes starts the blinking here,
            // so a pause that happened while this screen was not listening still shows.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && blinker != null) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already has tracks keeps its own list, and the local field adopts
                // it only when both are the same playlist. A service with an empty or missing list
                // is given the local playlist, so the play button has something to play.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The local reference is replaced by the service's object rather than copying
                    // an index across. This keeps later isSamePlaylist checks and the list highlighting
                    // pointing at the same state the service is playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this line both references point to one object, so later changes to
                        // the local playlist reach the service directly.
                        playlist = servicePlaylist;
                        audioService.playlistOffset = 0;
                        // isCacheEnabled returns false, so auto-start is switched off here.
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        final AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // Now that the service holds the playlist, a pending first-track start can run.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators follow the modes stored in preferences, not the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it gives the service the data file for this
     * screen's cache entries, and on disconnect it drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.scheduleFile("Audio258990_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
            isCacheEnabled();
        }
    };

    /**
     * Fixed switches, each returning the same constant on every call. Because isCacheEnabled
     * returns false, every setAutoStart(isCacheEnabled()) call passes false.
     */
    private static boolean isSeekBarUpdateNeeded() {
        return true;
    }

    private static boolean isDebugLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Dispatches the controls bar buttons by view id. Playback commands go to AudioService through
     * startService, which also makes it a started service that keeps running after this activity
     * unbinds.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // The local playlist is handed over before each play so the service plays what the
            // list shows. The index is the list's current one, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                // Player type 0 is sent with every play request from this screen, and onStart
                // sends the same value when binding.
                playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, it moves to the neighbouring track itself.
            // Otherwise only the local selection moves and the list is redrawn to show the new
            // highlight; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so pressing the button turns shuffle
            // off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each
            // step is saved and announced with a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the toolbar menu. The share and refresh items are removed when their features are
     * off, so later findItem calls for them return null.
     */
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
        // An expand started before the menu existed left progressWhenReady set; now that the
        // refresh item exists, its spinner is shown.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the options menu, so the checked shuffle and repeat entries
     * always match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu shuffleModeMenu = mi.getSubMenu();
            if (shuffleModeMenu != null) {
                mi = shuffleModeMenu
                        .findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu repeatModeMenu = mi.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Defaults to the off entry if the mode matches none of the cases.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = repeatModeMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items return false even after the mode is applied, and the repeat items return
     * false when there is no playlist, so super.onOptionsItemSelected also receives those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        Intent shareIntent;
        switch (id) {
            // The scroll position is saved first, so the list can come back to it when the
            // expanded playlist is shown.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on:
                // Passing null as the text applies the mode without a toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Share text, in order of preference: the now-playing text of a prepared service plus
            // the track's web uri; otherwise the formatted text of the list's current item;
            // otherwise the app's display name in the listening-to phrase. Example: a prepared
            // stream titled T with a web uri gives the listening-to phrase for T, a space, then
            // the uri.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder title counts as no title, so it is never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatTrackText(playlist.getCurrentItem());
                }
                // Covers a prepared service with neither a title nor a web uri.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppLabel.getDisplayName(this, labelResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the visible list position and the current track each time the screen leaves the
     * foreground, so a later refreshPlaylistView can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Binds the player, registers the three receivers and refreshes the controls. onStop undoes
     * each step, so this pair brackets every use of audioService and of the broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action rides on the bind intent, which reaches the service's onBind rather
        // than onStartCommand. BIND_AUTO_CREATE creates the service if it is not already running.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent playIntent = new Intent(
                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state change, now-playing text, position, track change and error. The
        // default category is added alongside the actions.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Result broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Answers from the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Finds the seek bar again, since onStop nulled it.
        updateSeekBar();
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258990_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Saves an expandable playlist unless the manager is already busy with it, and stops
     * background work. It also unbinds and unregisters so nothing calls back into a stopped
     * screen, and drops view references that onStart finds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio258990_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the guard on the request flag.
        if (serviceStartRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; the next onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each key written here is read back in onCreate under the same name, so a key renamed in only
     * one place loses that value on rotation. The scroll offset is taken from the live dialog view
     * at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called on return from the system write-settings page. If the app may now write settings, the
     * pending sound action resumes, which may still ask for storage permission; otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingItemIndex != -1) {
                    requestSaveWithPermission(
                            pendingRequestCode,
                            pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's recorded status: it is expanded again if it was expanded, or the saved file is
     * reloaded if it is no older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio258990_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A backgroundColor of -1 means no swatch colour, and the bar then keeps its layout
     * background. The icon tint is recomputed in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int colorPrimary) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorPrimary);
    }

    /**
     * A colorPrimary of -1 takes the foreground colour of the toolbar theme; if that theme
     * attribute does not resolve, the previous primaryColor stays. secondaryColor starts equal to
     * primaryColor and is replaced by the theme's secondary variant when a theme is found.
     */
    private void applyToolbarColor(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = colorPrimary;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        // Buttons and time labels get primaryColor. The shuffle and repeat indicators get
        // secondaryColor, which their update methods later swap for primaryColor when the mode is
        // active.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores saved state. It then
     * either builds the playlist from resources or asks the playlist manager for it; the manager
     * answers later through PlaylistManagerReceiver, which is registered only in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio258990_activity_title);
        // The controls come from a ViewStub. setInflatedId(View.NO_ID) leaves the id declared in
        // the inflated layout's root in place instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is optional in the layout; a missing one is simply not wired.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        boolean restoringTrackInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
        // the view's own size, which spares a full relayout on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means no label resource id has been read yet. The default is needed by the share texts
        // that use the display name.
        if (labelResId == -1) {
            labelResId = AppLabel.getLabelResId(this);
        }
        // Restores what onSaveInstanceState wrote. The lookup state and the info texts let a
        // rotated activity rebuild the info dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a lookup was in progress or the info dialog was open.
            // loadPlaylist is then asked for a maximum age of 0 instead of one day.
            restoringTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title shows again before the service has reported anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // If the activity was rotated while the action progress was running,
            // we'll get the saved value and start the progress.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // A new load starts only when the manager is not already loading or expanding, for example
        // after a rotation during a load. In that case the pending result still arrives through
        // the receiver.
        if (!Audio258990_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio258990_track_types,
                R.array.Audio258990_track_files);
            // An expandable list comes from the manager's saved JSON file, normally at most a day
            // old. The age limit is 0 while track info is shown or being restored.
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(
                        !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id as in expandPlaylist.
                expander.playlistId = "Audio258990/playlist_740167_495624_258990";
                expander = expander.fromResources(this,
                    R.array.Audio258990_track_files,
                    R.array.Audio258990_track_titles,
                    R.array.Audio258990_track_descriptions,
                    R.array.Audio258990_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio258990_track_types,
                    R.array.Audio258990_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio258990_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for the theme-derived colours until a toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Positions below 0, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry stores the row's position as its item id, so onContextItemSelected can find the
     * track. Nothing is added for an invalid position, and the info entry is added only when the
     * track itself is present.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(
                        MENU_GROUP_INFO,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so the ringtone entry is left
            // out there.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(
                        MENU_GROUP_RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(
                        MENU_GROUP_NOTIFICATION_SOUND,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(
                        MENU_GROUP_ALARM_SOUND,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        MENU_GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The mode stored in preferences wins. The stored value must be an enum name, or valueOf
     * throws. The fallback chain is used only when the preferences object is null. The preference
     * file name must match the one in setShuffleMode and setRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            result = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Follows the same scheme as getShuffleMode, with the key REPEAT_MODE and the default OFF. A
     * stored value that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            result = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Writes the first fully visible row, the player state and the current track index to this
     * activity's private preferences. refreshPlaylistView reads listIndex back, and commit writes
     * synchronously before returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, as with an empty list, and is
            // stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefEditor.putString("playerState",
                            playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * The item id carries the playlist position that onCreateItemContextMenu stored, and the group id
     * selects the action. An id of -1 or an unknown group is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        AudioItem selectedTrack = null;
        if (index != (-1)) {
            switch (item.getGroupId()) {
                // Only records the track and shows the spinner; the lookup itself starts in
                // onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS.
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        selectedTrack = playlist.getItem(index);
                        if (selectedTrack != null) {
                            selectedTrack.type.isLiveStream();
                            gettingTrackInfoItem = selectedTrack;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Writing a system sound may need two grants: write-settings first, through
                // requestWriteSettingsPermission, and then storage, through
                // requestSaveWithPermission. Each path stores the code and the position so the
                // action can resume after the user answers.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(
                                    CONFIGURE_WRITE_RINGTONE,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    CONFIGURE_WRITE_RINGTONE,
                                    index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(
                                    CONFIGURE_WRITE_NOTIFICATION,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    CONFIGURE_WRITE_NOTIFICATION,
                                    index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(
                                    CONFIGURE_WRITE_ALARM,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    CONFIGURE_WRITE_ALARM,
                                    index);
                        }
                    }
                    break;
                // Shares the formatted text of the chosen track. A missing playlist or item only
                // shows an error toast and starts no chooser.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        String itemText = "";
                        Intent intent = null;
                        if (playlist != null) {
                            selectedTrack = playlist.getItem(index);
                            if (selectedTrack != null) {
                                itemText = formatTrackText(selectedTrack);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to,
                                            AppLabel.getDisplayName(this, labelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download with autoplay. The bound cache service is called directly; when it is
                // not bound, AudioCacheService is started with the uri and an autoplay flag. Live
                // streams and non-downloadable items are skipped.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        selectedTrack = playlist.getItem(index);
                        if (selectedTrack != null && selectedTrack.isDownloadable()
                                && !selectedTrack.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.uri, false, true);
                            } else {
                                Intent cacheDownloadIntent = new Intent(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheDownloadIntent.putExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI",
                                    selectedTrack.uri);
                                cacheDownloadIntent.putExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", true);
                                startService(cacheDownloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the download entry, but without autoplay.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        selectedTrack = playlist.getItem(index);
                        if (selectedTrack != null && selectedTrack.isDownloadable()
                                && !selectedTrack.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedTrack.uri, false, false);
                            } else {
                                Intent cacheDownloadIntent = new Intent(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheDownloadIntent.putExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI",
                                    selectedTrack.uri);
                                cacheDownloadIntent.putExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", false);
                                startService(cacheDownloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        selectedTrack = playlist.getItem(index);
                        if (selectedTrack != null) {
                            cacheService.cancelDownload(selectedTrack.uri);
                        }
                    }
                    break;

                // Both entries start the chosen track in the same way.
                case MENU_GROUP_PLAY_NOW:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PLAY:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current track.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playlistOffset = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playlistOffset = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewinding the current track seeks the player to 0 and resets its stored
                // progress. For any other track only the stored progress is reset, which needs the
                // cache service. The list is redrawn only when something was reset.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        selectedTrack = playlist.getItem(index);
                        if (selectedTrack != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedTrack.uri);
                            } else {
                                Intent cacheDeleteIntent = new Intent(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheDeleteIntent.putExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI",
                                    selectedTrack.uri);
                                startService(cacheDeleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups and an item id of -1 go to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second permission step. Without storage permission it asks for it, first showing an
     * explanation when the system recommends one, and the answer comes back in
     * onRequestPermissionsResult under the same code. With permission already granted, it maps the
     * code to a RingtoneManager type, starts the change at once and clears the pending state.
     */
    private void requestSaveWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter, because
                                        // the dialog answers later.
                                        ActivityCompat.requestPermissions(Audio258990.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    // Cancel, or any button other than OK, abandons the request.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Example: code CONFIGURE_WRITE_ALARM with index 4 calls setTrackAsSound(4,
            // TYPE_ALARM).
            switch (requestCode) {
                case CONFIGURE_WRITE_RINGTONE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONFIGURE_WRITE_NOTIFICATION:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONFIGURE_WRITE_ALARM:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step on API 23 and later when the app may not write system settings. After
     * confirmation the user is sent to the system page for this package, and the outcome comes
     * back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Declining or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings page for this app's package only.
                                intent.setData(Uri.parse("package:com.melvevo.ya.habibal.qolbi.nissa.sabyan"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so there is nothing to
     * check.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * The permission result carries only the code, so the track comes from pendingItemIndex. An
     * empty grantResults, as when the request is interrupted, starts nothing. The pending state is
     * cleared for every code, including the codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONFIGURE_WRITE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again.
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONFIGURE_WRITE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again.
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONFIGURE_WRITE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again.
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Managed dialogs are created once per id and reused, and onPrepareDialog runs before each
     * show. Cancelling the spinner cancels the lookup and removes the dialog, so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing is cleared when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true);
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from restoring the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the result dialog, fills in the title and hides every section whose text is empty. For
     * the spinner, starts the lookup that suits the track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title falls back to a fixed string rather than hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text; all three are
                // shown or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams use a metadata fetch; other tracks read their tags from an asset file
            // or a remote uri. Every path either stores a task in trackInfoTask or posts a
            // runnable that ends the spinner.
            final AudioItem itemToGetTrackInfoFor = gettingTrackInfoItem;
            if (itemToGetTrackInfoFor != null) {
                if (itemToGetTrackInfoFor.type.isLiveStream()) {
                    // A stream whose uri equals lastBadUri is not fetched again, and empty info is
                    // shown instead.
                    if (isDifferentFromLastBadUri(itemToGetTrackInfoFor.uri)) {
                        gettingTrackInfoItem = itemToGetTrackInfoFor;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio258990_TrackMetadataLoadListener(this, itemToGetTrackInfoFor));
                        trackInfoTask = task;
                        task.execute(new String[] {
                                itemToGetTrackInfoFor.uri });
                    } else {
                        handler.post(new Audio258990_ShowEmptyTrackInfoRunnable(this, itemToGetTrackInfoFor));
                    }
                } else {
                    gettingTrackInfoItem = itemToGetTrackInfoFor;
                    if (itemToGetTrackInfoFor.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio258990_TrackInfoReceiver(this, itemToGetTrackInfoFor));
                        trackInfoTask = task;
                        try {
                            String uri = itemToGetTrackInfoFor.uri;
                            // Asset names are relative to the playlist folder when there is one.
                            // Example: folder music and uri a.mp3 open music/a.mp3, while a null
                            // or empty folder opens a.mp3.
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetName = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio258990_ShowTrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio258990_TrackInfoReceiver(this, itemToGetTrackInfoFor));
                        trackInfoTask = task;
                        task.execute(new String[] { itemToGetTrackInfoFor.uri });
                    }
                }
            } else {
                // With no item to look up, the progress dialog is closed and the "Unable to get track info"
                // toast is shown instead of leaving the spinner up.
                if (handler != null) {
                    handler.post(new Audio258990_ShowTrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Returns false for a null uri or one equal to lastBadUri. A null lastBadUri never matches, so
     * then every non-null uri counts as different.
     */
    private boolean isDifferentFromLastBadUri(String uri) {
        return (uri != null && !uri.equals(lastBadUri));
    }

    /**
     * Clears the lookup state at once. Then, on the UI thread, it removes the spinner, fills the
     * info fields from the item and the stream metadata, and shows the result dialog. Posting
     * through the handler lets lookup callbacks call this from any thread.
     */
    void showTrackInfo(final AudioItem trackInfoItem,
            final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newline = System.getProperty("line.separator");
                    // Null and the shared empty instance both mean no metadata, and only the
                    // item's title is shown.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Example: station title S and song title X give S, a blank line, then X.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoItem.title + newline
                                + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfoItem.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined by the platform line
                        // separator.
                        trackInfoShoutcast =
                                ((metadata.online != 0)
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline))
                                    + newline
                            + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    // The artist, album and year sections are emptied, so the result dialog hides
                    // them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadUri(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age allowed.
     * The answer arrives as PLAYLIST_LOADED, which installs the list, or as PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent i = new Intent(
            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.action.LOAD",
            null, this,
            Audio258990_PlaylistManager.class);
        i.putExtra(
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME",
                "Audio258990_playlist.json");
        i.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(i);
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * is on this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = false;
        if (playing && isPlayingCurrentPlaylist()) {
            playingCurrentPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. The skeleton playlist,
     * with its id, modes and owner, goes through the manager's static slot before the service
     * starts, and the resource ids and file name go as extras. A PLAYLIST_EXPANDED answer or an
     * ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio258990_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio258990/playlist_740167_495624_258990";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio258990_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra(
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio258990_track_files);
        i.putExtra(
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio258990_track_titles);
        i.putExtra(
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio258990_track_descriptions);
        i.putExtra(
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio258990_track_types);
        i.putExtra(
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME",
            "Audio258990_playlist.json");
        // Asks the manager to write the expanded list to the file, which is why the EXPANDED
        // handler does not save it again.
        i.putExtra(
            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, the request is kept in progressWhenReady, and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.progress_action);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any request kept for a menu that has not been created yet.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist goes into the manager's static slot first, because the SAVE intent carries only
     * the file name.
     */
    private void savePlaylistToFile() {
        Intent i = new Intent(
            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.action.SAVE", null, this,
            Audio258990_PlaylistManager.class);
        i.putExtra(
            "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME",
            "Audio258990_playlist.json");
        Audio258990_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Finds the seek bar again and enables it only while the service plays this list. Max and
     * progress both come from the service, in the units TimeFormat.format receives, and a -1 from
     * either shows as 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView was dropped, as by onStop or
                    // playTrackAt, so a newer title from a broadcast is not overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second progressUpdater loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Dragging seeks only while the service plays
                // this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reached only with a non-null service, so the buttons follow its playing state.
                // When the bar is disabled, the buttons are left as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds the listening-to text for one track: the title, a bracket of the non-empty artist,
     * album and year joined by commas, then the web uri if there is one. A track without a title
     * uses its uri, and a null track uses an empty name. Example: title T, artist A, no album and
     * year Y give the phrase for "T (A, Y)".
     */
    private String formatTrackText(AudioItem track) {
        String trackName;
        String artist;
        String album;
        String year;
        boolean showArtist;
        boolean showAlbum;
        boolean showYear;
        if (track != null) {
            trackName = track.title;
            if (trackName != null && trackName.length() > 0) {
                artist = track.artist;
                album = track.album;
                year = track.year;
                showArtist = (artist != null && artist.length() > 0);
                showAlbum = (album != null && album.length() > 0);
                showYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one of the three parts is non-empty, so
                // a title alone stays bare.
                if (showArtist || showAlbum || showYear) {
                    StringBuilder trackTextBuilder = new StringBuilder();
                    trackTextBuilder.append(trackName).append(" (");
                    if (showArtist) {
                        trackTextBuilder.append(artist);
                        if (showAlbum) {
                            trackTextBuilder.append(", ").append(album);
                        }
                        if (showYear) {
                            trackTextBuilder.append(", ").append(year);
                        }
                    } else {
                        if (showAlbum) {
                            trackTextBuilder.append(album);
                            if (showYear) {
                                trackTextBuilder.append(", ").append(year);
                            }
                        } else {
                            if (showYear) {
                                trackTextBuilder.append(year);
                            }
                        }
                    }
                    trackTextBuilder.append(")");
                    trackName = trackTextBuilder.toString();
                }
                if (track.hasWebUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += track.uri;
                }
            } else {
                // A track without a title falls back to its uri, whether or not that uri is a web
                // address.
                if (track.uri != null && track.uri.length() > 0) {
                    trackName = track.uri;
                } else {
                    trackName = "";
                }
            }
        } else {
            trackName = "";
        }
        trackName = getString(R.string.listening_to, trackName);
        return trackName;
    }

    /**
     * Returns false when either side is missing; otherwise it returns the result of isSamePlaylist
     * on the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null)
                ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Selects the index in the local list and starts that track through the service. The track is
     * looked up through the adapter, so nothing is sent until the list has an adapter and the
     * service is known. The local playlist replaces the service's, auto-start is turned off and
     * the play intent carries the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track =
                (adapter != null) ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra(
                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping titleView lets the next updateSeekBar write the new track's title.
            titleView = null;
            // If the service has disconnected, the same intent is used to bind again, and the
            // connection callback refreshes the controls.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent,
                        playlistConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns the display name of a RingtoneManager type for the error toasts. Any other value
     * throws IllegalArgumentException; the callers here pass only the three type constants.
     */
    private String getSoundTypeLabel(int soundType) {
        String soundTypeLabel;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeLabel;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Back or a touch
     * outside the dialog calls onCancel instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, the list exists, the index is valid, the
     * track is not a live stream and, for ringtones, the device is a phone. Each failure shows its
     * own toast. On success, SetRingtoneService receives the track, its folder and the sound type.
     */
    private void setTrackAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track =
                        playlist.isValidIndex(itemIndex)
                        ? playlist.getItem(itemIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Example: on a Wi-Fi-only tablet a notification or alarm sound is
                        // allowed, but a ringtone is refused.
                        if (isCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_ITEM",
                                    track);
                            intent.putExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SHUFFLE tints the icon primaryColor and keeps its image. SEQUENTIAL and any other mode reset
     * the shuffle image and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicateShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicateShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicateShuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicateShuffle.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicateShuffle.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicateShuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicateShuffle.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local and the service playlist, updates the indicator and saves the
     * mode name under PLAYLIST_MODE, where getShuffleMode reads it. A toast appears only for
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Example: after onServiceConnected both fields hold one object, which was already
        // shuffled above, so isSameInstance makes this step skip a second shuffle.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.isSameInstance(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences settings =
                getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity",
                    Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one image and ALL_TRACKS the repeat image, both tinted
     * primaryColor as active. OFF and any other value show the repeat image in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicateRepeat =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicateRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicateRepeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicateRepeat.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicateRepeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicateRepeat.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicateRepeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicateRepeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicateRepeat.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicateRepeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicateRepeat.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, the local list and the indicator, then saves the name under
     * REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences settings = getSharedPreferences(
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The first call creates the shared Toast; later calls only replace its text and show it
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Points the service at newPlaylist while keeping its playing track selected in the new
     * list. The current index is moved only to a valid position, and the service's player state is
     * copied onto the new list before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // When the service already holds the activity's current playlist object, no index
                // matching is needed. The receivers set that field to the new list before calling
                // here.
                if (!serviceList.isSameInstance(playlist)) {
                    // A service playing a different playlist keeps it: the method returns without
                    // handing anything over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // as an equal item and then by uri. Example: b.mp3 playing and found at
                    // position 3 selects 3 in the new list.
                    if (playingIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(playingIndex),
                                    audioService.getCurrentItem())) {
                        // If an item is playing, find the corresponding item
                        // in the new playlist.
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            playingIndex = newPlaylist.indexOf(playing);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Runs with no service list, or after the matching above; the hand-over always resets
            // the offset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Mirrors player broadcasts onto the controls, but only while the service plays this screen's
     * list; broadcasts during any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.STATE");
                    intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws for any other
                    // string and for null.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // Stopped resets the bar and the time, shows the play button, stops the
                        // blinking with the time left visible, and clears a real title while
                        // keeping the no-track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null
                                    && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused shows the play button and starts the time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Preparing shows the new title and the pause button and restarts the bar
                        // and the time from 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing lets updateSeekBar set the new duration and start the progress
                        // loop.
                        case Playing:
                            isSeekBarUpdateNeeded();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The list redraws after every state change, so the rows follow the player.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra(
                                        "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        isDebugLoggingEnabled();
                    }
                } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String nowPlayingText =
                            intent.getStringExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                        && audioService.getPlaybackState()
                        == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra(
                                    "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces the local
     * playlist and goes to the service, a missing file starts an expand, and an expand error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = true;
            if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playingThisPlaylist is computed before the local playlist is replaced, so it compares
                // the service's list with the playlist shown until now. It is true when the
                // service has no playlist yet or was already on this one. Only in that case is the
                // newly loaded list pushed into the service below.
                playingThisPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio258990_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back to the file through the manager.
                    savePlaylistToFile();
                    // playingThisPlaylist can be true only with a non-null service, so this
                    // dereference is guarded.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    isSeekBarUpdateNeeded();
                    updateSeekBar();
                    isDebugLoggingEnabled();
                    // A paused service on this list gets the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same hand-over as for a loaded list, except that nothing is saved here,
                // because expandPlaylist already asked the manager to save after expanding.
                playingThisPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio258990_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    isCacheEnabled();
                }
                // Ends the spinner even when no playlist was delivered.
                stopRefreshAnimation();
            } else if (!"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258990.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be a PlaylistStatus name or valueOf throws. Only
                // ERROR_EXPANDING acts, by stopping the spinner.
                String statusStr =
                        intent.getStringExtra(
                                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as context, click listener and
     * context-menu listener; later calls only swap the playlist. The list then scrolls to the
     * position savePlaylistState stored, or 0 if none was stored.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio258990));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending first-track start runs when the service is stopped, or when it is paused
            // on some other list; a pause on this list is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playingThisPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                            && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Each of the three setters finds its view on first use and drops the text when the view is
     * missing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even without a view, so it is still saved and compared later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * A background pass that reconciles each playlist track with its cache entry and reports
     * whether any entry changed. The activity field must be set before execute, because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio258990 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                final boolean purging = CachePreferences.isPurgingEnabled();
                final boolean caching = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeTrack = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every track, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean active = track.isSameTrack(activeTrack);
                            if (activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    // exists is true only when purging is enabled and the cached
                                    // file is on disk; in every other case a completed entry is
                                    // marked not completed.
                                    boolean exists = (purging)
                                            && (activity.cacheService != null)
                                            && uri != null && uri.length() > 0
                                            && new File(activity.cacheService.getItemPath(uri)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on,
                                // except live streams and non-downloadable tracks.
                                if (caching
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.cacheService.download(track.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !active) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the completion check runs.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.completed) {
                                    final boolean exists = (purging)
                                        && (activity.cacheService != null)
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getItemPath(uri)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return (new Boolean(changed));
        }

        /**
         * Redraws the list only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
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

    /**
     * Cancels a running lookup and drops the service reference; the unbind already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

} // end Audio258990.java
