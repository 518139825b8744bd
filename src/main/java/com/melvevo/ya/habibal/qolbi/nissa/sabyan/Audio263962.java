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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so row taps, long presses and button presses all come back into this
 * activity.
 */
public class Audio263962 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Set by onToolbarSwatchReady when it receives a vibrant color other than -1, and used as the
     * control bar background.
     */
    private int toolbarColor; // music control bar color
    /**
     * -1 means not set yet; onCreate replaces it with the app label's resource id.
     */
    int labelResId = -1;
    /**
     * Cached lookup. playTrack and onStop set it to null so that the next updateSeekBar or
     * setTrackTitle finds the view again, and updateSeekBar then also fills it with the service's
     * now-playing text.
     */
    private TextView trackTitleView; // current playing track title
    private TextView currentTimeView; // formatted time "n:nn" - current play time
    private TextView totalTimeView; // formatted time "n:nn" - total track time
    /**
     * Looked up again on every updateSeekBar call and cleared in onStop. positionUpdater does
     * nothing while it is null.
     */
    private SeekBar seekBar; // playback progress
    private ImageButton playButton; // play button
    private ImageButton pauseButton; // pause button
    /**
     * Taken from the binder in playerConnection. onServiceDisconnected leaves it set and only
     * onDestroy clears it, so a non-null value does not by itself mean the service is bound.
     */
    private AudioService audioService; // playback service
    protected RecyclerView   recycler; // current playlist
    protected LinearLayoutManager layoutManager;
    /**
     * Restored from saved state and applied to the description scroll view by onPrepareDialog.
     * showTrackInfoDialog resets it to 0 for each new result.
     */
    int trackInfoScrollY; // TrackInfo current text scroll position
    String trackInfoTitle; // TrackInfo track title
    String trackInfoAlbum; // TrackInfo album
    String trackInfoArtist; // TrackInfo artist
    String trackInfoYear; // TrackInfo year
    String trackInfoShoutcast; // TrackInfo Shoutcast status
    String trackInfoDescription; // TrackInfo description
    /**
     * Set true by showTrackInfoDialog and back to false when the dialog's OK button is pressed or
     * the dialog is cancelled. It is saved across recreation so onPrepareDialog refills a restored
     * dialog.
     */
    boolean showingTrackInfo; // whether the TrackInfo dialog is shown
    /**
     * The item whose track info is being fetched while progress dialog 3 is up. onPrepareDialog
     * reads it to choose the fetch task, and it is saved as a parcelable so a recreated activity
     * can load the saved playlist again and show the info.
     */
    AudioItem pendingTrackItem;
    /**
     * The one URI for which isDifferentFromLastBadUri returns false, which makes onPrepareDialog
     * skip the live-stream metadata fetch and post the fallback task instead. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadUri;
    /**
     * True when the playlist resource arrays mark the list as expandable. It chooses between the
     * file-backed manager path and the list built directly from resources, and onRestart and
     * onStop only call the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Copy of the text last passed to setTrackTitle. It is saved and restored so the control bar
     * title survives recreation, and the receivers compare it with the no-track string.
     */
    private String     statusText; // current text
    /**
     * Service connections
     */
    private boolean serviceBound = false; // is the audio service bound
    /**
     * Set when bindService is called and cleared only by the unbind in onStop, so onStart never
     * binds twice and onStop never unbinds a connection it did not make. serviceBound turns true
     * only once onServiceConnected runs.
     */
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when the field is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop. Its sweep checks isCancelled on every loop step.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown by the adapter. After connecting, it may be replaced by the service's own
     * instance of the same list so that both share one current index.
     */
    private Playlist playlist;
    private static boolean sShowTrackIntro = true;
    /**
     * Static, so one helper is shared by every instance of this activity when isParentReachable
     * asks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sParentNavHelper = new AndromoActivity.ParentChecker();

    /**
     * Permission requesting variables
     */

    private int pendingRequestCode = -1;   // 1, 2, or 3, or -1 for none
    /**
     * Playlist index of the item waiting for a ringtone, notification or alarm permission. It is
     * always set and cleared together with pendingRequestCode.
     */
    private int pendingItemIndex = -1;    // playlist index

    /**
     * Options for playlist types
     */

    private PlayerType playerType = PlayerType.STREAM;


    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. shareMenuEnabled controls the toolbar share action
     * instead.
     */
    private boolean                   ringtoneEnabled = true;
    private boolean                   notificationEnabled = true;
    private boolean                   alarmEnabled = true;
    private boolean                   shareEnabled = true;
    private boolean                   shareMenuEnabled = true;


    /**
     * Misc vars
     */
    private boolean startProgressWhenReady;//Start animated refresh action when it's ready
    /**
     * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean                   needRefreshAction; // menu has a refresh action
    /**
     * When true, refreshList and onServiceConnected start track 0 and then reset it. onCreate sets
     * it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    /**
     * A single toast reused by displayToast, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast     toast = null;
    /**
     * Created along with the activity on the main thread, so runnables posted by
     * showTrackInfoDialog and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Starting values only. applyThemeColors, called from onCreate, replaces both from the toolbar
     * theme.
     */
    private int selectedTint = -536870913; // tint of the controls and active indicators
    private int unselectedTint = -536870913; // tint of inactive indicators
    /**
     * Flipped on each progressBlinker tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false; // blink controller
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1; // rotation position

    /**
     * TrackInfo Task
     */
    TrackInfoTask     trackInfoTask;
    /**
     * Set when cacheConnection reports the cache service. While it is null, several context
     * actions fall back to starting the cache service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore pendingLoader;

    /**
     * Builds the share and status sentence for an item: the title, then whichever of artist, album
     * and year are non-empty in parentheses, then the item's URI when it is a web URI. For title
     * "Song", artist "A", no album and year "2001" the description is "Song (A, 2001)". An item
     * with no title uses its URI alone, and a null item gives an empty description. The result is
     * always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Parentheses are added only when at least one of the three parts exists, and
                // commas go only between parts that are present.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;

                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                description = title;

                // description is never empty here because the title had length > 0, so the separating space
                // is always added.
                if (item.hasWebUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else {
                // With no title, the raw URI is used, or an empty description when the URI is
                // missing too.
                String link = item.uri;

                if ((link != null) && (link.length() > 0)) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * A row tap starts that track. Negative indices are ignored.
     */
    @Override
    public final void onItemClick(final int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Makes index i current in the local playlist, then asks the audio service to play it by
     * starting the service with the play action and a TRACK_INDEX extra. Nothing is sent while
     * audioService is still null or the adapter has no item at i. When the service is not bound,
     * the same play intent is used to bind it, and onServiceConnected later updates the seek bar.
     */
    private void playTrack(int i) {

        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(i) : null;

        if (item != null) {
            if (audioService != null) {
                // The service gets this activity's playlist, with offset 0 and autostart off,
                // before the play intent arrives, so the index in the intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX", i);
                startService(intent);

                // Makes updateSeekBar look the view up again and fill it with the service's
                // now-playing text.
                trackTitleView = null;

                // When bound, the controls refresh at once. Otherwise binding starts here, and
                // onServiceConnected refreshes them.
                if (serviceBound) {
                    updateSeekBar();
                } else {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }

    }
    /**
     * Adds context entries for a long-pressed row. Each entry's item id is the row position, and
     * its group id tells onContextItemSelected which action to take: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. An invalid position gets no entries, and the ringtone entry
     * also requires hasTelephony to be true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item to fetch it for.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }
    @Override
    protected boolean                  isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio263962_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean                  getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[]               getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray

    @Override
    protected boolean                  isParentReachable() {
        return (sParentNavHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean                  isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the stored kind and index are
     * retried through requestPermissionForItem; otherwise the pending request is dropped.
     */
    @Override
    protected void                     onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        requestPermissionForItem(pendingRequestCode, pendingItemIndex); // Try again
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void                        onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id. Play, pause and stop are sent to the audio
     * service as start-service intents and do nothing until the service object is known. Previous
     * and next go to the service only when it holds this activity's playlist; otherwise they just
     * move the local current index and redraw the list.
     */
    @Override
    public void                        onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or track 0 when there is no playlist.
                    intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // isPlaylistPlaying checks that the service holds this same playlist, not that
                // audio is playing, so a paused service also receives the action.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Tapping the shuffle indicator toggles the stored mode: SEQUENTIAL becomes
                // SHUFFLE, and any other value becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // showing a toast at each step.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;
                    }


                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;
                    }


                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    }


                    default: {
                        break;
                    }
                }
            }
        }
    } // onClick

    /**
     * Handles the row context entries. The item id carries the playlist index and the group id the
     * action; an id of -1 and unknown groups go to the superclass. Groups 1 to 3 choose the sound
     * type, which later becomes the permission request code. Groups 11 to 19 act on the item's
     * cache and playback, and most of them fall back to service intents when the bound service
     * object is missing.
     */
    @Override
    public boolean                     onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;

        int index = menuItem.getItemId();

        if (index != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case 1:    // ringtone
                    // If system settings can already be written, the flow goes straight to the
                    // storage permission step; otherwise write-settings access is requested first,
                    // remembering kind 1 and the index.
                    if (ringtoneEnabled == true) {
                        if (canWriteSettings() == true) {
                            requestPermissionForItem(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;


                case 2:    // notification
                    if (notificationEnabled == true) {
                        if (canWriteSettings() == true) {
                            requestPermissionForItem(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;


                case 3:    // alarm
                    if (alarmEnabled == true) {
                        if (canWriteSettings() == true) {
                            requestPermissionForItem(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;


                case 4: {   // share
                    if (shareEnabled == true) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                String text = describeTrack(item);

                                // When the track description is empty, the share text names the
                                // app through its label resource id instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabel.getDisplayName(this, labelResId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }


                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            item.type.isLiveStream();

                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // that dialog reads it to start the fetch.
                            pendingTrackItem = item;
                            showDialog(3); // Get track info
                        }
                    }
                    break;
                }


                case 11: {  // Download track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        // Only downloadable items that are not live streams are downloaded. With
                        // the bound cache service the call is direct; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true starts it.
                        if ((item != null) && item.isDownloadable() && (item.type.isLiveStream() == false)) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI", item.uri);
                                intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }


                case 12: {    // Queue track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        // Same as group 11, but the item is only queued: the last download
                        // argument and the AUTOPLAY extra are false.
                        if ((item != null) && item.isDownloadable() && (item.type.isLiveStream() == false)) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI", item.uri);
                                intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }


                case 13: {
                    // Cancelling needs the bound cache service and has no intent fallback.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(index);

                        if (item == null) {
                            break;
                        }

                        cacheService.cancelDownload(item.uri);
                    }
                    break;
                }


                case 14: {  // 'Play'
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                }


                case 15: {
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                }


                case 16: {    // Pause
                    if (audioService != null) {
                        // Pause and stop apply only when the service holds this playlist and the
                        // row is its current track; other rows are ignored.
                        if (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setAutoStart(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;
                }


                case 17: {  // 'Stop'
                    if (audioService != null) {
                        if (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setAutoStart(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;
                }


                case 18: {    // Restart
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;

                        // If the row is the service's current track, the service seeks to 0. In
                        // either branch, the cache service, when present, resets that row's saved
                        // progress to 0, and the list is redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }

                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);

                            refresh = true;
                        }

                        if (refresh == true) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }


                case 19: {    // Delete
                    // Deletes the item's cached copy, directly through the cache service or
                    // through a DELETE intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item == null) {
                            break;
                        }

                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent intent = new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                }


                default: {
                    handled = super.onContextItemSelected(menuItem);
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    } // onContextItemSelected

    /**
     * Sets up the control bar and list, restores dialog and title state from the bundle, then gets
     * a playlist. When the playlist manager is already loading, only the flags and spinner are
     * restored. Otherwise an expandable playlist is requested from the manager's file, and a fixed
     * one is built at once from the resource arrays. It ends by routing volume keys to music,
     * showing the banner, recording the rotation and applying theme tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio263962_activity_title);
            // The control bar layout is inflated into the stub, and the stub is hidden if
            // inflation yields nothing.
            ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
            if (controlsStub != null) {
                controlsStub.setLayoutResource(R.layout.music_controls);
                controlsStub.setInflatedId(View.NO_ID);
                View controlsView = controlsStub.inflate();

                if (controlsView == null) {
                    controlsStub.setVisibility(View.GONE);
                }
            }

            // Each button is looked up only if not already cached, and a missing view is skipped
            // rather than causing a failure.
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

            ImageButton prev = (ImageButton) findViewById(R.id.prev);

            if (prev != null) {
                prev.setOnClickListener(this);
            }

            ImageButton next = (ImageButton) findViewById(R.id.next);

            if (next != null) {
                next.setOnClickListener(this);
            }

            ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

            if (indicator != null) {
                indicator.setOnClickListener(this);
            }

            indicator = (ImageButton) findViewById(R.id.indicator_repeat);

            if (indicator != null) {
                indicator.setOnClickListener(this);
            }

            // The layout must contain the recycler; setHasFixedSize tells it that item changes do
            // not change its own size.
            recycler = (RecyclerView) findViewById(R.id.recycler);
            recycler.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recycler.setLayoutManager(layoutManager);
            // True when a saved track info result or a pending fetch is to be shown again. In that
            // case the saved playlist is loaded with a maximum age of 0.
            boolean trackInfoOkayToShow = false;

            if (labelResId == -1) {
                labelResId = AppLabel.getLabelResId(this);
            }

            // The keys here match the ones written by onSaveInstanceState.
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

                lastBadUri = savedInstanceState.getString("LastBad7Html");

                pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

                // A pending fetch counts as showable even if the info dialog itself was not up
                // yet.
                if (pendingTrackItem != null) {
                    trackInfoOkayToShow = true;
                } else {
                    trackInfoOkayToShow = showingTrackInfo;
                }

                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

                statusText = savedInstanceState.getString("StatusText");

                if (statusText != null) {
                    setTrackTitle(statusText);
                }


                startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            pendingRefresh = false;

            // If the manager is not already loading, an expandable playlist is loaded from its
            // saved file. It accepts a copy up to DateUtils.DAY_IN_MILLIS (24 hours) old, or uses max age 0
            // when track info is being restored. A fixed playlist is built here at once from the
            // resource arrays.
            if (Audio263962_PlaylistManager.isLoading(this) == false) {
                // Recomputed from the resource arrays on every fresh load, replacing the restored
                // value.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio263962_track_types, R.array.Audio263962_track_files);

                if (playlistExpandable == true) {
                    needRefreshAction = true;
                    loadPlaylist( showingTrackInfo || trackInfoOkayToShow ? 0 : DateUtils.DAY_IN_MILLIS);
                } else {
                    // Fixed playlist: built from the files, titles, descriptions and types arrays
                    // under a fixed id, with the stored shuffle and repeat modes, and shown at
                    // once without the manager.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                    expander.playlistId = "Audio263962/playlist_740167_495624_263962";
                    expander = expander.fromResources(this, R.array.Audio263962_track_files, R.array.Audio263962_track_titles,
                            R.array.Audio263962_track_descriptions, R.array.Audio263962_track_types);
                    expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                    expander.shuffleMode = loadShuffleMode();
                    expander.repeatMode = loadRepeatMode();
                    expander.ownerClassName = getClass().getName();

                    playlist = expander.build();
                    refreshList();
                }
            } else {
                // The manager is busy. On a fresh start the expandable flags are recomputed, and
                // the spinner is shown if it is expanding; the finished list arrives through
                // PlaylistManagerReceiver.
                if (savedInstanceState == null) {
                    needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio263962_track_types, R.array.Audio263962_track_files);
                }

                if (Audio263962_PlaylistManager.isExpanding(this)) {
                    showRefreshAction();
                }
            }

            // Hardware volume keys adjust the music stream while this screen is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.showBanner(this, adLayout);
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                lastRotation = display.getRotation();
            }

            // -1 tells applyThemeColors to take the tint from the toolbar theme.
            applyThemeColors(-1);

    } // onCreate
    /**
     * Builds the two managed dialogs: 2 shows track info from the trackInfo fields, and 3 is an
     * indeterminate progress dialog shown while that info is fetched. The content view of dialog 2
     * is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll position.
     */
    @Override
    protected Dialog                   onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog dialog = null;

        switch (id) {
            // Track Info Dialog Window
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }
        // Getting track info progress dialog shown

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so a later showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }


            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and stores the
     * refresh item so show/hideRefreshAction can swap its action view. If a spinner was requested
     * before the menu existed, it is applied here.
     */
    @Override
    public boolean                     onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));

    } // onCreateOptionsMenu
    /**
     * Cancels a running track info fetch and drops references. The service connection and
     * receivers were already released in onStop.
     */
    @Override
    protected void                     onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

    } // onDestroy
    /**
     * Handles toolbar items. Any item not marked handled is also passed to the superclass.
     */
    @Override
    public boolean                     onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the list position and current track, then asks the manager to expand
            // the playlist again; the spinner shows until the result broadcast arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:

                // The share text prefers what the service reports as now playing, ignoring the
                // no-track placeholder, followed by the current item's web URI. Without a prepared
                // service it describes the local current item, and as a last resort it names the
                // app.
                String shareText = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (nowPlaying.equals(getString(R.string.no_track)) == false)) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.getDisplayName(this, labelResId));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                    startActivity(shareIntent);
                    handled = true;
                break;
                    case R.id.shuffle_mode_off:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                        break;
                    case R.id.shuffle_mode_on:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                        break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return ((handled == true) || (super.onOptionsItemSelected(item)));
    }
    /**
     * Stores the list scroll position and playlist state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void                     onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;

    }
    /**
     * Runs each time a managed dialog is shown. For 2, it copies the trackInfo fields into the
     * view, showing each section's heading, divider and text only when that field is non-empty.
     * For 3, it starts the fetch for pendingTrackItem, choosing by source: live-stream metadata,
     * an asset file descriptor, or a remote file.
     */
    @Override
    protected void                     onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // later on the UI thread after the new description text is in place rather
                        // than during this call.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {

            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI matches lastBadUri is not fetched again; the
                    // fallback task shows the default info instead.
                    if (isDifferentFromLastBadUri(item.uri)) {

                        trackInfoTask = new MetadataFetchTask(new TrackInfoDownloadListener(this, item));

                        trackInfoTask.execute(item.uri.toString());
                    } else { // Already have result for last bad url; display
                        // default message
                        handler.post(new TrackInfoFallbackTask(this, item));
                    } // if
                } else {

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
                                new TrackInfoLoadedCallback(this, item));

                        trackInfoTask = assetTask;

                        try {
                            // Asset tracks are opened under the playlist's folder when one is set,
                            // so folder "music" and URI "a.mp3" open "music/a.mp3".
                            String uri = item.uri.toString();
                            String path = (playlist != null) ? playlist.folder : null;

                            if ((path != null) && (path.equals("") == false)) {
                                uri = path + "/" + uri;
                            }

                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {

                            // If the asset cannot be opened, the fetch is abandoned, the pending
                            // item is cleared and an error task is posted.
                            e.printStackTrace();

                            trackInfoTask = null;

                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this));
                            }
                        } // catch
                    } else {
                        // Items that are neither live streams nor assets are read from their URI
                        // by the remote task.
                        trackInfoTask = new RemoteTrackInfoTask(new TrackInfoLoadedCallback(this, item));

                        trackInfoTask.execute(item.uri.toString());
                    } // if
                } // if
            } else { // shouldn't get here

                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }
    /**
     * Checks the shuffle and repeat submenu entries that match the modes stored in preferences, so
     * the menu reflects changes made through the indicator buttons.
     */
    @Override
    public boolean                     onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;

                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;

                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;

                        break;
                    }


                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;

                        break;
                    }


                    // An unexpected repeat mode is shown as off.
                    default: {
                        id = R.id.repeat_mode_off;

                        break;
                    }
                }

                item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));

    } // onPrepareOptionsMenu
    /**
     * Request codes 1, 2 and 3 are the kinds passed by requestPermissionForItem, and a grant sets
     * the matching sound for the remembered index. A denial does nothing, and the pending request
     * is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    /**
     * For an expandable playlist, it expands again if the manager's status is EXPANDED. It reloads
     * the saved file, up to DateUtils.DAY_IN_MILLIS (24 hours) old, if the status is SAVED. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus status = Audio263962_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    } // onRestart
    @Override
    protected void                     onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState
    @Override
    protected void                     onResume() {
        super.onResume();

    } // onResume
    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }
    /**
     * Saves the track info fields, title text, refresh flags and any pending fetch item under the
     * keys that onCreate reads back.
     */
    @Override
    public void                        onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

        // The description scroll position is read only while the info dialog is showing and
        // inflated; otherwise the key is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
    }
    /**
     * Binds the audio service with a START intent if no binding exists or is pending, registers
     * the three broadcast receivers if they are not already registered, and refreshes the seek
     * bar. onStop undoes each of these steps.
     */
    @Override
    protected void                     onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a bind started by playTrack but not yet connected is not
        // repeated.
        if ((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;

            Intent intent = new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // AudioServiceReceiver receives only these five playback actions.
            IntentFilter intentFilter = new IntentFilter("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED");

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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results reach PlaylistManagerReceiver only while this screen is
        // started, between onStart and onStop.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }


        updateSeekBar();
    } // onStart
    /**
     * Saves an expandable playlist to its file unless the manager is already saving, cancels the
     * cache sweep, unbinds, unregisters the receivers and forgets cached views, so onStart can set
     * everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so a save in progress is not requested a
        // second time.
        if ((playlistExpandable == true) && (Audio263962_PlaylistManager.isSaving(this) == false)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        if (bindRequested) {
            unbindService(playerConnection);
            // Cleared here directly, because unbinding does not trigger onServiceDisconnected.
            serviceBound = false;
            bindRequested = false;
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

        // Dropping these references makes the next updateSeekBar and setTrackTitle look the views
        // up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

    } // onStop
    /**
     * A vibrant color of -1 means none, which leaves the bar background as it is. The dark color
     * is passed on as the control tint, and -1 there makes applyThemeColors read the theme
     * instead.
     */
    @Override
    protected void                     onToolbarSwatchReady(int vibrantColor, int primaryDarkColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }


        applyThemeColors(primaryDarkColor);
    }
    @Override
    protected void                     onUserLeaveHint() { // User has pressed the Home button
    }
    @Override
    protected void                     setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Builds the analytics event name from the activity type, which gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    } // getAnalyticsEventName
    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);

                break;
            }


            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);

                break;
            }


            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);

                break;
            }


            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return (typeName);
    }

    /**
     * Stores the text in statusText so it is saved with the instance state, then shows it if the
     * title view can be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Asks the playlist manager to expand the playlist from the resources and save it afterwards
    private void                       expandPlaylist() {
        Intent intent = new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio263962_PlaylistManager.class);

        // A playlist shell with the fixed id, load mode, stored modes and owner class goes into
        // the manager's static slot before the service starts. The intent carries the resource
        // array ids to expand from and the file name to save to.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio263962/playlist_740167_495624_263962";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio263962_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio263962_track_files);
        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio263962_track_titles);
        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio263962_track_descriptions);
        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio263962_track_types);
        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", "Audio263962_playlist.json");
        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and otherwise
     * swapping its playlist, then scrolls to the position stored by savePlaylistState. With
     * pendingRefresh set, track 0 starts if the service is stopped, or if it is paused on a
     * different playlist.
     */
    void                               refreshList() {

        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio263962));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if ((pendingRefresh == true) && (playlist != null) && (audioService != null)) {
                boolean audioServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (audioServicePlaying == false))) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }

    } // refreshList

    /**
     * Reads the stored repeat mode name from the shared AudioActivity preferences, defaulting to
     * OFF; valueOf throws on a name that is not a RepeatMode constant. The fallback through the
     * playlist and then the service is reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode        loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;

    } // loadRepeatMode
    /**
     * Same scheme as loadRepeatMode, using key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode       loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }
    // Saves the first completely visible list position and the playlist's
    // player state and current track
    private void                       savePlaylistState() {
        if (layoutManager != null) {
            int current = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (current == -1) {
                // None currently completely visible
                current = 0;
            }
            // These values go to the activity's own preferences, not the shared file that holds
            // the shuffle and repeat modes. commit writes them synchronously.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", current);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    } // savePlaylistState

    /**
     * True when the service exists and holds the same playlist as this screen according to
     * isSamePlaylist. It does not check whether audio is actually playing.
     */
    private boolean                    isPlaylistPlaying() {
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(servicePlaylist);
    }
    // Sets up the seekbar and time texts for the current track and starts the position updates
    private void                       updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar range is the service's duration, so progress and seek values
                    // use the same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    // -1 from the service means no position yet, and is shown as 0:00.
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


                    // Only a playing service starts the once-a-second poll; a paused one leaves
                    // the bar still.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }


                // A new listener is set on each call. A user drag seeks the service only while it
                // holds this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    } // onProgressChanged

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    } // onStartTrackingTouch

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    } // onStopTrackingTouch
                });

                // Play/pause visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    } // updateSeekBar

    // Updates the seekbar and current time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports that it is playing. The
        // poll therefore ends by itself on pause or stop, and updateSeekBar restarts it.
        public void run() {

            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormat.format(position));
                } else {

                    seekBar.setProgress(position);

                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }

        } // run

    }; // positionUpdater

    /**
     * Looks the view up the first time and caches it; a missing view is ignored.
     */
    private void                 setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Set the total time text
    private void                 setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * the playlist JSON file. The slot must be set before the service starts so the manager saves
     * this list.
     */
    private void                 savePlaylist() {
        Intent intent = new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.action.SAVE", null, this,
                Audio263962_PlaylistManager.class);
        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", "Audio263962_playlist.json");

        Audio263962_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file, accepting it only up to maxAge
     * milliseconds old. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver expand from resources instead.
     */
    private void                 loadPlaylist(long maxAge) { // Retrieve saved playlist
        Intent intent = new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.action.LOAD", null, this,
                Audio263962_PlaylistManager.class);

        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", "Audio263962_playlist.json");
        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    } // loadPlaylist

    /**
     * Removes the spinner action view and cancels any deferred request to show it.
     */
    void                               hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Shows the spinner in the refresh item. If the menu has not been created yet, it sets
     * startProgressWhenReady instead so onCreateOptionsMenu shows the spinner later.
     */
    private void                       showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.progress_action);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Takes the result of a track info fetch. It clears the task and pending item at once, then on
     * the UI thread closes the progress dialog, fills the trackInfo fields and shows dialog 2. For
     * a null result, or the object StreamMetadata.empty() returns, only the item title and
     * description are shown. Otherwise the song title follows the item title after a blank line,
     * so "Radio X" and "Tune" give "Radio X", an empty line, then "Tune"; the stream status,
     * listener counts and bitrate fill the Shoutcast section, one per line.
     */
    void                               showTrackInfoDialog(AudioItem item, StreamMetadata data) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    if ((data == null) || (data == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String title = data.getSongTitle();
                        String separator = System.getProperty("line.separator");

                        if (title.length() > 0) {
                            title = item.title + separator + separator + data.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        trackInfoTitle = title;

                        // online is treated as a flag: any non-zero value reads as online.
                        String status = (data.online != 0)    ? getString(R.string.metadata_status_online)    : getString(R.string.metadata_status_offline);

                        title = status + separator + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + separator + getString(
                                R.string.metadata_peak_listeners, data.peakListeners) + separator;
                        title += getString(R.string.metadata_max_listeners, data.maxListeners) + separator + getString(R.string.metadata_bitrate, data.bitrate);
                        trackInfoShoutcast = title;
                    }

                    // Artist, album and year are cleared so that those sections are hidden and
                    // nothing from an earlier track shows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isDifferentFromLastBadUri(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URI as well as for the URI stored in lastBadUri.
     */
    private boolean                    isDifferentFromLastBadUri(String uri) {
        return ((uri != null) && uri.equals(lastBadUri) == false);
    }

    // Whether the cached file for the given uri exists on storage
    private boolean isCachedFilePresent(String uri) {
        // Needs the bound cache service to resolve the path; without it the answer is false.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Content view of dialog 2, kept after onCreateDialog so its fields can be refilled and its
     * scroll position saved.
     */
    private View      trackInfoView;           // Layout

    /**
     * Refresh item from the current options menu, or null when the menu has no refresh item or has
     * not been created yet.
     */
    private MenuItem refreshMenuItem;
    /***************************************************************************************/

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service object from the binder, refreshes the controls, and starts the blink
        // if playback is paused. If the service already holds the same non-empty list, this screen
        // adopts the service's instance so both share one current index. If the service holds
        // nothing or an empty list, it is given this screen's list. A service holding a different
        // non-empty list is left alone.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist) == true) {
                        playlist = servicePlaylist;
                        audioService.playlistOffset = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setAutoStart(false);
                }

                // A pending refresh starts track 0 now that the service is available.
                if (pendingRefresh == true) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators come from the stored preferences, not from the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());

        } // onServiceConnected

        // Only the flag is cleared; audioService keeps its reference.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        } // onServiceDisconnected

    }; // playerConnection

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Loads the cache index from the cache data file as soon as the service connects.
            cacheService.loadCache("Audio263962_cache.dat");
        } // onServiceConnected

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        } // onServiceDisconnected

    }; // cacheConnection

    /**
     * Each tick toggles the current-time text. The blinker starts when playback is paused, and it
     * is stopped, with the text made visible again, on stop, prepare and play.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {

        public void run() {
            if (currentTimeView != null) {
                if (blinkOn == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        } // run

    });

    /**
     * Derives the two tints. selectedTint is the given color, or, when -1 is passed, the
     * foreground color of the toolbar theme. unselectedTint is the theme's secondary color for
     * that tint, or equal to it when the theme attribute does not resolve. Buttons, title and
     * times get the selected tint, and the shuffle and repeat indicators get the unselected tint
     * until their update methods recolor them.
     */
    private void                 applyThemeColors(int currentThemeColor) {

        if (currentThemeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                selectedTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            selectedTint = currentThemeColor;
        }

        unselectedTint = selectedTint;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            unselectedTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), selectedTint);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(selectedTint);
        }

        TextView time = (TextView) findViewById(R.id.time_current);

        if (time != null) {
            time.setTextColor(selectedTint);
        }


        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorImage != null) {
            indicatorImage.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }

        indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorImage != null) {
            indicatorImage.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
        }

        time = (TextView) findViewById(R.id.time_total);

        if (time != null) {
            time.setTextColor(selectedTint);
        }

    } // applyThemeColors

    /***************************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts, but only while the service holds this
         * screen's playlist, so broadcasts about another list leave the screen untouched.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.STATE");
                    intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is blanked, unless it already shows the no-track
                            // text.
                            if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:

                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // updateSeekBar restarts the position poll, which stopped rescheduling
                        // itself when playback paused or stopped.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((progressBlinker != null) && (currentTimeView != null)) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                    }

                    // The list is redrawn after every state change so the rows' indicators follow
                    // playback.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();

                } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track placeholder. While the service is stopped,
                    // any other text is blanked unless the title currently shows that placeholder
                    // or was never set.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);

                } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background sweep that reconciles the cache service's records with the playlist and playback.
     * For each item with a record, the completed flag is kept only when purging is enabled and the
     * file is still on storage. Queued downloadable items start downloading when auto download is
     * on, and PLAYING or STREAMING records that do not match the service's current track become
     * STOPPED. The service's current track is then marked STREAMING, PLAYING or PAUSED, and
     * onPostExecute redraws the list if anything changed.
     */
    final class CacheSyncTask  extends AsyncTask {
        Audio263962 activity;
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didUpdate = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean purgingEnabled = CachePreferences.isPurgingEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean audioServicePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, matching compares each item with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem serviceItem = (audioServicePlaying == true) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (isCancelled() == false); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean matchingTrack = item.isSameTrack(serviceItem);

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.completed == true) { // Cached
                                boolean exists = (purgingEnabled == true) && activity.isCachedFilePresent(uri);

                                if (exists == false) { // Need to clear cache state
                                    activity.cacheService.setItemCompleted(uri, false);

                                    didUpdate = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Auto download applies only to QUEUED records of downloadable items
                            // that are not live streams; the else branch checks running states
                            // whatever the setting.
                            if ((autoDownloadEnabled == true) && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && (item.type.isLiveStream() == false)) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if ((audioServicePlaying == false) || (matchingTrack == false)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                        }

                        if ((audioServicePlaying == true) && (matchingTrack == true)) { // this is our track
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);

                                    didUpdate = true;
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                    didUpdate = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                didUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the completed flags are checked.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (isCancelled() == false); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.completed == true) { // Cached
                                boolean exists = (purgingEnabled == true) && activity.isCachedFilePresent(uri);

                                if (exists == false) { // Need to clear cache state
                                    activity.cacheService.setItemCompleted(uri, false);

                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result as an Object.
            return (new Boolean(didUpdate));
        }
        @Override
        protected final void onPostExecute(Object results) {
            Boolean didUpdate = (Boolean) results;

            // A cancelled sweep, or one that changed nothing, leaves the list as it is.
            if ((isCancelled() == false) && (didUpdate == true)) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    // Hands the new playlist to the audio service, keeping the current track if the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service still holds an older instance of the same list, the new
                // instance's current index is set to the service's current track. The old index is
                // kept if its item is that track; otherwise the track is searched for in the new
                // list by item and then by URI. For example, if the old list has no current index
                // and the service's item sits at position 5 of the new list, index 5 becomes
                // current. A service playing a different list is left untouched.
                if (servicePlaylist.isSameInstance(playlist) == false) { // Service holds another Playlist instance
                    if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index) == true) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Handles the playlist manager's results. On LOADED and EXPANDED, the manager's current
     * playlist replaces this screen's, gets the stored modes, and is handed to the service. On
     * NOT_LOADED the list is expanded from resources, and an ERROR with status ERROR_EXPANDING
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is reset to the new list
                // when it has no list or held the previous version of this one.
                boolean needReset = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist filePlaylist = Audio263962_PlaylistManager.getCurrentPlaylist();

                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    if (needReset == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {

                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null)
                                    progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needReset = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) ? true : false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist filePlaylist = Audio263962_PlaylistManager.getCurrentPlaylist();

                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());


                    // No save here, because expandPlaylist already asks the manager to save after
                    // expanding.
                    if (needReset == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263962.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
                }
            }
        }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET".equals(action)) { // NOOP
            } else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR".equals(action)) { // NOOP
            }

        }
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE. A missing TelephonyManager is treated as a
     * phone.
     */
    private boolean hasTelephony() {
        int phoneType;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            phoneType = manager.getPhoneType();
        } else {
            phoneType = TelephonyManager.PHONE_TYPE_CDMA;
        }

        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;

    } // canWriteSettings
    /**
     * Stores the kind and index, then asks the user to open the system write-settings screen for
     * this package; its return arrives in onActivityResult with code 50. Declining or cancelling
     * the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int kindValue, final int itemIndex) {
        pendingRequestCode = kindValue;
        pendingItemIndex = itemIndex;

        int stringId;


            stringId = R.string.write_settings_permission_request;

        showConfirmDialog(getString(stringId), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.melvevo.ya.habibal.qolbi.nissa.sabyan"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;

                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });

    } // requestWriteSettingsPermission
    /**
     * Second step of setting a sound: checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound
     * is set now and the pending request is cleared. If not, the permission is requested, after a
     * rationale dialog when the system says one should be shown, using the kind as the request
     * code so onRequestPermissionsResult knows which sound to set.
     */
    private void requestPermissionForItem(int kindValue, final int itemIndex) {
        pendingRequestCode = kindValue;
        pendingItemIndex = itemIndex;

        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);


        if (granted == false) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still holds the kind from the outer call and
                                // serves as the request code.
                                ActivityCompat.requestPermissions(Audio263962.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;
                            }


                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;

                                break;
                            }


                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;

                                break;
                            }
                        }
                    }
                }, // DialogInterface.OnClickListener
                        new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        } // DialogInterface.OnCancelListener

                ); // showConfirmDialog
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        }
        else {
            switch (kindValue) {
                case 1: {
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                }


                case 2: {
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }


                case 3: {
                    setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);

                    break;
                }


                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    } // requestPermissionForItem
    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    } // showConfirmDialog
    /**
     * Final step: with external storage mounted and a valid item that is not a live stream, starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. A
     * ringtone on a device without telephony is refused with a toast, as are a missing storage,
     * playlist or item.
     */
    private void setRingtoneForItem(int index, int type) {
        boolean mediaMounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        if (mediaMounted == true) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index) == true) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * switching to SHUFFLE. The service list is shuffled separately only when it is a different
     * instance, so a shared instance is shuffled once. The mode is stored under PLAYLIST_MODE, the
     * indicator is updated, and a toast is shown for a non-empty message; menu calls pass null to
     * skip it.
     */
    private void                 setShuffleMode(Playlist.ShuffleMode mode,
                                                String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? servicePlaylist.isSameInstance(playlist) == false : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences(
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferenceEditor = settings.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("PLAYLIST_MODE", mode.name());
                preferenceEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            displayToast(message);
        }

    } // setShuffleMode

    /**
     * SHUFFLE keeps the current icon and uses the selected tint. Every other mode shows the
     * shuffle icon with the unselected tint.
     */
    private void                       updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);

                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:    {

                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }

        }

    } // updateShuffleIndicator
    /**
     * Sets the mode on the service and on the local playlist, updates the indicator, stores the
     * mode under REPEAT_MODE, and shows the optional message.
     */
    private void                 setRepeatMode(Playlist.RepeatMode mode,
                                               String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences(
                "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", MODE_PRIVATE);

        if (settings != null) {

            SharedPreferences.Editor preferenceEditor = settings.edit();

            if (preferenceEditor != null) {
                preferenceEditor.putString("REPEAT_MODE", mode.name());
                preferenceEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            displayToast(message);
        }

    } // setRepeatMode

    // Shows the text in a single reused toast
    private void displayToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                // Created once with empty text; later calls only change its text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    } // displayToast

    /**
     * OFF shows the repeat icon in the unselected tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the selected tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
            ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
            if(indicator != null) {
                switch (mode)
                {
                    case OFF: {
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                    case ONE_TRACK:{
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                        break;

                    }
                    case ALL_TRACKS:{
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(ThemeUtils.resolveColor(Audio263962.this, R.attr.colorPrimary));
                        indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                    default:{
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        indicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                        break;
                    }
                }
            }
    } // updateRepeatIndicator
    /**
     * Exactly one of play and pause is visible: pause while playing is true and the service holds
     * this playlist, play otherwise.
     */
    private void                 updatePlayPauseButtons(boolean playing) {
        boolean playlistPlaying = ((playing == true) && isPlaylistPlaying());

        // Looked up and cached the first time it is needed, the same way onCreate does it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playlistPlaying == false) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }

        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playlistPlaying == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }

    } // updatePlayPauseButtons

}
