/*
 * Runs an Android screen that lists the tracks of one playlist in a RecyclerView and controls
 * playback through a bound AudioService. The playlist is either built straight from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio263948_PlaylistManager, whose
 * results arrive as broadcasts at PlaylistManagerReceiver; each result replaces the playlist field
 * and is pushed on to the service and the list adapter. Service broadcasts keep the seek bar, time
 * labels, play and pause buttons and title in step, and a runnable reposted every 1000 ms advances
 * progress while audio plays. Context menu choices set a track as ringtone, notification or alarm
 * sound through a permission chain keyed by type 1, 2 or 3, share track text, or fetch track info
 * in background tasks shown in two managed dialogs. Shuffle and repeat modes are stored in shared
 * preferences and read back on every query.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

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
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshList passes this three times when it creates the
 * adapter.
 */
public class Audio263948 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Class initializers
	////////////////////////////////////////////////////////////////////////////////////////////////

	private static boolean defaultEnabled = true;
	/**
	 * Static, so a single checker serves every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Definitions
	////////////////////////////////////////////////////////////////////////////////////////////////

	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both ids go to showDialog and removeDialog. onCreateDialog builds each dialog once, and
	 * onPrepareDialog runs on every show: for the info dialog it refills the views, and for the
	 * progress dialog it is the step that starts the background fetch.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Member variables
	////////////////////////////////////////////////////////////////////////////////////////////////

	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it once from AppLabel, and the share paths use it
	 * for the fallback "listening to" text naming the app.
	 */
	int labelResId = -1;

	/**
	 * The track info fields are filled before DIALOG_TRACK_INFO is shown, saved and restored under
	 * the matching "TrackInfo..." keys, and read by onPrepareDialog, which hides the heading,
	 * divider and text of any field that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when the info dialog is created; onPrepareDialog fills its children and
	 * onSaveInstanceState reads its scroll view offset, so it must outlive a single show of the
	 * dialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; it is restored from state and
	 * reapplied by a posted scrollTo after the description is set, and showStreamTrackInfo resets
	 * it to 0 for fresh content.
	 */
	int trackInfoScrollY;

	// The item to retrieve track info for
	AudioItem pendingTrackInfoItem;

	// The task used to retrieve track info in a background thread
	TrackInfoTask trackInfoTask;

	// The uri of the last stream whose metadata fetch failed, kept to avoid
	// unnecessary reloads.
	volatile String lastBadUri;

	/**
	 * The screen's own playlist, null until it is built or loaded. After onServiceConnected adopts
	 * the service's copy of the same playlist, this can be the very instance the service holds,
	 * which setShuffleMode takes into account.
	 */
	private Playlist playlist;

	/**
	 * Decides whether the manager service loads, expands and saves the playlist or whether it is
	 * built once from resources; saved across restarts and read again in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, connecting to the service or refreshing the list starts track 0, and either path
	 * clears it again so playback starts once; onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingConfig;
	/**
	 * Both stay -1 while no sound request is in progress. Otherwise they hold the requested type
	 * (1 ringtone, 2 notification, 3 alarm) and the track position across the dialogs, the system
	 * settings screen and the permission callback, and each ending path puts them back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Views below are looked up lazily and cached. trackTitleView and seekBar are dropped in
	 * onStop, and playTrack also drops trackTitleView so that updateSeekBar sets the now-playing
	 * text again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Non-null only while the menu keeps its refresh entry; the spinner methods swap this item's
	 * action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
	 * later; it is also saved so the request survives a restart.
	 */
	private boolean progressStarted;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh entry; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the info dialog is requested until OK or cancel. onPrepareDialog fills
	 * the dialog only while it is set, and onCreate loads with a max age of 0 when it was restored
	 * as true.
	 */
	boolean showingTrackInfo;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Toast toast = null;
	/**
	 * Starting colors used until applyThemeColors replaces them. themeColor tints the transport
	 * controls and time labels; tintColor tints the shuffle and repeat indicators in their
	 * inactive state.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * Last text given to setTrackTitle. It is saved across restarts and compared with the no_track
	 * string so that a stop clears a real title but leaves the "no track" text alone.
	 */
	private String statusText;

	private AudioCacheStore cacheHandle;
	/**
	 * Cancelled and cleared in onStop so the task stops walking the playlist once the screen is
	 * hidden.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags control which context menu entries are added and are checked again when an entry
	 * is chosen; showShareAction decides whether the toolbar share item is kept.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * Created with the activity, so it posts to the activity's thread; the track info paths use it
	 * to run dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation captured in onCreate from the default display.
	 */
	private int displayRotation = -1;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Service binding
	////////////////////////////////////////////////////////////////////////////////////////////////

	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * serviceStarted is true once bindService has been called, which keeps onStart and playTrack
	 * from binding a second time and tells onStop to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set when cacheConnection connects. Menu actions call it directly when it is present and fall
	 * back to sending intents to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * On connect, this takes the service from the binder, refreshes the player bar, and reconciles
	 * playlists: an empty service receives this screen's playlist, while a service already holding
	 * the same playlist has its instance adopted here.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Runs first so that the seek bar, times and buttons reflect the service's state as
			// soon as the service is known.
			updateSeekBar();
			AudioService.PlaybackState state = audioService.getPlaybackState();
			// A service that is already paused when the screen binds gets the same blinking time
			// label a Paused broadcast would trigger.
			if (state == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Update the current playlist of the audio service based on
			// what this activity has set.
			if ((playlist != null) && (audioService != null))
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this screen's playlist at
				// offset 0 with auto-start turned off.
				if ((svcPlaylist == null) || (svcPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the service already holds the same playlist, its instance replaces ours
					// and the adapter is pointed at it, so both sides share one current index and
					// player state; a different playlist in the service is left as it is.
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						playlist = svcPlaylist;
						audioService.playlistOffset = 0;
						audioService.setAutoStart(false);

						// recyclerView is assigned in onCreate, which runs before onStart binds
						// the service.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// Start playing the first track if a refresh was pending.
				if (pendingRefresh)
				{
					// A pending refresh starts track 0 now that the service exists, and the flag
					// is cleared so this happens once.
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// After the audioService is set, make sure the shuffle/repeat icons update.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// On connect the cache service is stored and told to schedule this screen's cache data
			// file.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// Schedule the cache file with the service.
			audioCacheService.scheduleFile("Audio263948_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// Losing the cache service also drops the cached handle that belonged to it.
			cacheHandle = null;
		}
	};

	private boolean blinkOn = false;
	/**
	 * Each run of the runnable flips the current-time label between visible and invisible, so
	 * repeated runs make it blink. Code that stops the blinker also sets the label VISIBLE so it
	 * is never left hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// The toggle is flipped only when the label exists, so the next run shows the
				// opposite state from this one.
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Pushes the service position into the seek bar and current-time label, then posts itself
	 * again 1000 ms later for as long as the service reports it is playing; once playback stops,
	 * the chain ends on its own.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// Update the progress bar with the current position
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position yet, so the label shows
					// 0:00 instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// If we're still playing, come back and update the
					// progress bar again later.
					boolean isPlayerPlaying = audioService.isPlaying();
					if (isPlayerPlaying)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track. For example, title "Intro", empty album, artist "Band"
	 * and empty year give "Intro (Band)". A track with a web uri gets a space and the uri
	 * appended, a track with no title falls back to its uri, and a null item gives an empty
	 * description, all wrapped in the listening_to format string.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				String album = item.album;
				boolean showAlbum = ((album != null) && (album.length() > 0));

				String artist = item.artist;
				boolean showArtist = ((artist != null) && (artist.length() > 0));

				String year = item.year;
				boolean showYear = ((year != null) && (year.length() > 0));

				// Only the parts that are present go inside the parentheses, separated by ", ", so
				// no empty pair or stray comma appears.
				if (showAlbum || showArtist || showYear)
				{
					trackTitle += " (";
					if (showAlbum)
					{
						trackTitle += album;
						if (showArtist)
						{
							trackTitle += ", " + artist;
						}
						if (showYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (showArtist)
					{
						trackTitle += artist;
						if (showYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (showYear)
					{
						trackTitle += year;
					}

					trackTitle += ")";
				}

				boolean isStream = item.hasWebUri();
				if (isStream)
				{
					if (trackTitle.length() > 0)
					{
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}

				description = trackTitle;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				description = item.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Maps a RingtoneManager type to its user-facing label; any other value throws
	 * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		String label;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				label = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				label = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				label = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return label;
	}

	private static String analyticsEventName()
	{
		// Lowercases the fixed prefix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sets the title to display in the player bar.
	 */
	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, so the title survives a restart
		// and the receiver can compare against it.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the playlist cursor, looks the item up through the adapter, and when both the item and
	 * the service exist, hands the playlist to the service and sends its play action with the
	 * index as TRACK_INDEX. Without a service, only the cursor moves.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playlistOffset = 0;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Dropping the cached view makes updateSeekBar set the title again from the
				// service's now-playing text.
				trackTitleView = null;

				// An unbound service is bound with the same intent, and the connection callback
				// refreshes the seek bar; an already bound service is refreshed right away.
				if (!serviceBound)
				{
					serviceStarted = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAgeMillis as the age
	 * limit. The outcome arrives as PLAYLIST_LOADED, which installs the playlist, or
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.action.LOAD", null,
			this, Audio263948_PlaylistManager.class);
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME",
			"Audio263948_playlist.json");
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the manager service and has it
	 * saved afterwards. The result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast whose
	 * ERROR_EXPANDING status hides the spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio263948_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio263948/playlist_740167_495624_263948";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The template playlist, carrying the current shuffle and repeat modes, is handed over
		// statically before the service is started so the service finds it when it handles the
		// intent.
		Audio263948_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio263948_track_files);
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio263948_track_titles);
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio263948_track_descriptions);
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio263948_track_types);
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME",
			"Audio263948_playlist.json");
		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		// If the menu does not exist yet, showRefreshSpinner records progressStarted so
		// onCreateOptionsMenu can apply it later.
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist on later calls, then
	 * scrolls to the row saved by savePlaylistPosition, or row 0 when nothing was saved.
	 */
	void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio263948));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If the refresh playlist action has been flagged, see if we need
			// to kick off playing in the audio service again.
			if (pendingRefresh && (playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(currentPlaylist);
				// Playback restarts at track 0 only when the service is stopped, or paused on some
				// other playlist; a service paused on this same playlist is left to resume where
				// it was.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadUri; while lastBadUri is null, every
	 * non-null uri passes.
	 */
	private boolean isDifferentFromLastBadUri(String uri)
	{
		return ((uri != null) && !uri.equals(lastBadUri));
	}

	/**
	 * Requires a connected cache service and a non-empty uri, then checks that a file exists at
	 * the path the cache service gives for that uri.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
			new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * Reads "PLAYLIST_MODE" from the named preferences file, defaulting to SEQUENTIAL. Enum
	 * valueOf throws on an unknown name instead of returning null, so the fallback chain below
	 * runs only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String shuffleName = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String repeatName = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to both playlists, updates the icon, stores the mode with a synchronous
	 * commit, and shows the message as a toast when it is non-empty; the menu paths pass null, so
	 * they show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (audioService != null)
		{
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service holds this very instance, it was already shuffled above, so the
				// shuffle is not repeated on it.
				boolean samePlaylist = ((playlist != null) ? svcPlaylist.isSameInstance(playlist) : false);
				if (!samePlaylist)
				{
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getSharedPreferences(
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the theme color. SEQUENTIAL and any
	 * other mode reset the drawable and use the secondary tint, so the icon's color alone shows
	 * the state.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Updates the service first, then the local playlist, so the service follows the new mode even
	 * when this screen has no playlist yet; the mode is then stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getSharedPreferences(
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
	 * and are told apart by color: the secondary tint for OFF, the theme color for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Hands the current playlist to the manager statically, then asks it to write the playlist
	 * file. This runs in onStop when no save is already in progress and after every
	 * PLAYLIST_LOADED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.action.SAVE", null,
			this, Audio263948_PlaylistManager.class);

		intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME",
			"Audio263948_playlist.json");
		Audio263948_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when there is none) in this activity's own
	 * preferences, plus the player state and current track when a playlist exists. refreshList
	 * reads the row back to restore the scroll position.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares playlists only and does not ask whether audio is actually playing, so a service
	 * that is paused or stopped on this playlist still counts.
	 */
	private boolean isPlaylistPlaying()
	{
		return ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the
	 * service's current track selected when it is the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds another instance of the same playlist, its current track is
		// carried over: its index is kept if it still points at the service's current item,
		// otherwise the item is looked up in the new playlist by identity, then by uri. For
		// example, index 4 pointing at X while Y plays becomes newPlaylist.indexOf(Y). A service
		// holding a different playlist is returned from untouched.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				Playlist.checkConsistency();
				// When the service holds this screen's instance itself, the index carry-over is
				// skipped, but the player state is still copied below.
				if (!svcPlaylist.isSameInstance(playlist))
				{
					if (!svcPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = svcPlaylist.getCurrentIndex();
					if ((index == -1) ||
						!AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index that is not valid, such as -1 when the current item cannot be
					// found, leaves the new playlist's own cursor unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// A service that had no playlist receives the new one directly, with no index
			// carry-over.
			audioService.setPlaylist(newPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * Looks the seek bar up again on every call and enables it only while the service holds this
	 * playlist. When the service is prepared, it sets the range to the duration, shows the
	 * position and both times, starts progressUpdater if audio is playing, installs a seek
	 * listener and updates the buttons.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean playerPlaying = isPlaylistPlaying();
			if (audioService != null && playerPlaying)
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the progress bar with the current position
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// The duration is read again for the total label, and -1 is shown as 0:00.
					duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Each call installs a new listener that replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek. The service seeks only while it holds this
						// playlist, but the time label follows the drag either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * With the menu present, the refresh item's action view becomes the progress layout and the
	 * replay flag is cleared; without a menu, the flag is set so onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.progress_action);
			progressStarted = false;
		}
		else
		{
			progressStarted = true;
		}
	}

	/**
	 * Restores the refresh item when it exists and always clears the replay flag, so a later menu
	 * creation does not bring the spinner back.
	 */
	void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStarted = false;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when the service is playing and holds this playlist; in
		// every other case the play button shows.
		playing = (playing && isPlaylistPlaying());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Write-settings access needs a runtime grant only from Android M on; older versions always
	 * return true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Remembers the request, then asks the user. OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult uses to continue to
	 * requestRingtonePermission; Cancel or dismissing the dialog clears the pending request.
	 */
	private void requestSettingsPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melvevo.ya.habibal.qolbi.nissa.sabyan"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * A device with no telephony service counts as having a phone (true); only a reported
	 * PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks TYPE_RINGTONE.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telManager == null) ||
			(telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks the storage write permission. When it is granted, the type maps straight to a
	 * RingtoneManager type and setRingtone runs now; otherwise the permission is requested, after
	 * a rationale dialog when Android asks for one, with the type itself as request code so
	 * onRequestPermissionsResult can map it back.
	 */
	private void requestRingtonePermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
			"android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio263948.this,
									new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(message, clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		}
		else
		{
			// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
			// type does nothing, and the pending request is cleared either way.
			switch (type)
			{
				case 1:
				{
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id it
	 * receives.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index, a track that is not a live
	 * stream, and, for TYPE_RINGTONE, a phone. Each failure shows a long toast; success sends the
	 * item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// For example, choosing ringtone on a device without a phone shows the
						// wifi message, while notification and alarm sounds still go through.
						if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_ITEM",
								item);
							intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_TYPE",
								type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reuses one Toast and updates its text, instead of creating a new toast for every message;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * An fgColor of -1 means no color was given: the theme color is then taken from the toolbar
	 * theme when it resolves, and otherwise keeps its previous value. The indicator tint starts as
	 * the theme color and becomes the toolbar theme's secondary color when that theme resolves.
	 * Transport controls and time labels get the theme color; the shuffle and repeat indicators
	 * get the tint.
	 */
	private void applyThemeColors(int fgColor)
	{
		if (fgColor == -1)
		{
			// If a theme color wasn't specified, derive it from the toolbar theme.
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				themeColor = ThemeUtils.getForegroundColor(
					ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else
		{
			themeColor = fgColor;
		}

		// Now that the theme color has been resolved, work out the tint used
		// for the shuffle and repeat indicators.
		tintColor = themeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			tintColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Fills the track info fields from the stream metadata and shows the
	 * track info dialog.
	 */
	void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The metadata is compared with StreamMetadata.empty() by reference, so only
					// that exact instance counts as missing data.
					if ((metadata != null) && (metadata != StreamMetadata.empty()))
					{
						String separator = System.getProperty("line.separator");
						// A non-empty song title is appended after a blank line, for example
						// "Radio" and "Song" become "Radio", an empty line, then "Song".
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator +
											separator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						String streamStatusProperty = "";
						// Any non-zero online value counts as online.
						if (metadata.online != 0)
						{
							streamStatusProperty = getString(
								R.string.metadata_status_online);
						}
						else
						{
							streamStatusProperty = getString(
								R.string.metadata_status_offline);
						}

						String streamDescriptionProperty = "";
						streamDescriptionProperty += streamStatusProperty + separator;

						String currentListenersProperty = getString(
							R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners);
						streamDescriptionProperty += currentListenersProperty + separator;

						String peakListenersProperty = getString(
							R.string.metadata_peak_listeners,
							metadata.peakListeners);
						streamDescriptionProperty += peakListenersProperty + separator;

						String maxListenersProperty = getString(
							R.string.metadata_max_listeners,
							metadata.maxListeners);
						streamDescriptionProperty += maxListenersProperty + separator;

						String bitrateProperty = getString(R.string.metadata_bitrate,
							metadata.bitrate);
						streamDescriptionProperty += bitrateProperty;

						trackInfoShoutcast = streamDescriptionProperty;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams have no artist, album or year, so those fields are emptied and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showDialog calls onPrepareDialog, which copies the fields filled above into
					// the dialog's views.
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBadUri(item.uri);
				}
			});
		}
	}

	@Override
	protected void setContentView()
	{
		// Gives the base activity this screen's main layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio263948_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screens are listed in a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A bgColor of -1 means no swatch background, so the music controls keep their color; the
	 * foreground color is always passed on, where -1 means it is derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(fgColor);
	}

	/**
	 * Inflates the player controls, wires their clicks, sets up the list, restores saved state,
	 * then either starts the manager service or builds the playlist at once. Ads, volume stream,
	 * rotation and colors are set up last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the toolbar title.
		setToolbarTitle(R.string.Audio263948_activity_title);

		// Set up the music controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null)
			{
				// Failed to load the controls, hide the view stub.
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// Set up the content view and list adapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the list itself, so the RecyclerView may skip a relayout of its
		// own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolve the label resource id once.
		if (labelResId == -1)
		{
			labelResId = AppLabel.getLabelResId(this);
		}

		boolean needTrackInfo = false;
		// Restores the values onSaveInstanceState wrote; the keys in both methods must stay
		// identical.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				// A saved pending item means a fetch was in progress; it also forces a max age of
				// 0 when the playlist is loaded below.
				needTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;

		// Check to see if the PlaylistManager is already loading.
		if (!Audio263948_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio263948_track_types,
				R.array.Audio263948_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The max age is one day. A max age of 0 is passed instead
				// while the track info dialog is showing or about to be fetched again after a
				// restore.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || needTrackInfo)
				{
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio263948/playlist_740167_495624_263948";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Audio263948_track_files,
					R.array.Audio263948_track_titles,
					R.array.Audio263948_track_descriptions,
					R.array.Audio263948_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start, expandability is computed here, since no saved state could supply
			// it; a restored start keeps the restored values.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio263948_track_types,
					R.array.Audio263948_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio263948_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdView =
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdView);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Colors are derived from the toolbar theme now, and onToolbarSwatchReady may replace them
		// later.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			// The share item shows in the toolbar with its icon when showShareAction is set;
			// otherwise it is removed from the menu.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. progressStarted replays a
		// showRefreshSpinner call made before the menu existed.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles toolbar and overflow items. Only the branches that set handled skip the base class;
	 * the shuffle branches leave it false, so the base class also sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Saving the scroll row before expanding lets refreshList return to the same row
				// once PLAYLIST_EXPANDED arrives.
				savePlaylistPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				String currentTrackDescription = "";
				// A prepared service supplies the now-playing text, ignored when it is the
				// no_track string, plus its web uri. Without one, the playlist's current item is
				// described; with neither, the app name is shared.
				if ((audioService != null) && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						currentTrackDescription = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && item.hasWebUri())
					{
						if (currentTrackDescription.length() > 0)
						{
							currentTrackDescription += " ";
						}
						currentTrackDescription += item.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					currentTrackDescription = buildTrackDescription(playlist.getCurrentItem());
				}

				String shareMessage = currentTrackDescription;
				if (shareMessage.length() == 0)
				{
					shareMessage = getString(R.string.listening_to,
						AppLabel.getDisplayName(this, labelResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

				startActivity(shareIntent);

				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop goes to the service as an intent using its own stop action.
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}

				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int shuffleModeResId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleModeResId = R.id.shuffle_mode_off;
				}

				MenuItem shuffleMenuItem = subMenu.findItem(shuffleModeResId);
				if (shuffleMenuItem != null)
				{
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int repeatModeResId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
					{
						repeatModeResId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						repeatModeResId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatModeResId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						repeatModeResId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem repeatMenuItem = subMenu.findItem(repeatModeResId);
				if (repeatMenuItem != null)
				{
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0)
		{
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses the action as its group id and the track position as its item id, which
	 * onContextItemSelected relies on: 6 info, 1 ringtone (only with a phone), 2 notification, 3
	 * alarm, 4 share. An invalid position adds nothing; a null item gets a generic header and no
	 * info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasCellularPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position; -1 and unknown groups go to the base class. Groups 1 to 3
	 * start the sound chain, 4 shares, 6 fetches track info, 11 to 13 download or cancel through
	 * the cache service, 14 and 15 play, 16 and 17 pause or stop, 18 resets progress and 19
	 * deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		boolean handled;

		if (itemId != -1)
		{
			switch (menuItem.getGroupId())
			{
				case 1:
				{
					if (showRingtoneOption)
					{
						// On Android M and later, write-settings access comes before the storage
						// permission. For example, a notification request without it goes to
						// requestSettingsPermission(2, position), and onActivityResult later
						// continues with requestRingtonePermission(2, position).
						if (canWriteSettings())
						{
							requestRingtonePermission(1, itemId);
						}
						else
						{
							requestSettingsPermission(1, itemId);
						}
					}
					break;
				}
				case 2:
				{
					if (showNotificationOption)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(2, itemId);
						}
						else
						{
							requestSettingsPermission(2, itemId);
						}
					}
					break;
				}
				case 3:
				{
					if (showAlarmOption)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(3, itemId);
						}
						else
						{
							requestSettingsPermission(3, itemId);
						}
					}
					break;
				}
				case 4:
				{
					if (showShareOption)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemId);
							if (item != null)
							{
								String shareMessage = buildTrackDescription(item);
								if (shareMessage.length() == 0)
								{
									shareMessage = getString(R.string.listening_to,
										AppLabel.getDisplayName(this, labelResId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							// Sets the pending item before showDialog, because onPrepareDialog
							// reads it to pick and start the right fetch.
							item.type.isLiveStream();
							pendingTrackInfoItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						// Downloads are allowed only for downloadable items that are not live
						// streams; 11 asks for autoplay and 12 does not. Without a connected cache
						// service, an intent with the same autoplay flag is sent to
						// AudioCacheService.
						if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true);
							}
							else
							{
								Intent intent = new Intent(
									"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI",
									item.uri);
								intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, false);
								break;
							}
							Intent intent = new Intent(
								"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI",
								item.uri);
							intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				}
				case 13:
				{
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrack(itemId);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track.
					if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playlistOffset = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
					}
					break;
				}
				case 17:
				{
					if ((audioService != null) && (playlist != null) &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playlistOffset = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
					}
					break;
				}
				case 18:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean changed;
						// For the current track, the service seeks to 0 and the cached progress is
						// reset; for other tracks, only the cached progress is reset. The list is
						// redrawn whenever something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playlistOffset = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							// The connected service deletes directly and break skips the intent
							// fallback; otherwise a DELETE intent carries the uri.
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(item.uri);
								break;
							}
							Intent intent = new Intent(
								"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI",
								item.uri);
							startService(intent);
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(menuItem);
				}
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * For expandable playlists, the ads are refreshed and the manager's status is followed up:
	 * EXPANDED expands again, SAVED reloads with a one-day age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the playlist is capable of being expanded.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio263948_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds the service with the START action and player type 0 unless a bind is already in place,
	 * registers the three receivers that onStop unregisters, and refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;

			Intent playIntent = new Intent("com.melvevo.ya.habibal.qolbi.nissa.sabyan.audio.action.START",
				null, this, AudioService.class);
			playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.TRACK_CHANGED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio263948.AudioServiceReceiver();
			// Each receiver is created only when its field is null, so a repeated onStart does not
			// register it twice.
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio263948.SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio263948.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll row is saved on every pause so refreshList can restore it.
		savePlaylistPosition();

		// Flag that the activity is not retaining non-configuration data.
		retainingConfig = false;
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds the service, unregisters the three receivers, drops the cached views and hides the
	 * spinner; this undoes what onStart set up.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio263948_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceStarted)
		{
			// serviceStarted marks that bindService was called, so unbinding here matches the bind
			// made in onStart or playTrack.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null)
		{
			// Unregister the receiver
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			// Unregister the receiver
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			// Unregister the receiver
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels any running track info fetch and drops the pending item and service reference,
		// so later callbacks find nothing to act on.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flag that this activity is keeping its data across the
		// configuration change.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request code 50 comes from the write-settings screen opened by
			// requestSettingsPermission. The request continues only when access is now granted and
			// both pending values are still set; otherwise the request is dropped.
			case 50:
			{
				if (canWriteSettings())
				{
					if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
					{
						requestRingtonePermission(pendingPermissionType,
							pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
			default:
			{
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types passed to requestPermissions. A grant runs
	 * setRingtone for the remembered track, a denial does nothing, and the pending request is
	 * cleared in every case, including other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is read from its live
	 * scroll view only while the dialog is showing; otherwise the stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Play hands the playlist to the service and starts the playlist's current index, or index 0
	 * with no playlist. Prev and next go to the service while it holds this playlist; otherwise
	 * they move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX",
						trackIndex);
					playIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between the two modes and confirms the change with
				// a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
				// toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// DIALOG CREATION
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch, forgets the pending item
				// and removes the dialog, so the next request creates a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear the flag, so a restart no longer brings the
							// info dialog back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream, description) shows its heading, divider and
		// text only when its field is non-empty; a missing title shows track_has_no_title instead.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View titleView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				titleView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				titleView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				titleView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
							R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView sv = scrollView;
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling earlier would not reach the saved offset.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (titleView != null)
					{
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Live streams fetch stream metadata; assets read tags through an AssetFileDescriptor;
			// everything else is fetched remotely. Each path ends by removing the progress dialog
			// and showing the info dialog; with no item, it ends with an error toast instead.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose uri differs from lastBadUri gets a metadata fetch; the
					// same uri goes straight to an empty info dialog.
					if (isDifferentFromLastBadUri(item.uri))
					{
						pendingTrackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio263948_TrackMetadataLoadListener(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{ item.uri });
					}
					else
					{
						handler.post(new Audio263948_ShowEmptyTrackInfoRunnable(this, item));
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio263948_TrackInfoReceiver(this, item));
						trackInfoTask = assetTask;
						try
						{
							String filename = item.uri;
							// The asset path joins folder and uri with "/" when the folder is
							// non-empty, for example "audio" and "a.mp3" give "audio/a.mp3"; a
							// null or empty folder uses the uri alone.
							String folder = (playlist != null) ? playlist.folder : null;
							String path = ((folder != null) && !"".equals(folder)) ?
								folder + "/" + filename : filename;

							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						}
						catch (IOException ioe)
						{
							// When the asset cannot be opened, the task and pending item are
							// cleared and an empty info dialog is posted, so the progress dialog
							// does not stay open.
							ioe.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Audio263948_ShowEmptyTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Audio263948_TrackInfoReceiver(this, item));
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{ item.uri });
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item, an error runnable is posted instead of starting a fetch.
				handler.post(new Audio263948_ShowTrackInfoErrorRunnable(this));
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// BROADCAST RECEIVERS.
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Receiver for broadcasts sent by the {@link AudioService}. This will
	 * handle actions to ensure that the user-interface is up-to-date.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another playlist does not change this player bar.
			if (isPlaylistPlaying())
			{
				if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.STATE");
					intent.getIntExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
						// Stopped resets the bar and time to zero, shows play, stops the blinking,
						// and clears the title unless it is already the no_track string.
						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							// Stop the blinking of the current time.
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									// Playback stopped, clear the status text.
									setTrackTitle("");
								}
							}
							break;
						}
						// Preparing shows the service's now-playing text and the pause button
						// right away, while the position starts at 0:00.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							// Stop the blinking of the current time.
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						case Playing:
						{
							// updateSeekBar sets the range and restarts progressUpdater now that
							// audio is playing.
							updateSeekBar();
							updatePlayPauseButtons(true);

							// Stop the blinking of the current time.
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);

							// Blink the current time while paused.
							if (blinker != null)
							{
								blinker.start();
							}
							break;
						}
						default:
						{
							break;
						}
					}

					// Update visuals on list view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position comes from the broadcast; a missing extra counts as 0.
						int progress = intent.getIntExtra(
							"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);

						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
				else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Update the text that will be displayed in the player
					// controls.
					String nowPlayingText = intent.getStringExtra(
						"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Real text is blanked while the
					// service is stopped, unless the title already shows the no_track string.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						// If playback is stopped, replace the player text with blank.
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra(
						"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						// A non-null error message replaces the title; a null one changes nothing.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts sent by the {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver for broadcasts sent by the {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// No feedback is shown for either result.
			if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receiver for broadcasts sent by the playlist manager. This will
	 * handle updates during the process of loading the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the previous playlist. A missing service gives false, and a service with no
				// playlist gives true.
				boolean wasPlayingThisPlaylist = ((audioService != null) ?
					((audioService.getPlaylist() == null) ? true :
						 audioService.getPlaylist().isSamePlaylist(playlist)) :
					false);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio263948_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Modes stored in preferences are applied to the new playlist, so loading
					// keeps the user's shuffle and repeat choices.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					// When the service was on this playlist, it is given the new instance at
					// offset 0.
					if (wasPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}

					updateSeekBar();
					// Cover the case where the audio service is paused on the
					// playlist that has just been loaded.
					if ((audioService != null) && isPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// The saved playlist could not be loaded, so expand it again.
				expandPlaylist();
			}
			else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same order as in PLAYLIST_LOADED: compare against the previous playlist before
				// newPlaylist replaces it.
				boolean wasPlayingThisPlaylist = ((audioService != null) ?
					((audioService.getPlaylist() == null) ? true :
						 audioService.getPlaylist().isSamePlaylist(playlist)) :
					false);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio263948_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}

				// The spinner is hidden even when no new playlist was available.
				hideRefreshSpinner();
			}
			else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String statusName = intent.getStringExtra(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status name is converted to a PlaylistStatus value; only ERROR_EXPANDING
					// hides the spinner, and other statuses are left alone.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshSpinner();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist items in line with the files on
	 * disk and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio263948 activity;

		/**
		 * Walks the playlist in the background and returns whether any cache entry changed. With a
		 * service, stale PLAYING or STREAMING entries are marked STOPPED, queued entries may
		 * download, and the current track gets PLAYING, STREAMING or PAUSED. Without a service,
		 * only completed flags are checked.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean purgingEnabled = CachePreferences.isPurgingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside this playlist, a placeholder item stands in for the current track,
					// so isCurrent is computed without a null item.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every item, so the cancel in onStop ends the
					// walk partway through.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A completed entry keeps that flag only when purging is enabled
								// and its file still exists at the cache path; otherwise the flag
								// is cleared.
								if (cacheItem.completed && !(purgingEnabled && activity.isCachedFileAvailable(uri)))
								{
									activity.audioCacheService.setItemCompleted(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Auto-download starts only queued entries for downloadable tracks
								// that are not live streams.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
									(!playlistPlaying || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (playlistPlaying && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri) &&
								activity.audioCacheService.getItem(uri).completed &&
								!(purgingEnabled && activity.isCachedFileAvailable(uri)))
							{
								activity.audioCacheService.setItemCompleted(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}

			// The result is boxed as a Boolean because the task's generic types are raw, and
			// onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache causes no redraw.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
