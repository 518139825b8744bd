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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Implements the three listener interfaces so that refreshPlaylistView can pass this activity to
 * AudioListAdapter as the click, item-click and context-menu listener in one call.
 */
public class Audio258984 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	@Override
	protected void setContentView() {
		// The layout must contain R.id.recycler, because onCreate uses the RecyclerView without a
		// null check, and the other views looked up by id are optional.
		setContentView( R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getAnalyticsEventName() {
		// Builds the event name from a literal, so the result is always "audio_event": "Audio"
		// lowercased gives "audio", and the suffix is then appended.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio258984_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The array resource lists the class names that count as parents of this screen for the
		// base activity's navigation.
		return getResources().getStringArray( R.array.activity_000_classes);
	}

	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker and any reachability result it
	 * keeps between screens.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed through unchanged to the shared checker.
		return sParentChecker.isReachable( this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Kept as a field so savePlaylistState can read the first fully visible row and
	 * refreshPlaylistView can scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * The list currently shown; replaced by PlaylistManager broadcasts, or swapped for the
	 * service's own copy in onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * True when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu then
	 * starts it, and the flag survives rotation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Null whenever the refresh item was removed from the menu, which makes showRefreshSpinner
	 * defer instead of attaching a view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Read from the default display in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * True while the track info dialog should be visible; cleared by its OK button or by
	 * cancelling it, and saved so the dialog can be refilled after rotation.
	 */
	boolean showingTrackInfo;

	/**
	 * Set just before bindService so that onStop knows an unbind is owed, even if the connection
	 * has not yet arrived.
	 */
	private boolean serviceStarted = false;
	/**
	 * Set only in onServiceConnected and cleared on disconnect or in onStop; playTrackAt binds
	 * again when this is false.
	 */
	private boolean serviceBound = false;

	/**
	 * The pending permission request code, or -1 when none is pending; it has to outlive the trip
	 * to the system write-settings screen and the runtime permission dialog.
	 */
	private int permissionRequestCode = -1;
	/**
	 * The playlist position that the pending ringtone, notification or alarm request applies to,
	 * or -1 when none is pending.
	 */
	private int permissionItemIndex = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
	 * clears it.
	 */
	private boolean needsReload;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set from the binder in onServiceConnected and dropped in onDestroy; every use checks it for
	 * null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set by cacheConnection; while it is null, download and delete requests fall back to intents
	 * sent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * One Toast reused by showToast, so repeated messages update a single toast instead of
	 * creating a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Tint for the transport buttons, the time and title text, and any active shuffle or repeat
	 * indicator; applyToolbarTheme may replace this starting value.
	 */
	private int accentColor = -536870913;
	/**
	 * Resolved once in onCreate and used for the app-name fallback in shared text.
	 */
	int labelResId = -1;
	/**
	 * Tint for the shuffle and repeat indicators when they are in their off state.
	 */
	private int iconColor = -536870913;

	/**
	 * Switches for the context menu entries; each one is checked again when its entry is selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, the share menu item is pinned to the toolbar with an icon; when false, it is
	 * removed.
	 */
	private boolean shareAsAction = true;

	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding through
	 * PlaylistManager, in which case the list arrives only by broadcast.
	 */
	private boolean playlistExpandable;

	/**
	 * Registered in onStart and unregistered in onStop; a null value means not registered, which
	 * keeps onStart from registering twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Item whose details are being fetched; set before the progress dialog is shown, cleared once
	 * the info is shown or the fetch is cancelled, and parcelled into saved state so that a
	 * rotation can resume the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value gets an empty info dialog instead of a metadata
	 * fetch; volatile, so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadUri;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * The track info fields hold the text shown in the info dialog; a null or empty field hides
	 * that section, and all of them are saved across restarts.
	 */
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, saved only while the dialog is showing and restored by a
	 * posted scrollTo.
	 */
	int trackInfoScrollY;

	/**
	 * Last text passed to setTrackTitle, even when no title view exists; saved and restored so the
	 * status line survives rotation.
	 */
	private String statusText;

	/**
	 * Sends a LOAD request to the PlaylistManager service with the playlist file name and a
	 * maximum age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * makes the receiver call expandPlaylist. Callers pass DAY (86,400,000 ms) or 0.
	 */
	private void startPlaylistLoad( long maxAgeMilliSecs) {
		Intent i = new Intent( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.action.LOAD",
			null, this, Audio258984_PlaylistManager.class);
		i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService( i);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and player state on each pause, so refreshPlaylistView can
		// return to the same row later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded here: EXPANDED status expands again, SAVED status
		// loads the saved file with a one-day age, and any other status leaves the list alone.
		if (playlistExpandable) {
			AdManager.refresh();

			// Load playlist if necessary
			PlaylistStatus status = Audio258984_PlaylistManager.getStatus( this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad( DAY);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start so that a change made elsewhere takes effect when the screen
		// returns.
		playerType = PodcastPreferences.getPlayerType( this);

		// Binds only when neither flag is set; serviceStarted is set before bindService so that
		// the unbind in onStop matches this bind. The intent carries player type 0.
		if (! serviceBound && ! serviceStarted) {
			serviceStarted = true;
			Intent i = new Intent( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.audio.action.START", null,
				this, AudioService.class);
			i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
			bindService( i, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered at most once per start, because onStop
		// unregisters it and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED");
			filter.addAction( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED");
			filter.addAction( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.TRACK_CHANGED");
			filter.addAction( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver( audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET");
			filter.addAction( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver( ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver( playlistReceiver, filter);
			}
		}

		// Syncs the seek bar at once in case the service is already connected; otherwise
		// onServiceConnected calls updateSeekBar when the connection arrives.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skips the SAVE request when the manager is already saving, so two saves of the same file
		// are not queued.
		if (playlistExpandable && ! Audio258984_PlaylistManager.isSaving( this)) {
			savePlaylist();
		}

		// Stops any cache check still running, since it reads this activity's fields from a
		// background thread.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel( true);
			cacheCheckTask = null;
		}

		// Clears both flags after unbinding, so the next onStart binds again from scratch.
		if (serviceStarted) {
			unbindService( playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver( audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver( ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver( playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping trackTitleView makes the next updateSeekBar refresh the title from the service,
		// because it sets the title only when this cached view is null; setTrackTitle and
		// updateSeekBar both look the views up again.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a stopped screen does not come back with a
		// spinner.
		hideRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels the info fetch so its result is not delivered to a destroyed activity, and
		// clears the item so nothing resumes it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel( true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; the next onPause
		// clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle savedState) {
		super.onSaveInstanceState( savedState);

		// The pending item is written only when a fetch is in progress, and onCreate treats its
		// presence as a sign that track info is being restored.
		if (pendingTrackItem != null) {
			savedState.putParcelable( KEY_PENDING_ITEM, pendingTrackItem);
		}
		savedState.putString( KEY_LAST_BAD_URI, lastBadUri);

		savedState.putBoolean( KEY_TRACK_INFO_SHOWING, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no scroll key is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById( R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedState.putInt( KEY_TRACK_INFO_SCROLL, trackInfoScrollY);
			}
		}

		savedState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedState.putBoolean( KEY_START_PROGRESS, startProgressWhenReady);
		savedState.putBoolean( KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedState.putBoolean( KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

		savedState.putString( KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onToolbarSwatchReady( int bgColor, int fgColor) {
		// A bgColor of -1 leaves the toolbar color and the music-controls background unchanged;
		// fgColor is always passed on, where -1 means the color is taken from the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor( toolbarColor);
			}
		}
		applyToolbarTheme( fgColor);
	}

	/**
	 * Picks the accent from fgColor, or from the toolbar theme's foreground when fgColor is -1,
	 * then derives iconColor as the theme's secondary color for that accent. The accent tints
	 * play, pause, previous and next, the title and both time labels; iconColor tints shuffle and
	 * repeat. SRC_IN keeps each icon's shape and replaces its color.
	 */
	private void applyToolbarTheme( int fgColor) {
		if (fgColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme);
			// When the toolbar theme attribute does not resolve, accentColor keeps its previous
			// value.
			if (themeResId != 0) {
				accentColor = ThemeUtils.getForegroundColor( ThemeUtils.getThemedContext( this, themeResId));
			}
		}
		else {
			accentColor = fgColor;
		}

		iconColor = accentColor;
		int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			iconColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeResId), accentColor);
		}

		ImageView playView = (ImageView) findViewById( R.id.play);
		if (playView != null) {
			playView.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById( R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById( R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor( accentColor);
		}
		TextView currentView = (TextView) findViewById( R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor( accentColor);
		}
		ImageView prevView = (ImageView) findViewById( R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById( R.id.next);
		if (nextView != null) {
			nextView.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById( R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter( iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter( iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById( R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor( accentColor);
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestSettingsPermission. Once
		// writing is allowed, the stored request continues to the storage permission step; if it
		// is still denied, the pending request is forgotten.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionItemIndex != -1)) {
					requestStoragePermission( permissionRequestCode, permissionItemIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 map to ringtone, notification and alarm; on a grant, the track at
		// permissionItemIndex is assigned, and a denial does nothing.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone( permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone( permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone( permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult( requestCode, permissions, grantResults);
				break;
			}
		}

		// Every path through the switch reaches these lines, so the pending request is cleared on
		// any result, granted, denied or handled by super.
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	public void onCreate( Bundle savedState) {
		super.onCreate( savedState);

		setToolbarTitle( R.string.Audio258984_activity_title);

		// Replaces the stub with the music_controls layout. NO_ID as the inflated id lets the
		// inflated root keep the id from its own layout, so later lookups by the controls' own ids
		// still work.
		ViewStub musicControlsView = (ViewStub) findViewById( R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource( R.layout.music_controls);
			musicControlsView.setInflatedId( View.NO_ID);
			View inflated = musicControlsView.inflate();
			if (inflated == null) {
				musicControlsView.setVisibility( View.GONE);
			}
		}
		// The play and pause buttons are cached; updatePlayPauseButtons looks them up again if
		// they are still null.
		if (playButton == null) {
			// See if we have a view for "Play"
			playButton = (ImageButton) findViewById( R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener( this);
		}
		if (pauseButton == null) {
			// See if we have a view for "Pause"
			pauseButton = (ImageButton) findViewById( R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( this);
		}

		ImageButton prevTrackButton = (ImageButton) findViewById( R.id.prev);
		if (prevTrackButton != null) {
			prevTrackButton.setOnClickListener( this);
		}
		ImageButton nextTrackButton = (ImageButton) findViewById( R.id.next);
		if (nextTrackButton != null) {
			nextTrackButton.setOnClickListener( this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById( R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener( this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById( R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener( this);
		}

		recyclerView = (RecyclerView) findViewById( R.id.recycler);
		// Item size doesn't depend on the adapter contents
		recyclerView.setHasFixedSize( true);

		// Use the Linear layout manager by default
		layoutManager = new LinearLayoutManager( this);
		recyclerView.setLayoutManager( layoutManager);

		// Resolved only once per instance, since -1 marks it as not yet looked up.
		if (labelResId == -1) {
			labelResId = AppLabel.getLabelResId( this);
		}

		// True when a pending track item came back from saved state; it is used below to pick the
		// load age.
		boolean restoringTrackInfo = false;

		if (savedState != null) {
			// Restore show track info and playlist status
			showingTrackInfo = savedState.getBoolean( KEY_TRACK_INFO_SHOWING);
			lastBadUri = savedState.getString( KEY_LAST_BAD_URI);

			pendingTrackItem = (AudioItem) savedState.getParcelable( KEY_PENDING_ITEM);
			restoringTrackInfo = (pendingTrackItem != null);

			trackInfoTitle = savedState.getString( KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString( KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString( KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString( KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString( KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString( KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt( KEY_TRACK_INFO_SCROLL, 0);

			statusText = savedState.getString( KEY_STATUS_TEXT);
			// The restored status text is put back into the title view at once, before the service
			// connects.
			if (statusText != null) {
				setTrackTitle( statusText);
			}

			startProgressWhenReady = savedState.getBoolean( KEY_START_PROGRESS);
			needRefreshAction = savedState.getBoolean( KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean( KEY_PLAYLIST_EXPANDABLE);
		}

		// Cleared on every create, so a track is not started automatically after recreation.
		needsReload = false;

		// When the manager is not already loading, expandability is decided now. An expandable
		// list gets the refresh action and a LOAD with age DAY, or age 0 when the info dialog is
		// showing or a fetch is being restored; for example, rotating with the dialog open gives
		// showingTrackInfo true and so age 0.
		if (! Audio258984_PlaylistManager.isLoading( this)) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio258984_track_types, R.array.Audio258984_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad( (! showingTrackInfo && ! restoringTrackInfo) ? DAY : 0);
			}
			else {
				// Set playlist from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this);
				// A fixed list from the resources is built with the same playlist id that
				// expandPlaylist uses, taking shuffle and repeat modes from preferences, and is
				// shown at once without any broadcast.
				expander.playlistId = "Audio258984/playlist_740167_495624_258984";
				expander = expander.fromResources( this, R.array.Audio258984_track_files, R.array.Audio258984_track_titles,
					R.array.Audio258984_track_descriptions, R.array.Audio258984_track_types);
				expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else {
			// Playlist will come from a Broadcast
			if (savedState == null) {
				// Only a fresh start derives these flags from the resources here; on a restore,
				// the values read from the saved state above are kept.
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio258984_track_types, R.array.Audio258984_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Resumes the spinner if an expansion started before recreation is still running;
			// showRefreshSpinner defers it until the menu exists.
			if (Audio258984_PlaylistManager.isExpanding( this)) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust music volume on this screen.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC);

		AdManager.showBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout));

		WindowManager windowMgr = (WindowManager) getSystemService( WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors the controls from the theme first; onToolbarSwatchReady may recolor them later
		// with swatch colors.
		applyToolbarTheme( -1);
	}

	@Override
	protected Dialog onCreateDialog( int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				// The info dialog's view is kept in a field so onPrepareDialog can fill it each
				// time the dialog is shown.
				trackInfoView = LayoutInflater.from( this).inflate( R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder( this)
					.setCancelable( true)
					.setView( trackInfoView)
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton) {
							// Clearing the flag on OK and on cancel stops onPrepareDialog from
							// refilling the dialog, and stops a saved state from reopening it.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case DIALOG_ID_TRACKINFO_PROGRESS: {
				// Indeterminate because the fetch reports no progress; the fetch itself is started
				// in onPrepareDialog, not here.
				dialog = new ProgressDialog( this);
				((ProgressDialog) dialog).setMessage( getString( R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate( true);
				((ProgressDialog) dialog).setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog) {
						// Cancelling cancels the task and removes the dialog, so the next
						// showDialog builds a new one and its prepare step starts a new fetch;
						// with no task running, the cancel does nothing extra.
						if (trackInfoTask != null) {
							trackInfoTask.cancel( true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog( DIALOG_ID_TRACKINFO_PROGRESS);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog( id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog) {
		super.onPrepareDialog( id, dialog);

		if (id == DIALOG_ID_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text);
					if (titleView != null) {
						// A null or empty title shows the track_has_no_title string in place of a
						// blank line.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleView.setText( trackInfoTitle);
						}
						else {
							titleView.setText( getString( R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
					View artistLine = trackInfoView.findViewById( R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text);
					// Each section (artist, album, year, stream status, description) shows its
					// heading, divider and text only when its field is non-empty; otherwise all
					// three are hidden. showTrackInfo blanks artist, album and year, so those
					// sections hide for fetched info.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility( View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility( View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText( trackInfoArtist);
							artistText.setVisibility( View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility( View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility( View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility( View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById( R.id.album_heading);
					View albumLine = trackInfoView.findViewById( R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility( View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility( View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText( trackInfoAlbum);
							albumText.setVisibility( View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility( View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility( View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility( View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById( R.id.year_heading);
					View yearLine = trackInfoView.findViewById( R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility( View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility( View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText( trackInfoYear);
							yearText.setVisibility( View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility( View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility( View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility( View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility( View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility( View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText( trackInfoShoutcast);
							shoutcastText.setVisibility( View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility( View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility( View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility( View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById( R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility( View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility( View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText( trackInfoDescription);
							descriptionText.setVisibility( View.VISIBLE);

							// The saved scroll is applied through post instead of at once, so it
							// runs after this method returns and the dialog has laid out the new
							// text.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview);
							if (scrollView != null) {
								scrollView.post( new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility( View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility( View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility( View.GONE);
						}
					}
				}
			}
		}

		else if (id == DIALOG_ID_TRACKINFO_PROGRESS) {
			// Runs each time the progress dialog is prepared. A live stream gets its metadata
			// fetched unless its uri matches lastBadUri, and any other item goes through the
			// asset or remote task.
			final AudioItem item = pendingTrackItem;
			// The item is taken from pendingTrackItem, which onContextItemSelected sets before
			// calling showDialog.
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBadUri( item.uri)) {

						// The task's listener receives the metadata for this item; its result ends
						// in showTrackInfo, which clears pendingTrackItem and the task.
						trackInfoTask = new MetadataFetchTask( new Audio258984_TrackMetadataLoadListener( this, item));
						((MetadataFetchTask) trackInfoTask).execute( new String[] { item.uri});
					}
					else {
						// A live stream matching lastBadUri skips the network fetch, and the
						// empty-info runnable is posted so that it runs after the prepare step.
						handler.post( new Audio258984_ShowEmptyTrackInfoRunnable( this, item));
					}
				}

				else {

					// Asset items are read through a file descriptor opened from the app's assets.
					if (item.isAsset()) {
						trackInfoTask = new AssetTrackInfoTask( new Audio258984_TrackInfoReceiver( this, item));

						try {
							String assetPath = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The playlist folder is prefixed when it is set: folder "music" and
							// uri "a.mp3" give "music/a.mp3", while a null or empty folder leaves
							// the uri as the path.
							if ((folder != null) && (! "".equals( folder))) {
								assetPath = folder + "/" + item.uri;
							}

							((AssetTrackInfoTask) trackInfoTask).execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath)});
						}

						catch (IOException e) {
							// A missing or unreadable asset clears the fetch state and shows the
							// empty info dialog instead of leaving the progress dialog up.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post( new Audio258984_ShowEmptyTrackInfoRunnable( this, item));
							}
						}
					}

					else {
						// Any other item is read by uri with the remote task.
						trackInfoTask = new RemoteTrackInfoTask( new Audio258984_TrackInfoReceiver( this, item));
						((RemoteTrackInfoTask) trackInfoTask).execute( new String[] { item.uri});
					}
				}
			}
			else {
				// We only get here if we rotated while getting track info
				if (handler != null) {
					// Posted so the error runnable runs after the prepare step has returned.
					handler.post( new Audio258984_ShowTrackInfoErrorRunnable( this));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu);

		// The share item is shown as an action with its icon only when shareAsAction is set;
		// otherwise it is removed from the menu.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem( R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon( R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem( R.id.share);
		}

		// The refresh item is removed when not needed; otherwise it is kept in refreshMenuItem so
		// the spinner can be attached to it later.
		if (! needRefreshAction) {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh);
		}
		else {
			refreshMenuItem = menu.findItem( R.id.refresh);
			// Starts a spinner that was requested before this menu existed.
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		}

		return super.onCreateOptionsMenu( inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu) {
		// Checks the submenu entry that matches the stored mode: SEQUENTIAL checks the off entry,
		// and any other shuffle mode checks the on entry.
		MenuItem shuffleMode = menu.findItem( R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem checker = shuffleSubMenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checker != null) {
					checker.setChecked( true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem( R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if (repeatSubMenu != null) {
				int resId;

				Playlist.RepeatMode mode = getRepeatMode();
				// OFF, ONE_TRACK and ALL_TRACKS map to their entries, and any other value falls
				// back to the off entry.
				switch (mode) {
					case OFF: {
						resId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}
					default: {
						resId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem checker = repeatSubMenu.findItem( resId);
				if (checker != null) {
					checker.setChecked( true);
				}
			}
		}

		return super.onPrepareOptionsMenu( menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// This entry only shows a toast and never scrolls the list.
			case R.id.goto_current_track: {
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
				// Repeat entries count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.refresh: {
				handled = true;
				// Saves the scroll position first, so the list returns to it when the expanded
				// playlist arrives through refreshPlaylistView.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share: {
				String label = "";
				// With a prepared service, the text comes from its now-playing line, unless that
				// line is empty or equals no_track. A web track's uri is then appended after a
				// space; for example, now-playing "Song A" gives the listening_to text for "Song
				// A" followed by the item's uri.
				if (audioService != null && audioService.isPrepared()) {
					// Share the currently playing track
					String nowPlaying = audioService.getNowPlayingText();
					if ( (nowPlaying != null) &&
						 (nowPlaying.length() > 0) &&
						 (! nowPlaying.equals( getString( R.string.no_track)))) {
						label = getString( R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasWebUri())) {
						// Add the URL of a remote track
						if (label.length() > 0) {
							label += " ";
						}
						label += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a prepared service, the playlist's current item is described
					// instead, when there is one.
					label = getTrackLabel( playlist.getCurrentItem());
				}

				// With nothing found, the text falls back to listening to the app's display name.
				if (label.length() == 0) {
					label = getString( R.string.listening_to, AppLabel.getDisplayName( this, labelResId));
				}

				Intent share = new Intent( Intent.ACTION_SEND);
				share.setType( "text/plain");
				share.putExtra( Intent.EXTRA_TEXT, label);
				startActivity( share);

				handled = true;
				break;
			}

			case R.id.stop: {
				// Sends the service's own stop action to the service class; the item counts as
				// handled even without a service.
				if (audioService != null) {
					Intent i = new Intent( audioService.getStopAction(), null,
						this, audioService.getClass());
					startService( i);
				}
				handled = true;
				break;
			}
		}

		// Items not handled above go to the base class.
		return (handled || super.onOptionsItemSelected( item));
	}

	/**
	 * Receives a finished fetch and shows the result. The fetch state is cleared at once, but the
	 * dialog work is posted to the handler so it runs on the UI thread.
	 */
	void showTrackInfo( final AudioItem item, final StreamMetadata metadata) {
		pendingTrackItem = null;
		trackInfoTask = null;

		if (handler != null) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_ID_TRACKINFO_PROGRESS);
					// Show track info
					String separator = System.getProperty( "line.separator");
					// A null or empty result shows only the item's title and a blank stream
					// section. Otherwise the song title is added after two line separators, and
					// the stream section lists status, current and unique listeners, peak, maximum
					// and bitrate, one per line.
					if ((metadata == null) || (metadata == StreamMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = (metadata.online != 0 ? getString( R.string.metadata_status_online)
								: getString( R.string.metadata_status_offline)) + separator
							+ getString( R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + separator
							+ getString( R.string.metadata_peak_listeners,
								metadata.peakListeners) + separator
							+ getString( R.string.metadata_max_listeners,
								metadata.maxListeners) + separator
							+ getString( R.string.metadata_bitrate,
								metadata.bitrate);
					}
					// Artist, album and year are blanked so their sections hide; the description
					// comes from the item, and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_ID_TRACK_INFO);

					isDifferentFromLastBadUri( item.uri);
				}
			});
		}
	}

	private boolean isDifferentFromLastBadUri( String uri) {
		// A null uri counts as not different; with lastBadUri null, any non-null uri counts as
		// different.
		return ((uri != null) && (! uri.equals( lastBadUri)));
	}

	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles; Cancel, back, tapping
	 * outside or cancelling the dialog each clear the pending request.
	 */
	private void requestSettingsPermission( int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionItemIndex = position;

		showConfirmDialog( getString( R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent writeSettingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData( Uri.parse( "package:com.melvevo.ya.habibal.qolbi.nissa.sabyan"));
							startActivityForResult( writeSettingsIntent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
						// For back button and click outside
						default: {
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Stores the request, then checks storage permission. If it is missing, a rationale dialog or
	 * a direct system request follows, and the answer arrives in onRequestPermissionsResult. If it
	 * is already granted, the request code is mapped to a ringtone type and the track is assigned
	 * at once.
	 */
	private void requestStoragePermission( int requestCode, int position) {
		permissionRequestCode = requestCode;
		permissionItemIndex = position;

		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog( getString( R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// Uses the field set at the top of this method, so the code
									// returned to onRequestPermissionsResult matches the one
									// stored.
									ActivityCompat.requestPermissions( Audio258984.this,
										new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode
									);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									break;
								}
								// For back button and click outside
								default: {
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionItemIndex = -1;
						}
					}
				);
			}
			else ActivityCompat.requestPermissions( this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
		}
		else {
			// Permission was granted
			int ringtoneType = -1;

			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE: {
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;
				}
				case PERMISSION_REQUEST_NOTIFICATION: {
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;
				}
				case PERMISSION_REQUEST_ALARM: {
					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;
				}
			}

			// A code other than the three known ones leaves the type at -1, so nothing is
			// assigned, but the pending request is still cleared.
			if (ringtoneType != -1) {
				setAsRingtone( permissionItemIndex, ringtoneType);
			}

			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	private void showConfirmDialog( String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, which is why each caller's listener switches on
		// which button was pressed.
		new android.support.v7.app.AlertDialog.Builder( this)
			.setMessage( message)
			.setPositiveButton( android.R.string.ok, listener)
			.setNegativeButton( android.R.string.cancel, listener)
			.setOnCancelListener( cancelListener)
			.create().show();
	}

	private void showToast( String message) {
		// Null or empty messages show no toast.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText( message);
				toast.show();
			}
		}
	}

	private void savePlaylistState() {
		int currentListIndex = 0;

		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, so position 0 is saved instead. Nothing is saved
			// without a layout manager.
			currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentListIndex == RecyclerView.NO_POSITION) {
				currentListIndex = 0;
			}

			// Written to the activity's private preferences with commit, so the values are stored
			// before this returns.
			SharedPreferences prefs = getPreferences( MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt( KEY_PLAYLIST_INDEX, currentListIndex);

					if (playlist != null) {
						// Player state and current track are saved only when a playlist exists;
						// the scroll index is saved regardless.
						editor.putString( KEY_PLAYLIST_STATE, playlist.playerState.name());
						editor.putInt( KEY_PLAYLIST_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent i = new Intent( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.action.SAVE",
			null, this, Audio258984_PlaylistManager.class);
		i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);

		// The intent carries only the file name, so the list is handed to the manager through its
		// static setter before the SAVE request starts.
		Audio258984_PlaylistManager.setPlaylist( playlist);
		startService( i);
	}

	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			// Swaps the refresh icon for the progress layout; the flag is cleared because the
			// spinner now exists.
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.progress_action);
			startProgressWhenReady = false;
		}
		else {
			// Start the spinner once the menu item exists
			startProgressWhenReady = true;
		}
	}

	void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			// A null action view brings back the refresh icon. The flag is cleared even without a
			// menu item, so a deferred spinner will not start later.
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void expandPlaylist() {
		String playlistKey = "Audio258984/playlist_740167_495624_258984";
		Intent i = new Intent( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio258984_PlaylistManager.class);

		// The expander gets only the id, modes and owner here; the track resources travel as array
		// ids in the intent, and the manager builds the tracks from them.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this);
		expander.playlistId = playlistKey;
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist list = expander.build();
		Audio258984_PlaylistManager.setPlaylist( list);
		// The four array resources must line up entry for entry, as in onCreate's fromResources
		// call.
		i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258984_track_files);
		i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258984_track_titles);
		i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258984_track_descriptions);
		i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258984_track_types);
		i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
		i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast whose ERROR_EXPANDING
		// status hides the spinner again.
		startService( i);

		showRefreshSpinner();
	}

	void refreshPlaylistView() {
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as all three listeners; later
			// calls only swap the playlist, so row views are reused.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter( new AudioListAdapter( this, this, this,
					playlist, R.layout.audio_list_row_audio258984));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist( playlist);
				}
			}

			// Set the list's position to the remembered position
			SharedPreferences prefs = getPreferences( MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls back to the row stored by savePlaylistState, or to row 0 when none was
				// stored.
				int listIndex = prefs.getInt( KEY_PLAYLIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition( listIndex);
				}
			}

			// A pending reload starts track 0 only when the service is stopped, or paused on a
			// different playlist; either way the flag is then cleared.
			if (needsReload && (playlist != null) && (audioService != null)) {
				boolean isSame = playlist.isSamePlaylist( audioService.getPlaylist());
				if ( audioService.isStopped() || (audioService.isPaused() && (! isSame))) {
					playTrackAt( 0);
				}

				needsReload = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playMode = null;

		// First priority is explicitly set shuffle mode
		SharedPreferences prefs = getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Modes come from the named PREFS_FILE preferences, not the activity's own preferences
			// used for the scroll index. valueOf throws IllegalArgumentException for a stored name
			// that is not a constant; setShuffleMode writes only constant names.
			playMode = Playlist.ShuffleMode.valueOf( prefs.getString( KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If not explicitly set, use whatever is already set
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playMode = audioService.getShuffleMode();
			}
			else {
				// Default to sequential if not explicitly set and the player hasn't been running.
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// First priority is explicitly set repeat mode
		SharedPreferences prefs = getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same lookup as for shuffle, with OFF as the default name; setRepeatMode writes the
			// stored names.
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		// If not explicitly set, use whatever is already set
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				// Default to off if not explicitly set and the player hasn't been running.
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the local list, repaints the indicator, then stores
		// the name. Menu entries pass a null message and so show no toast, while indicator taps
		// pass text.
		if (audioService != null) {
			audioService.setRepeatMode( repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator( repeatMode);

		SharedPreferences prefs = getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast( message);
		}
	}

	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			// Switching to SHUFFLE reorders the local list at once; switching to SEQUENTIAL only
			// changes the mode field.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist aPlaylist = null;
		if (audioService != null) {
			// The service's list is updated too, because it may be a separate object from the
			// local one.
			aPlaylist = audioService.getPlaylist();
		}
		if (aPlaylist != null) {
			aPlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when it is a different object from the local list that
			// was just shuffled. When the service holds the same object, as it does after
			// onServiceConnected adopts its copy, it isn't shuffled twice.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
				(playlist != null ? (! aPlaylist.isSameInstance( playlist)) : true))
			{
				aPlaylist.shuffle();
			}
		}

		// The indicator is repainted before the mode is stored, so it changes even if the
		// preferences cannot be opened.
		updateShuffleIndicator( shuffleMode);

		SharedPreferences prefs = getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast( message);
		}
	}

	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode) {
		// OFF shows the plain repeat icon in iconColor, ONE_TRACK shows the repeat-one icon in
		// accentColor, ALL_TRACKS shows the plain icon in accentColor, and anything else is drawn
		// as OFF.
		ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter( iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary));
					indicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter( iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only retints the current drawable with accentColor, while SEQUENTIAL and any
		// other value reset the plain icon in iconColor.
		ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter( iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter( accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter( iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updatePlayPauseButtons( boolean isPlaying) {
		// Pause is shown only when the service is playing this activity's playlist, and exactly
		// one of the two buttons is visible. For example, isPlaying true while the service plays
		// another list still shows Play.
		boolean showPause = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility( View.GONE);
			}
			else {
				playButton.setVisibility( View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility( View.VISIBLE);
			}
			else {
				pauseButton.setVisibility( View.GONE);
			}
		}
	}

	private void setTrackTitle( String title) {
		// statusText is updated even when no title view exists, so the saved state keeps the
		// latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById( R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText( title);
		}
	}

	private void setCurrentTime( String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById( R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText( timeString);
		}
	}

	private void setTotalTime( String timeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById( R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText( timeString);
		}
	}

	private String getRingtoneTypeName( int ringtoneType) {
		String ringtoneName = null;

		// Each caller in this class passes one of the three RingtoneManager types; any other value
		// throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneName = getString( R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneName = getString( R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				ringtoneName = getString( R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType);
			}
		}

		return ringtoneName;
	}

	private boolean isPlayingThisPlaylist() {
		// Compares by playlist identity through isSamePlaylist, not by object, so a reloaded copy
		// of the same list still counts.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before API level 23 there is no separate write-settings grant, so this returns true.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite( this) : true);
	}

	private boolean cacheFileExists( String uri) {
		// False without a bound cache service or with a null or empty uri; otherwise it checks for
		// the file at the path the cache service gives for that uri.
		return (cacheService != null && uri != null && uri.length() > 0 && new File( cacheService.getItemPath( uri)).exists());
	}

	@Override
	public void onClick( View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Hands the local list to the service and resets its offset, then starts
					// playback at the list's current index, or 0 without a list.
					audioService.setPlaylist( playlist);
					audioService.playlistOffset = 0;

					Intent i = new Intent( audioService.getPlayAction(), null,
						this, audioService.getClass());
					i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
					startService( i);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent( audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService( i);
				}
			}

			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent( audioService.getStopAction(), null,
						this, audioService.getClass());
					startService( i);
				}
			}

			else if (viewId == R.id.prev) {
				// When the service is playing this list, the service moves to the previous track.
				// Otherwise only the local cursor moves, and the rows are redrawn so the selection
				// shows.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent( audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService( i);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent( audioService.getNextAction(), null,
						this, audioService.getClass());
					startService( i);
				}
				else if (playlist != null) {
					playlist.next( Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Each tap flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
						getString( R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
						getString( R.string.audio_shuffle_is_off));
				}
			}

			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value is
				// left unchanged.
				switch (repeatMode) {
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
							getString( R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
							getString( R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF,
							getString( R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick( int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt( position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id is the action, so
		// onContextItemSelected recovers both. Invalid positions get no menu at all.
		if (playlist != null && playlist.isValidIndex( position)) {
			AudioItem item = playlist.getItem( position);
			if (item != null) {
				menu.setHeaderTitle( item.title);
				// The info entry is added only when the item exists; otherwise the header falls
				// back to a generic title.
				menu.add( MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, while notification and alarm entries need
			// only their flags.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add( MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add( MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add( MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add( MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item) {
		boolean handled = false;

		int index = item.getItemId();
		// An item id of -1 carries no row position, so it goes to the base class.
		if (index != -1) {
			int groupId = item.getGroupId();

			// Play and resume both start the selected row.
			switch (groupId) {
				case MENU_GROUP_PLAY: {
					handled = true;
					playTrackAt( index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_GROUP_RESUME: {
					handled = true;
					playTrackAt( index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_GROUP_PAUSE: {
					// Pause and stop act only when the service holds this playlist and the
					// selected row is its current track; other rows are consumed with no effect.
					boolean needsPause = false;

					if (audioService != null && playlist != null) {
						needsPause = playlist.isSamePlaylist( audioService.getPlaylist())
							&& playlist.isCurrentIndex( index);
						if (needsPause) {
							audioService.playlistOffset = 0;
							audioService.setAutoStart( false);

							Intent i = new Intent( audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService( i);
						}
					}

					handled = true;
					break;
				}

				case MENU_GROUP_STOP: {
					boolean needsStop = false;

					if (audioService != null && playlist != null) {
						needsStop = playlist.isSamePlaylist( audioService.getPlaylist())
							&& playlist.isCurrentIndex( index);
						if (needsStop) {
							audioService.playlistOffset = 0;
							audioService.setAutoStart( false);

							Intent i = new Intent( audioService.getStopAction(), null,
								this, audioService.getClass());
							startService( i);
						}
					}

					handled = true;
					break;
				}

				case MENU_GROUP_RESTART: {
					boolean needsUpdate = false;

					// On the current track, playback seeks to 0 and the cached progress is reset.
					// On another row, only the cached progress is reset, which needs the cache
					// service. Rows are redrawn only when something changed.
					if (audioService != null && playlist != null) {
						boolean needsRestart = playlist.isSamePlaylist( audioService.getPlaylist())
							&& playlist.isCurrentIndex( index);
						if (needsRestart) {
							// Tell the service which playlist index to use
							audioService.playlistOffset = 0;

							// Don't autostart
							audioService.setAutoStart( false);

							// Reset position to 0
							audioService.seekTo( 0);
							needsUpdate = true;

							if (cacheService != null) {
								// Reset cache position to 0
								cacheService.setItemProgress( playlist.getUri( index), 0);
							}
						}
						else if (cacheService != null) {
							cacheService.setItemProgress( playlist.getUri( index), 0);
							needsUpdate = true;
						}
						if (needsUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
				}

				case MENU_GROUP_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem( index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is stored before showDialog, because onPrepareDialog reads
							// pendingTrackItem to choose and start the fetch.
							pendingTrackItem = audioItem;
							showDialog( DIALOG_ID_TRACKINFO_PROGRESS);
						}
					}
					handled = true;
					break;
				}

				case MENU_GROUP_PLAY_AFTER_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem( index);
						// Only downloadable, non-live items are fetched. With the cache service
						// bound it is called directly; otherwise a DOWNLOAD intent is sent, and
						// AUTOPLAY true here asks for playback once the download finishes.
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download( audioItem.uri, false, true);
							}
							else {
								Intent i = new Intent( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI", audioItem.uri);
								i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", true);
								startService( i);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				}

				case MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem( index);
						// Same as the entry above, but AUTOPLAY is false, and the direct call's
						// third argument is false in the same way.
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download( audioItem.uri, false, false);
							}
							else {
								Intent i = new Intent( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI", audioItem.uri);
								i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", false);
								startService( i);
							}
						}
					}
					handled = true;
					break;
				}

				// Deletes the cached copy directly when the cache service is bound, or through a
				// DELETE intent when it is not.
				case MENU_GROUP_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem( index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem( audioItem.uri);
							}
							else {
								Intent i = new Intent( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI", audioItem.uri);
								startService( i);
							}
						}
					}
					handled = true;
					break;
				}

				// Cancelling needs the bound cache service; without it the entry does nothing.
				case MENU_GROUP_CANCEL_DOWNLOAD: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem( index);
						if (audioItem != null) {
							cacheService.cancelDownload( audioItem.uri);
						}
					}
					handled = true;
					break;
				}

				// When writing settings is not yet allowed, the write-settings step comes first
				// and then leads to the storage step through onActivityResult.
				case MENU_GROUP_RINGTONE: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission( PERMISSION_REQUEST_RINGTONE, index);
						}
						else requestSettingsPermission( PERMISSION_REQUEST_RINGTONE, index);
					}
					handled = true;
					break;
				}

				case MENU_GROUP_NOTIFICATION: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission( PERMISSION_REQUEST_NOTIFICATION, index);
						}
						else requestSettingsPermission( PERMISSION_REQUEST_NOTIFICATION, index);
					}
					handled = true;
					break;
				}

				case MENU_GROUP_ALARM: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission( PERMISSION_REQUEST_ALARM, index);
						}
						else requestSettingsPermission( PERMISSION_REQUEST_ALARM, index);
					}
					handled = true;
					break;
				}

				case MENU_GROUP_SHARE: {
					if (shareEnabled) {
						String label = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem( index);
							if (audioItem != null) {
								label = getTrackLabel( audioItem);
								// The text for one row is built like the toolbar share fallback;
								// an empty result is replaced with the app's display name.
								if (label.length() == 0) {
									label = getString( R.string.listening_to, AppLabel.getDisplayName( this, labelResId));
								}

								Intent share = new Intent( Intent.ACTION_SEND);
								share.setType( "text/plain");
								share.putExtra( Intent.EXTRA_TEXT, label);
								startActivity( share);
							}
							else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					handled = true;
					break;
				}

				default: {
					handled = super.onContextItemSelected( item);
					break;
				}
			}
		}
		else handled = super.onContextItemSelected( item);

		return handled;
	}

	private String getTrackLabel( AudioItem item) {
		// With a title, details are added in parentheses, in artist, album, year order, separated
		// by commas. For example, title "Song", artist "A" and album "B" give "Song (A, B)". A web
		// uri is then appended after a space. Without a title, the uri alone is used, and a null
		// item gives an empty string; the result is always wrapped in the listening_to text.
		String itemTitle = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				itemTitle = item.title;

				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
				boolean hasYear = (itemYear != null && itemYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					}
					else if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					}
					else if (hasYear) {
						itemTitle += itemYear;
					}
					itemTitle += ")";
				}

				if (item.hasWebUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				itemTitle = item.uri;
			}
		}

		return getString( R.string.listening_to, itemTitle);
	}

	private void setAsRingtone( int position, int ringtoneType) {
		// Assignment needs mounted external storage; otherwise a toast names the requested type.
		if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An out-of-range position is treated like a missing item.
				AudioItem item = (playlist.isValidIndex( position)) ? playlist.getItem( position) : null;
				if (item != null) {
					// No filesystem location for streaming media, so we can't set it as a ringtone
					if (item.type.isLiveStream()) {
						// Live streams have no file to assign, so the request is refused with a
						// toast naming the type.
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
							getRingtoneTypeName( ringtoneType)), Toast.LENGTH_LONG).show();
					}
					// Don't set ringtones if there isn't a phone
					else if ((! isPhoneAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed without it.
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						// SetRingtoneService gets the item, the playlist folder used to locate
						// asset files, and the type; its outcome is broadcast to
						// SetRingtoneReceiver.
						Intent i = new Intent( this, SetRingtoneService.class);
						i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService( i);
					}
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName( ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhoneAvailable() {
		TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone being available; only PHONE_TYPE_NONE
		// counts as no phone.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void playTrackAt( int index) {
		if (playlist != null) {
			// The local cursor moves first, so the list handed to the service already points at
			// the chosen track.
			playlist.setCurrentIndex( index);
		}
		AudioItem item = null;
		// The item comes from the adapter, so the index must be valid for the adapter's current
		// list; nothing plays when it returns null or no service is connected.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem( index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist( playlist);

				audioService.playlistOffset = 0;
				audioService.setAutoStart( false);

				Intent i = new Intent( audioService.getPlayAction(), null,
					this, audioService.getClass());
				i.putExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX", index);
				startService( i);

				// Clearing the cached title view makes the next updateSeekBar show the new track's
				// title from the service.
				trackTitleView = null;
				// If the service is not bound, the play intent is reused for binding, and
				// onServiceConnected later syncs the seek bar; otherwise the seek bar is synced
				// now.
				if (! serviceBound) {
					serviceStarted = true;
					bindService( i, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else updateSeekBar();
			}
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist( Playlist newPlaylist) {
		// Runs after a load or expand has put the new list into the playlist field, so the
		// isSameInstance test compares the service's list with the new one. If the service holds a
		// different list that is also not the same playlist as the new one, the method returns and
		// the service keeps its own list. Otherwise it looks for the service's current track in
		// the new list and carries the service's playback state across.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkConsistency();
				if (! oldPlaylist.isSameInstance( playlist)) {
					if (! oldPlaylist.isSamePlaylist( newPlaylist)) {
						return;
					}
					// The service's own index is tried first. When it is -1, or the item there is
					// not the service's current item, the track is looked up in the new list by
					// item and then by uri. For example, a current item at old index 3 that still
					// matches keeps index 3, while a mismatched item found at new index 5 gives 5.
					int newCurrentIndex = oldPlaylist.getCurrentIndex();
					if ((newCurrentIndex == -1) || (! AudioItem.areSame( oldPlaylist.getItem( newCurrentIndex), audioService.getCurrentItem()))) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							newCurrentIndex = newPlaylist.indexOf( currentTrack);
							if (newCurrentIndex == -1) {
								newCurrentIndex = newPlaylist.indexOfUri( currentTrack.uri);
							}
						}
						else {
							newCurrentIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex( newCurrentIndex)) {
						newPlaylist.setCurrentIndex( newCurrentIndex);
					}
				}
				// The service's playback state is copied even when the service already holds this
				// very list, so the list reflects what is actually playing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Reached unless the early return above fires; the offset is reset so that the service
			// uses the list's own current index.
			audioService.setPlaylist( newPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * Managed dialog ids for onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_ID_TRACK_INFO = 2;
	static final int DIALOG_ID_TRACKINFO_PROGRESS = 3;

	/**
	 * Context menu group ids; the group picks the action in onContextItemSelected, while the item
	 * id carries the row position.
	 */
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_PLAY_AFTER_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE = 19;

	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;

	/**
	 * Keys in the instance-state bundle written by onSaveInstanceState and read in onCreate.
	 */
	private static final String KEY_LAST_BAD_URI = "LastBad7Html";
	private static final String KEY_PENDING_ITEM = "GettingTrackInfo";

	private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * File name handed to the cache service when it connects.
	 */
	static final String FILENAME_CACHE = "Audio258984_cache.dat";
	/**
	 * Keys in the activity's private preferences written by savePlaylistState; the list index is
	 * read back in refreshPlaylistView.
	 */
	private static final String KEY_PLAYLIST_INDEX = "listIndex";
	private static final String KEY_PLAYLIST_STATE = "playerState";
	private static final String KEY_PLAYLIST_TRACK = "currentTrack";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the maximum age passed to LOAD requests.
	 */
	private static final int DAY = 24 * 60 * 60 * 1000;		// 24 hours

	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * File the PlaylistManager loads from and saves to for this playlist.
	 */
	private static final String FILENAME_PLAYLIST = "Audio258984_playlist.json";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Named preferences file holding the shuffle and repeat mode names.
	 */
	private static final String PREFS_FILE = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity";

	/**
	 * Last toolbar background color from the swatch, used to paint the music controls.
	 */
	private int toolbarColor;

	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service object is read from the binder's serviceRef, so the activity calls it
			// directly as well as through intents.
			audioService = (AudioService) binder.serviceRef.get();

			// serviceBound is set before updateSeekBar runs, which now finds a service and can
			// enable the seek bar.
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused when the connection is made starts the blinker, the
			// same as a Paused broadcast does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A blinker exists from construction, but the null check guards the call anyway.
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist aPlaylist = audioService.getPlaylist();
				// An empty or missing service list gets ours; a service list that is the same
				// playlist is adopted, so later calls share one object; a service playing a
				// different playlist is left alone.
				if ((aPlaylist == null) || (aPlaylist.size() == 0)) {
					// Hand our playlist to the service
					audioService.setPlaylist( playlist);

					// Don't use a playlist index set in previous running
					audioService.playlistOffset = 0;

					// Set autostart to false in case it's left over from previous running
					audioService.setAutoStart( false);
				}
				else if (playlist.isSamePlaylist( aPlaylist)) {
					// If audioService already has this playlist, use its copy
					playlist = aPlaylist;

					// Use this playlist index next time a track is started
					audioService.playlistOffset = 0;

					// Set autostart to false in case it's left over from previous running
					audioService.setAutoStart( false);

					// The adapter is switched to the service's copy, so row states follow the
					// object the service updates.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist( aPlaylist);
					}
				}

				// A reload requested before the connection existed starts track 0 now.
				if (needsReload) {
					playTrackAt( 0);
					needsReload = false;
				}
			}

			// Update shuffle state
			updateShuffleIndicator( getShuffleMode());

			// Update repeat state
			updateRepeatIndicator( getRepeatMode());
		}

		@Override
		public void onServiceDisconnected( ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName componentName, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Obtained the same way as the audio service, through the binder's serviceRef.
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			// Points the cache service at this activity's cache file as soon as it connects.
			cacheService.scheduleFile( FILENAME_CACHE);
		}

		@Override
		public void onServiceDisconnected( ComponentName className) {
			cacheBound = false;
			// The cached store reference is dropped along with the connection.
			cacheStore = null;
		}
	};

	/**
	 * Views found lazily by id and cached; onStop clears trackTitleView and seekBar so they are
	 * looked up again on return.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;

	private ImageButton pauseButton;

	// Blinks the current time while playback is paused
	private BlinkController blinker = new BlinkController( new Runnable() {
		@Override
		public void run() {
			// Each run flips the current-time view between visible and invisible, so repeated runs
			// blink it.
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility( View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility( View.INVISIBLE);
				}

				// Toggled only when the view exists, so the phase does not advance while there is
				// no view.
				blinkOn = ! blinkOn;
			}
		}
	});
	/**
	 * Starts false, so the first run makes the time label visible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created along with the activity on the UI thread, so posted runnables run there too.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and current time, then posts itself again one second later, only
	 * while the service is playing; once playback stops or the seek bar is gone, the chain ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				// Service has been released, so it won't have a position
			}
			else if (seekBar != null) {
				// A position of -1 is passed to the seek bar as is, but the label shows "0:00".
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress( seekPosition);
					setCurrentTime( TimeFormat.format( seekPosition));
				}
				else {
					seekBar.setProgress( seekPosition);
					setCurrentTime( "0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed( progressUpdater, 1000);
				}
			}
		}
	};

	private AudioCacheStore cacheStore;
	private CacheCheckTask cacheCheckTask;

	/**
	 * Looks the seek bar up again on every call, since onStop drops it. The bar is enabled only
	 * while the service holds this playlist; otherwise it is disabled and nothing else changes.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById( R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled( true);

				// With a prepared track, the maximum is set to the duration, and both time labels
				// show formatted values, or "0:00" when the service reports -1.
				if (audioService.isPrepared()) {
					seekBar.setMax( audioService.getDuration());

					// The title is refreshed from the service only when the cached view was
					// cleared, as onStop and playTrackAt do.
					if (trackTitleView == null) {
						setTrackTitle( audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress( seekPosition);
						setCurrentTime( TimeFormat.format( seekPosition));
					}
					else {
						// Reset to 0
						seekBar.setProgress( 0);
						setCurrentTime( "0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime( TimeFormat.format( duration));
					}
					else {
						setTotalTime( "0:00");
					}

					// Starts the one-second progress chain only while playback is running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed( progressUpdater, 1000);
					}
				}
				else {
					// Reset to 0
					seekBar.setProgress( 0);
				}

				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged( SeekBar seekBar, int newPosition, boolean fromUser) {
						// Only user drags change anything: they seek the service when it plays
						// this list and always update the time label, while programmatic progress
						// changes are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo( newPosition);
							}
							setCurrentTime( TimeFormat.format( newPosition));
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar) {
					}
				});

				// The play and pause buttons are synced whenever the seek bar is enabled.
				updatePlayPauseButtons( audioService.isPlaying());
			}
			else {
				seekBar.setEnabled( false);
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread, stopping the loop early
	 * when cancelled. It returns whether any entry changed, and onPostExecute redraws the rows in
	 * that case unless the task was cancelled.
	 */
	final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
		Audio258984 activity;

		@Override
		protected final Object doInBackground( Object[] params) {
			// Set by any entry whose cache state is rewritten.
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// The preference values are read once per run, so each item in the loop uses the
				// same settings.
				boolean autoDelete = CachePreferences.isPurgingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				AudioItem playingItem;

				// Before cross-checking cache with playlist, see if the service is playing this playlist
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist());
					if (isPlayingThisPlaylist) {
						// When the service is on another playlist, an empty item is used, so no
						// row counts as playing.
						playingItem = activity.audioService.getCurrentItem();
					}
					else playingItem = AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem( i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isPlaying = item.isSameTrack( playingItem);
							if (activity.cacheService.containsItem( itemUri)) {
								CacheItem cacheItem = activity.cacheService.getItem( itemUri);
								// A completed entry loses its completed mark unless auto-delete is
								// on and its file exists; for example, with auto-delete off, every
								// completed entry is reset.
								if (cacheItem.completed && ! (autoDelete && activity.cacheFileExists( itemUri))) {
									activity.cacheService.setItemCompleted( itemUri, false);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// A queued entry is downloaded when auto-download is on and the
								// item is downloadable and not live.
								if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download( item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (! isPlayingThisPlaylist || ! isPlaying)) {
									// Item is playing, but it shouldn't be
									activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.STOPPED);
									// An entry marked playing or streaming that the service is not
									// playing on this list is set to STOPPED.
									changed = true;
								}
							}

							// The playing row mirrors the service: STREAMING or PLAYING while it
							// plays, PAUSED while it is paused, and no change otherwise.
							if (isPlayingThisPlaylist && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus( itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Audio service not bound: only check completed items
					int trackCount = activity.playlist.size();
					// Without a service, only the completed-mark rule is applied.
					for (int i = 0; (i < trackCount) && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem( i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.containsItem( itemUri)
									&& activity.cacheService.getItem( itemUri).completed
									&& ! (autoDelete && activity.cacheFileExists( itemUri))) {
								activity.cacheService.setItemCompleted( itemUri, false);
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean( changed);
		}

		@Override
		protected final void onPostExecute( Object changed) {
			// The rows are redrawn only when something changed and the task was not cancelled.
			if (! isCancelled()) {
				if ((Boolean) changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Mirrors service broadcasts in the controls, but ignores all of them unless the service holds
	 * this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED".equals( action)) {
					String stateString = intent.getStringExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.STATE");
					intent.getIntExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
					// The state extra must hold a PlaybackState constant name, or valueOf throws.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf( stateString);
					switch (newState) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle( audioService.getNowPlayingText());
							}
							updatePlayPauseButtons( true);

							// Preparing shows Pause early, stops the blink with the time visible,
							// and resets the position to 0.
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility( View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress( 0);
							}
							setCurrentTime( "0:00");
							break;
						}

						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons( true);

							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility( View.VISIBLE);
							}
							break;
						}

						case Paused: {
							// Paused shows Play and starts blinking the current time.
							updatePlayPauseButtons( false);

							if (blinker != null) {
								blinker.start();
							}
							break;
						}

						case Stopped: {
							// Stopped resets the seek bar and time, shows Play, stops the blink,
							// and blanks the title unless it already reads no_track.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById( R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress( 0);
							}
							setCurrentTime( "0:00");
							updatePlayPauseButtons( false);

							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility( View.VISIBLE);
							}

							if (statusText != null && ! statusText.equals( getString( R.string.no_track))) {
								setTrackTitle( "");
							}
							break;
						}

						default:
							break;
					}

					// Rows are redrawn after every state change, so row icons follow the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED".equals( action)) {
					// Display the current position in the SeekBar if we have one,
					// and in the "current time" view
					if (seekBar != null) {
						// The position is applied only when a seek bar is cached; otherwise the
						// broadcast changes nothing.
						int newPosition = intent.getIntExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.SEEK_POSITION", 0);
						seekBar.setProgress( newPosition);
						setCurrentTime( TimeFormat.format( newPosition));
					}
				}

				else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action)) {
					String nowPlayingText = intent.getStringExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.NOW_PLAYING_TEXT");

					// Empty text becomes no_track. While stopped, a status other than no_track is
					// blanked, which keeps a stopped player's title empty.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString( R.string.no_track);
					}
					else if ( (audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && ! statusText.equals( getString( R.string.no_track))) {
						nowPlayingText = "";
					}

					setTrackTitle( nowPlayingText);
				}

				else if (! "com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.TRACK_CHANGED".equals( action)
						&& "com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR".equals( action)) {
					// Only ERROR reaches this branch, since TRACK_CHANGED fails the first test;
					// TRACK_CHANGED matches no branch and changes nothing.
					String errorMessage = intent.getStringExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle( errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent) {
			String action = intent.getAction();

			if (! "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET".equals( action)) {
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR".equals( action);
			}
		}
	}

	/**
	 * Applies PlaylistManager results: loaded and expanded lists replace the local one, a missing
	 * saved list leads to an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action)) {
				// Compare the OLD playlist with the NEW playlist
				boolean wasPlayingThisPlaylist = true;
				// Computed before the field is replaced, so it compares the service's list with
				// the old local list; with no service it is false, and with a service holding no
				// list it is true.
				if (audioService == null
						|| (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist))) {
					wasPlayingThisPlaylist = false;
				}

				// The stored modes are read before the swap and copied onto the new list, so a
				// reload keeps the user's shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio258984_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must follow the assignment above, since syncServicePlaylist compares the
					// service's list with the playlist field.
					syncServicePlaylist( playlist);

					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode());
					updateRepeatIndicator( getRepeatMode());
					// The loaded list is written back to the playlist file after it is shown.
					savePlaylist();

					// When the service was on the old list, it is given the new one, which can
					// only happen with a connected service because the flag is false without one.
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist( playlist);
						audioService.playlistOffset = 0;
					}

					updateSeekBar();

					// Starts the blinker if the service is paused on this list, the same as a
					// Paused broadcast does.
					if ( (audioService != null) &&
						 isPlayingThisPlaylist() &&
						 audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action)) {
				// No saved list could be loaded, so the playlist is built from the resources
				// through an expansion.
				expandPlaylist();
			}

			else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action)) {
				// Compare the OLD playlist with the NEW playlist
				boolean wasPlayingThisPlaylist = true;
				// Handled like a load, except that the list is not saved again here, because the
				// EXPAND request already asked the manager to save after expanding.
				if (audioService == null
						|| (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist( playlist))) {
					wasPlayingThisPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio258984_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist);

					refreshPlaylistView();
					updateShuffleIndicator( getShuffleMode());
					updateRepeatIndicator( getRepeatMode());

					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist( playlist);
						audioService.playlistOffset = 0;
					}
				}

				// Hidden even when the manager returns no playlist, so the spinner always stops
				// after an expansion answer.
				hideRefreshSpinner();
			}

			else if (! "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action)
					&& "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258984.PlaylistManager.broadcast.ERROR".equals( action)) {
				// ERROR broadcasts carry a PlaylistStatus name; without one nothing happens, and a
				// name that is not a constant makes valueOf throw.
				String statusName = intent.getStringExtra( "com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusName);
					// Only ERROR_EXPANDING needs handling, because it ends a refresh that showed
					// the spinner; other statuses are ignored.
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshSpinner();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
}
