/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through AudioListAdapter, and sends play, pause, stop, next and previous requests to a bound
 * AudioService as started-service intents. Playback changes come back through broadcasts handled
 * by AudioServiceReceiver and through a one-second progressUpdater loop. Playlist loading,
 * expansion and saving run in Audio258997_PlaylistManager, which reports to
 * PlaylistManagerReceiver; that receiver swaps in the new playlist and hands it to the service.
 * Shuffle and repeat modes live in shared preferences and are mirrored into the local and service
 * playlists, and ringtone actions pass through write-settings and storage permission prompts
 * before SetRingtoneService is started.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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

import com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioService.PlaybackState;
import com.melvevo.ya.habibal.qolbi.nissa.sabyan.CacheItem.CacheState;
import com.melvevo.ya.habibal.qolbi.nissa.sabyan.Playlist.PlaylistLoadMode;
import com.melvevo.ya.habibal.qolbi.nissa.sabyan.Playlist.RepeatMode;
import com.melvevo.ya.habibal.qolbi.nissa.sabyan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The activity is its own click listener for the control buttons and also the item-click and
 * context-menu listener for the list, because refreshList passes this three times to the
 * AudioListAdapter constructor.
 */
public class Audio258997 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * One checker shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Set to true when the activity hands back a retained non-configuration instance, and reset to
	 * false on the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * -1 means the app label resource has not been looked up yet. onCreate resolves it once
	 * through AppLabel, and the share actions use it to build their fallback text.
	 */
	int labelResId = -1;
	/**
	 * Holds the last toolbar colour other than -1 passed to onToolbarSwatchReady, which also
	 * paints the music controls background with it.
	 */
	private int toolbarColor;

	/**
	 * Set when cacheConnection connects. While it is null, the download and delete menu actions
	 * start AudioCacheService with an intent instead, and restart only resets progress for the
	 * current service track.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Filled by playlistConnection and cleared in onDestroy. Nearly every control checks it for
	 * null first, because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Marks that bindService has been called and not yet undone. It stops onStart and playTrack
	 * from binding twice, and it decides whether onStop must call unbindService.
	 */
	private boolean bindRequested = false;

	private final Handler handler = new Handler();
	/**
	 * Reads the service position and shows it on the seek bar and the current-time label. A
	 * position of -1 means the service has none, so the label reads "0:00". The runnable reposts
	 * itself on the seek bar every 1000 ms only while the service is playing, so the loop ends by
	 * itself once playback pauses or stops. updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * These views are looked up lazily and cached. onStop clears seekBar and titleView, so they
	 * are looked up again after the activity comes back.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Records that the refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu replays the request once refreshItem is found, and the flag is saved
	 * across recreation.
	 */
	private boolean progressPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * Keeps the refresh menu item. Without it, onCreateOptionsMenu removes the item.
	 */
	private boolean needRefresh;
	/**
	 * True when the track resources describe a playlist that must be expanded by the playlist
	 * manager rather than built directly. It decides whether onStop saves the playlist and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList and onServiceConnected start track 0 and then clear the flag.
	 */
	private boolean pendingPlayback;

	/**
	 * The playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance when both describe the same playlist, so that index and state changes made by
	 * either side are seen by both.
	 */
	private Playlist currentPlaylist;
	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog triggers
	 * the fetch, and the track-info dialog shows the result.
	 */
	static final int DIALOG_ID_PROGRESS = 3;
	static final int DIALOG_ID_TRACK_INFO = 2;

	private AudioCacheStore cacheStore;

	/**
	 * Cancelled and dropped in onStop, so a background pass cannot outlive the visible activity.
	 */
	private Audio258997.CacheStateTask cacheStateTask;

	/**
	 * True from the moment showTrackInfo opens the info dialog until its OK button or cancel
	 * clears it. It is saved in instance state and makes onCreate ask for a playlist load with max
	 * age 0 instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflated once in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll position.
	 */
	private View infoView;

	/**
	 * Text for the track-info dialog. A null or empty value hides that section's heading, line and
	 * text.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view, saved and restored so the description
	 * reopens at the same place.
	 */
	int infoScrollY;

	/**
	 * Track whose info is being fetched. It is set before the progress dialog opens and cleared
	 * when the result is shown or the fetch is cancelled; a non-null value after recreation means
	 * a fetch was under way.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's uri before fetching metadata; a match shows empty info
	 * instead of fetching again. It is volatile so a write from another thread is seen by the main
	 * thread.
	 */
	volatile String lastBadUri;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so that it can
	 * be saved and restored.
	 */
	private String statusText;

	/**
	 * Sentinel meaning no ringtone request is waiting; it is paired with pendingPosition -1.
	 */
	private final static int NO_REQUEST_CODE = -1;

	/**
	 * These codes serve both as pendingRequestCode values and as runtime permission request codes,
	 * so onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int RINGTONE_NOTIFICATION_CODE = 2;
	private static final int RINGTONE_ALARM_CODE = 3;

	/**
	 * Request code for the system write-settings screen, kept apart from codes 1 to 3 so
	 * onActivityResult can recognise the return.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids select the action, while each item's id carries the list position, as
	 * onContextItemSelected expects.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NEXT = 15;
	private static final int CONTEXT_MENU_GROUP_PLAY_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_PLAY_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_PLAY_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * The action and row waiting for a permission answer. They are set before any prompt, read by
	 * the dialog, activity-result and permission callbacks, and reset to -1 once the request ends
	 * either way.
	 */
	private int pendingRequestCode = NO_REQUEST_CODE;
	private int pendingPosition = -1;

	/**
	 * A single Toast created on first use by showToast; later calls replace its text and show it
	 * again.
	 */
	private Toast toast = null;

	/**
	 * Starting tint values; applyColors overwrites both from the theme or the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Feature switches checked both when the context menu is built and again when an item is
	 * selected.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;

	/**
	 * When true, the share option is pinned to the action bar with an icon; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * Phase of the pause blink: true means the next tick shows the time label, false means it
	 * hides it.
	 */
	private boolean blinkOn = false;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Each tick flips the current time between visible and invisible. It is stopped on preparing,
	 * playing and stopped, and started on pause.
	 */
	private BlinkController blinkController = new BlinkController(
			new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						if (blinkOn) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkOn = !blinkOn;
					}
				}
			});

	/**
	 * Applies playback broadcasts to the controls, but only while isPlaylistPlaying holds, so
	 * playback of a different playlist never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED".equals(action)) {
					String stringState = intent
							.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.STATE");
					intent.getIntExtra(
							"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE",
							0);
					// Enum.valueOf throws if the extra is missing or names no PlaybackState, so
					// the service must always send a valid state name.
					PlaybackState state = PlaybackState.valueOf(stringState);
					switch (state) {
					// A new track is loading: the seek bar and time go back to zero, and the pause
					// button shows. Blinking stops and the label is forced visible, because a
					// blink left off during a pause would otherwise keep the time hidden.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// updatePlaybackUi reads the new duration and restarts the progress loop,
					// which ended when the previous track stopped playing.
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused is the only state that starts the blink; every other state stops it.
					case Paused:
						updatePlayButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					case Stopped:
						// onStop clears the cached seek bar, so a Stopped broadcast that arrives
						// after a restart looks it up again.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayButtons(false);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// A stop keeps the "no track" message but blanks any other title, such as
						// the previous track name.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Rows show per-track play state, so the whole list is redrawn after every
					// state change; recyclerView is set in onCreate before any broadcast can
					// arrive.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seek = intent.getIntExtra(
								"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormat.format(seek));
					}
				} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {

					// A null or empty text becomes the "no track" string. A non-empty text is
					// blanked while the service is stopped unless the title already shows "no
					// track"; for example, a stopped service sending a track name over a title
					// that reads a previous name gives "".
					String text = intent
							.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (audioService != null
								&& audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText
											.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if (!"com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.TRACK_CHANGED".equals(action)
						&& "com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR".equals(action)) {
					String message = intent
							.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio258997_PlaylistManager. The new playlist itself is read from the manager's static
	 * current playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// serviceOperating ends true only when the service is bound and either holds no
				// playlist or holds the same playlist as the old currentPlaylist. For example, a
				// service playing another playlist leaves it false, so that playback is not given
				// the new list.
				boolean serviceOperating = true;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null
							&& !servicePlaylist.isSamePlaylist(currentPlaylist)) {
						serviceOperating = false;
					}
				} else {
					serviceOperating = false;
				}
				// The loaded playlist's own shuffle and repeat modes are overwritten with the ones
				// stored in preferences, so the user's last choice wins.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio258997_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					switchPlaylist(currentPlaylist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// A freshly loaded playlist is written back through the manager; the expansion
					// branch below skips this because expandPlaylist already asks the manager to
					// save after expanding.
					savePlaylist();
					if (serviceOperating) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playlistOffset = 0;
					}
					updatePlaybackUi();

					// The service may already be paused on this playlist, and no Paused broadcast
					// will come for it, so the blink is started here.
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays by
				// expansion.
				expandPlaylist();
			} else if ("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same hand-over rule as the loaded case: the service gets the expanded playlist
				// only when it is idle or already on this playlist.
				boolean serviceOperating = true;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null
							&& !servicePlaylist.isSamePlaylist(currentPlaylist)) {
						serviceOperating = false;
					}
				} else {
					serviceOperating = false;
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio258997_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					switchPlaylist(currentPlaylist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (serviceOperating) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playlistOffset = 0;
					}
				}
				// The spinner stops here even when the manager returned no playlist, so a failed
				// expansion never leaves it running.
				stopRefreshProgress();
			} else if (!"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// PLAYLIST_SAVED takes no branch. For ERROR, only ERROR_EXPANDING has an effect,
				// and valueOf throws if the status extra names no PlaylistStatus.
				String statusName = intent
						.getStringExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the current playlist and the service's playback on a
	 * background thread. doInBackground returns whether any entry changed, and onPostExecute
	 * redraws the list only then. The activity field must be assigned before execute(), because
	 * all state is read through it.
	 */
	final class CacheStateTask extends AsyncTask
	{

		Audio258997 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updatePlaylist = false;
			if (activity.currentPlaylist != null
					&& activity.cacheService != null) {
				// Both cache preferences are read once per pass, so a change during the pass takes
				// effect on the next run.
				boolean deleteMissing = CachePreferences.isPurgingEnabled();
				boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// current stays AudioItem.empty() unless the service is on this same playlist,
					// so isCurrent is computed against the service's track only in that case.
					AudioItem current = AudioItem.empty();
					boolean serviceMatches = activity.currentPlaylist
							.isSamePlaylist(activity.audioService.getPlaylist());
					int size = activity.currentPlaylist.size();

					if (serviceMatches) {
						current = activity.audioService.getCurrentItem();
					}

					// isCancelled is checked on every item, so the cancel(true) in onStop ends a
					// long pass between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(current);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								// a finished item stays complete only while its file can be found and
								// purging is on; with purging off every completed entry is reset
								if (cacheItem.completed
										&& !(deleteMissing && Audio258997
												.isCachedFile(activity, uri))) {
									activity.cacheService.setItemCompleted(uri,
											false);
									updatePlaylist = true;
								}
								CacheState state = cacheItem.state;
								// With auto-download on, a queued downloadable non-live track is
								// sent to download again. Otherwise a PLAYING or STREAMING entry
								// that is not the service's current track is reset to STOPPED,
								// because the service can only be playing one track.
								if (resumeQueued
										&& state == CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.cacheService.download(
												item.uri, false, false);
									}
								} else {
									if (state == CacheState.PLAYING
											|| state == CacheState.STREAMING) {
										if (!serviceMatches || !isCurrent) {
											activity.cacheService
													.setItemStatus(uri,
															CacheState.STOPPED);
											updatePlaylist = true;
										}
									}
								}
							}
							// The current track's entry is then set from what the service is
							// doing, overriding any reset above; a track that is neither playing
							// nor paused is left alone.
							if (serviceMatches && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(
												uri, CacheState.STREAMING);
										updatePlaylist = true;
									} else {
										activity.cacheService.setItemStatus(
												uri, CacheState.PLAYING);
										updatePlaylist = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri,
											CacheState.PAUSED);
									updatePlaylist = true;
								}
							}
						}
					}
				} else {
					// With no service bound, only the completion check runs, since play states
					// cannot be compared with anything.
					int size = activity.currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri)
									&& activity.cacheService.getItem(uri).completed
									&& !(deleteMissing && Audio258997
											.isCachedFile(activity, uri))) {
								activity.cacheService.setItemCompleted(uri,
										false);
								updatePlaylist = true;
							}
						}
					}
				}
			} else {
				if (activity.currentPlaylist != null) {
					AudioCacheService localCacheService = activity.cacheService;
				}
			}
			return new Boolean(updatePlaylist);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updatePlaylist = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list alone, which avoids a full
			// redraw on every pass.
			if (!isCancelled() && updatePlaylist && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * cache path for that uri.
	 */
	private static boolean isCachedFile(Audio258997 activity, String uri)
	{
		return activity.cacheService != null && uri != null
				&& uri.length() > 0
				&& new File(activity.cacheService.getItemPath(uri))
						.exists();
	}

	/**
	 * Builds share text in the form title (artist, album, year) followed by the uri when it is a
	 * web address, skipping empty parts. For example, title "A", artist "B", no album and year
	 * "1999" give "A (B, 1999)". A track without a title uses its uri alone. The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null) {
			String titleString = item.title;
			if (titleString != null && titleString.length() > 0) {
				description = titleString;
				String artistString = item.artist;
				String albumString = item.album;
				String yearString = item.year;
				boolean hasArtist = (artistString != null && artistString
						.length() > 0);
				boolean hasAlbum = (albumString != null && albumString.length() > 0);
				boolean hasYear = (yearString != null && yearString.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artistString;
						if (hasAlbum) {
							description += ", " + albumString;
						}
						if (hasYear) {
							description += ", " + yearString;
						}
					} else if (hasAlbum) {
						description += albumString;
						if (hasYear) {
							description += ", " + yearString;
						}
					} else if (hasYear) {
						description += yearString;
					}
					description += ")";
				}
				if (item.hasWebUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String uriString = item.uri;
				if (uriString != null && uriString.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * The pending code and position are stored first, because the rationale dialog and
	 * onRequestPermissionsResult read them later. If storage is already granted, the ringtone is
	 * set at once and the pending pair is reset.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// showConfirmDialog attaches the same listener to both buttons, so
								// the button is told apart by which. Cancel, or any other button,
								// drops the request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio258997.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = NO_REQUEST_CODE;
									pendingPosition = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = NO_REQUEST_CODE;
								pendingPosition = -1;
							}
						});
			} else {
				// No rationale is needed, so the system prompt is shown directly; the answer
				// arrives in onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case RINGTONE_NOTIFICATION_CODE:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RINGTONE_ALARM_CODE:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = NO_REQUEST_CODE;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void startLoadPlaylist(long maxAge)
	{
		Intent startIntent = new Intent(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.action.LOAD", null,
				this,
				Audio258997_PlaylistManager.class);
		startIntent.putExtra(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME",
				"Audio258997_playlist.json");
		startIntent
				.putExtra(
						"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(startIntent);
	}

	/**
	 * Called with a track and its stream metadata once a fetch ends. The task and item are cleared
	 * first, so the progress dialog's cancel listener no longer has anything to cancel. Dialog
	 * work is posted through handler, which was created with the activity on its thread.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_ID_PROGRESS);
					// With metadata, the title becomes the track title, two line breaks, then the
					// song title; for example "Radio" and "Song" give "Radio\n\nSong". The status,
					// listener counts and bitrate go into infoShoutcast. Without metadata, only
					// the track title and description are shown.
					if (info != null && info != StreamMetadata.empty()) {
						String endline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							infoTitle = item.title + endline + endline
									+ info.getSongTitle();
						} else {
							infoTitle = item.title;
						}
						infoShoutcast = ""
								+ (info.online != 0 ? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
								+ endline
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ endline
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ endline
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ endline
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						infoTitle = item.title;
						infoShoutcast = "";
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);
					isDifferentFromLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri, and false when the uri equals lastBadUri; onPrepareDialog fetches
	 * stream metadata only on true.
	 */
	private boolean isDifferentFromLastBadUri(String uri)
	{
		return (uri != null && !uri.equals(lastBadUri));
	}

	/**
	 * Shuffle only re-tints the current drawable with the primary colour. Sequential and any other
	 * mode reset the shuffle drawable and tint it with the secondary colour.
	 */
	private void updateShuffleIcon(ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffling reorders the local list right away. The service's list is reshuffled only when it
	 * is not the same object as the local playlist. The mode is committed to preferences so
	 * loadShuffleMode returns it from then on.
	 */
	private void setShuffleMode(ShuffleMode mode, String text)
	{
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean insync = currentPlaylist != null ? servicePlaylist
						.isSameInstance(currentPlaylist) : false;
				if (!insync) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under the PLAYLIST_MODE key, which loadShuffleMode, onClick and
				// onPrepareOptionsMenu read back.
				editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Null or empty text shows nothing. Otherwise the single shared Toast gets the new text, so
	 * rapid mode changes show the latest message.
	 */
	private void showToast(String text)
	{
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
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the
	 * primary colour, while OFF and any other value use the plain repeat drawable in the secondary
	 * colour.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(
						primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The mode is pushed to the service, the local playlist, the icon and then preferences, in
	 * that order, so the next loadRepeatMode returns it. A toast appears only when text is
	 * non-empty; the options menu passes null.
	 */
	private void setRepeatMode(RepeatMode mode, String text)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Both buttons share one click listener, which must switch on which. Back or an outside tap
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this).setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Playing counts only when this screen's playlist is the service's, so playback of another
	 * playlist shows the play button here. Exactly one of the two buttons is visible after each
	 * call: for example, true with a matching playlist hides play and shows pause.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean isPlaying = (playing && isPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Explains the request, then opens the system write-settings screen for this package. The
	 * answer returns to onActivityResult under code 50, which goes on to the storage permission
	 * step; a refusal or cancel drops the pending request.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent manageIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							manageIntent.setData(Uri.parse(
									"package:com.melvevo.ya.habibal.qolbi.nissa.sabyan"));
							startActivityForResult(
									manageIntent,
									REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = NO_REQUEST_CODE;
							pendingPosition = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = NO_REQUEST_CODE;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * A colour of -1 means "take it from the toolbar theme": primaryColor becomes the theme's
	 * foreground, or keeps its previous value when the theme attribute is absent. secondaryColor
	 * is derived from the theme and the primary colour, and equals primaryColor when there is no
	 * theme. The primary colour goes to the transport buttons and text, and the secondary colour
	 * to the shuffle and repeat indicators.
	 */
	private void applyColors(int color)
	{
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getForegroundColor(
						ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeResId),
					primaryColor);
		}
		ImageView buttonPlay = (ImageView) findViewById(R.id.play);
		if (buttonPlay != null) {
			buttonPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView buttonPause = (ImageView) findViewById(R.id.pause);
		if (buttonPause != null) {
			buttonPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(primaryColor);
		}
		ImageView buttonPrevious = (ImageView) findViewById(R.id.prev);
		if (buttonPrevious != null) {
			buttonPrevious.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonNext = (ImageView) findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(primaryColor);
		}
	}

	/**
	 * Only the three RingtoneManager types used by this screen are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String typeName(int type)
	{
		String typeName = null;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so only M and later
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE counts as no phone,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
	 * stream, and a phone for the ringtone type. Each failure shows its own toast, and only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the sound
	 * type.
	 */
	private void setRingtone(int position, int type)
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (mounted) {
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist
						.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										typeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneService = new Intent(this,
								SetRingtoneService.class);
						ringtoneService
								.putExtra(
										"com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_ITEM",
										item);
						ringtoneService
								.putExtra(
										"com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.AUDIO_FOLDER",
										currentPlaylist.folder);
						ringtoneService
								.putExtra(
										"com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_TYPE",
										type);
						startService(ringtoneService);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * The local index is set first, so the list marks the row even if the service is not bound;
	 * with no service, nothing else happens. The service receives this playlist and a play intent
	 * carrying TRACK_INDEX. titleView is cleared so that updatePlaybackUi, which reads the title
	 * only when titleView is null, shows the new track. If the service is not bound yet, binding
	 * is started and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index)
	{
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView
				.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playlistOffset = 0;
				audioService.setAutoStart(false);
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null, this,
						audioService.getClass());
				serviceIntent.putExtra(
						"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playlistConnection,
							Service.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			// Play hands the service this playlist and resumes from its current index, or from 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playlistOffset = 0;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					serviceIntent.putExtra(
							"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TRACK_INDEX",
							currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					serviceIntent.putExtra(
							"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When this playlist is the service's, previous and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn, so nothing
				// starts playing.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode rather than the playlist's field, so it stays
				// right even before a playlist exists.
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				RepeatMode mode = loadRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Hands a playlist to the service while keeping its place. When the service holds a different
	 * instance that is not the same playlist, the method returns and the service is left alone.
	 * When it is the same playlist, the index of the service's playing item is found: the service
	 * playlist's current index is used if it still matches the current item; otherwise the item,
	 * and then its uri, is searched for in the new playlist. A valid index is copied over along
	 * with the playback state.
	 */
	private void switchPlaylist(Playlist playlist)
	{
		Playlist switchedPlaylist = playlist;
		if (audioService != null && switchedPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.checkConsistency();
				boolean currentMatchesSwitched = existingPlaylist.isSameInstance(currentPlaylist);
				if (!currentMatchesSwitched) {
					if (!existingPlaylist.isSamePlaylist(switchedPlaylist)) {
						return;
					}
					int index = existingPlaylist.getCurrentIndex();
					boolean indexValid = (index != -1
							&& AudioItem.areSame(
									existingPlaylist.getItem(index),
									audioService.getCurrentItem()));
					if (!indexValid) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							index = switchedPlaylist.indexOf(activeItem);
							if (index == -1) {
								index = switchedPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (switchedPlaylist.isValidIndex(index)) {
						switchedPlaylist.setCurrentIndex(index);
					}
				}
				switchedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(switchedPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * The time label is looked up on first use. A missing view makes the call do nothing.
	 */
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
	 * latest title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Builds a playlist shell with the expander settings and publishes it as the manager's current
	 * playlist before sending EXPAND. The intent carries only the resource array ids and file
	 * name. The manager saves after expanding, and the refresh spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio258997_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio258997/playlist_740167_495624_258997";
		expander.loadMode = PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Audio258997_PlaylistManager.setCurrentPlaylist(playlist);
		serviceIntent
				.putExtra(
						"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio258997_track_files);
		serviceIntent
				.putExtra(
						"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio258997_track_titles);
		serviceIntent
				.putExtra(
						"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio258997_track_descriptions);
		serviceIntent.putExtra(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio258997_track_types);
		serviceIntent.putExtra("com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME",
				"Audio258997_playlist.json");
		serviceIntent.putExtra(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist later. It then scrolls to
	 * the row saved by saveListPosition in the activity's own preferences, which are separate from
	 * PREFERENCES_FILENAME.
	 */
	void refreshList()
	{
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView
						.setAdapter(new AudioListAdapter(this,
								this, this, currentPlaylist,
								R.layout.audio_list_row_audio258997));
			} else {
				AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(currentPlaylist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int startIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(startIndex);
				}
			}
			// A pending start plays track 0 only when the service is stopped, or paused on another
			// playlist, so playback already under way on this playlist is left alone.
			if (pendingPlayback && currentPlaylist != null && audioService != null) {
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingPlayback = false;
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses the row position as its item id and the action as its group. Track info
	 * needs a non-null item, and the ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist != null
				&& currentPlaylist.isValidIndex(position)) {
			String setting = null;
			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {
				setting = item.title;
				menu.setHeaderTitle(setting);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasPhone()) {
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Before the options menu exists there is no refreshItem, so the request is remembered in
	 * progressPending and replayed from onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.progress_action);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the pending flag as well as the action view, so a later menu creation does not
	 * restart the spinner.
	 */
	void stopRefreshProgress()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * True whenever the service is bound and holds the same playlist as this screen, even when it
	 * is paused or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean playing = (audioService != null
				&& currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
		return playing;
	}

	/**
	 * On connect, a service with no playlist, or an empty one, is given this screen's playlist
	 * with auto-start off. If it holds the same playlist, the screen adopts the service's instance
	 * and gives it to the adapter, so both sides share one object. A different playlist is left
	 * untouched.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			AudioService audioService = (AudioService) binder.serviceRef.get();
			Audio258997.this.audioService = audioService;
			serviceBound = true;
			Audio258997.this.updatePlaybackUi();

			// A service that is already paused sends no Paused broadcast to this new receiver, so
			// the blink is started here.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playlistOffset = 0;
					audioService.setAutoStart(false);
				} else {
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.playlistOffset = 0;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Unlike refreshList, a pending start here plays track 0 whatever the service is
				// doing.
				if (pendingPlayback) {
					playTrack(0);
					pendingPlayback = false;
				}
			}
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only serviceBound is cleared; bindRequested stays set, so onStart does not bind
			// again and onStop still unbinds.
			Audio258997.this.serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service is stored and asked to schedule this screen's cache file. On
	 * disconnect, cacheBound and cacheStore are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			AudioCacheService cacheService = (AudioCacheService) binder.serviceRef.get();
			Audio258997.this.cacheService = cacheService;
			cacheBound = true;
			cacheService.scheduleFile(cacheFilename);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheStore = null;
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String eventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * The playlist travels through the manager's static current playlist, because the SAVE intent
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.action.SAVE", null,
				this,
				Audio258997_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.melvevo.ya.habibal.qolbi.nissa.sabyan.PlaylistManager.extra.FILENAME",
				"Audio258997_playlist.json");
		Audio258997_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(serviceIntent);
	}

	/**
	 * A missing key gives OFF. The stored name must match a RepeatMode, because valueOf throws
	 * otherwise. The fallback to the playlist, then the service, then OFF runs only when prefs is
	 * null.
	 */
	private RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		RepeatMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString(PREFERENCE_REPEAT_MODE,
					RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} else {
				mode = audioService != null ? audioService.getRepeatMode()
						: RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * A missing key gives SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
	 * The playlist and service fallbacks run only when prefs is null.
	 */
	private ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		ShuffleMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString(PREFERENCE_PLAYLIST_MODE,
					ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			} else {
				mode = audioService != null ? audioService.getShuffleMode()
						: ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
	 * scroll back to. With a playlist present it also stores the playback state name and current
	 * index; playerState must then be non-null, since name() is called on it.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, listIndex);
					if (currentPlaylist != null) {
						editor.putString(PREFS_PLAYER_STATE,
								currentPlaylist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK,
								currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The item id is the list position set in onCreateItemContextMenu. A position of -1 and any
	 * unknown group fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean result = true;
		int position = menuItem.getItemId();
		if (position != -1) {
			AudioItem item = null;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			case CONTEXT_MENU_GROUP_SET_RINGTONE:
				if (canSetRingtone) {
					// Ringtone actions first need write-settings access, then storage permission,
					// and only then reach setRingtone. The pending code and position carry the
					// choice through each step.
					if (canWriteSettings()) {
						requestStoragePermission(RINGTONE_REQUEST_CODE,
								position);
					} else {
						requestWriteSettings(RINGTONE_REQUEST_CODE,
								position);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestStoragePermission(RINGTONE_NOTIFICATION_CODE,
								position);
					} else {
						requestWriteSettings(RINGTONE_NOTIFICATION_CODE,
								position);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SET_ALARM:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestStoragePermission(RINGTONE_ALARM_CODE,
								position);
					} else {
						requestWriteSettings(RINGTONE_ALARM_CODE,
								position);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (canShare) {
					Intent sendIntent = null;
					if (currentPlaylist != null) {
						item = currentPlaylist.getItem(position);
						if (item != null) {
							String description = describeTrack(item);
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										AppLabel.getDisplayName(
												this, labelResId));
							}
							sendIntent = new Intent(
									Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT,
									description);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (currentPlaylist != null) {
					item = currentPlaylist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						// The item is stored before the progress dialog opens, because
						// onPrepareDialog reads trackInfoItem to choose how to fetch the info.
						trackInfoItem = item;
						showDialog(DIALOG_ID_PROGRESS);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (currentPlaylist != null) {
					item = currentPlaylist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.type.isLiveStream()) {
						// With the cache service bound, the download is queued directly; otherwise
						// an intent starts AudioCacheService with the uri and autoplay off.
						if (cacheService != null) {
							cacheService.download(item.uri, false,
									false);
						} else {
							Intent downloadIntent = new Intent(
									"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI",
									item.uri);
							downloadIntent
									.putExtra(
											"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY",
											false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
				if (currentPlaylist != null) {
					item = currentPlaylist.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.type.isLiveStream()) {
						// Same routes as plain download, but with autoplay set, so the track plays
						// once it is cached.
						if (cacheService != null) {
							cacheService.download(item.uri, false,
									true);
						} else {
							Intent downloadIntent = new Intent(
									"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI",
									item.uri);
							downloadIntent.putExtra(
									"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY",
									true);
							startService(downloadIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL:
				if (currentPlaylist != null && cacheService != null) {
					item = currentPlaylist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY_NOW:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_GROUP_PLAY_NEXT:
				// Play-next takes the same path as play-now and starts the chosen track at once.
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_GROUP_PLAY_PAUSE:
				if (audioService != null) {
					if (currentPlaylist != null) {
						boolean match = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only when this playlist is the service's and the row
						// is its current track; any other row does nothing.
						if (match) {
							match = currentPlaylist.isCurrentIndex(position);
							if (match) {
								audioService.playlistOffset = 0;
								audioService.setAutoStart(false);
								Intent serviceIntent = new Intent(
										audioService.getPauseAction(),
										null, this,
										audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY_STOP:
				if (audioService != null) {
					if (currentPlaylist != null) {
						boolean match = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						if (match) {
							match = currentPlaylist.isCurrentIndex(position);
							if (match) {
								audioService.playlistOffset = 0;
								audioService.setAutoStart(false);
								Intent serviceIntent = new Intent(
										audioService.getStopAction(),
										null, this,
										audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY_RESTART:
				if (audioService != null && currentPlaylist != null) {
					boolean changed;
					// Restarting the playing row seeks the service to 0 and also zeroes its cache
					// progress. Any other row only has its cache progress zeroed, which needs the
					// bound cache service. The list is redrawn only when one of these happened.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(position)) {
						audioService.playlistOffset = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(
									currentPlaylist.getUri(position),
									0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(
								currentPlaylist.getUri(position),
								0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
				if (currentPlaylist != null) {
					item = currentPlaylist.getItem(position);
					if (item != null) {
						// Deletion goes to the bound cache service when there is one, otherwise
						// through a DELETE intent carrying the uri.
						if (cacheService != null) {
							cacheService.deleteItem(item.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI",
									item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(menuItem);
				break;
			}
		} else {
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system settings screen: if writing is now allowed and a request is
		// still pending, the flow continues with the storage permission step; otherwise the
		// request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != NO_REQUEST_CODE
						&& pendingPosition != -1) {
					requestStoragePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = NO_REQUEST_CODE;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// The granted sound type is set for the stored pendingPosition. Unknown codes go to the
		// superclass, and the pending pair is reset in every case.
		switch (requestCode) {
		case RINGTONE_REQUEST_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case RINGTONE_NOTIFICATION_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case RINGTONE_ALARM_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = NO_REQUEST_CODE;
		pendingPosition = -1;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences
				.getPlayerType(this);
		// Binds with the START action and auto-create. The guard prevents a second bind while a
		// bind is still under way or already done.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, playlistConnection,
					Service.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so a start never registers one twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.STATE_CHANGED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.POSITION_CHANGED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.TRACK_CHANGED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio258997.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding, which avoids two writes of the same file.
		if (playlistExpandable && !Audio258997_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinding follows bindRequested rather than serviceBound, so a bind that had not yet
		// connected is still released.
		if (bindRequested) {
			unbindService(playlistConnection);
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
		// Clearing these makes the receiver and updatePlaybackUi look the views up again after the
		// restart.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After a restart, an expandable playlist is refreshed from the manager's stored status:
		// EXPANDED expands again, and SAVED loads the saved file with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio258997_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The seek bar is looked up on every call. It is enabled only while this playlist is the
	 * service's, and takes its maximum from the service duration once the service is prepared. The
	 * title is read from the service only when titleView is null. A playing service restarts
	 * progressUpdater, and the seek listener is installed again each time.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seek = audioService.getCurrentPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormat.format(seek));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
					{
						// Only a drag by the user seeks, and only while this playlist is the
						// service's. The time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The info dialog's scroll position is read from the live view here, because infoScrollY is
	 * not updated while the user scrolls.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio258997_activity_title);
		// The music controls are inflated before the buttons are looked up, since the buttons live
		// in that inflated layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(
					R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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
		ImageButton buttonPrevious = (ImageButton) findViewById(R.id.prev);
		if (buttonPrevious != null) {
			buttonPrevious.setOnClickListener(this);
		}
		ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this);
		}
		ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null) {
			buttonShuffle.setOnClickListener(this);
		}
		ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null) {
			buttonRepeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (this.labelResId == -1) {
			this.labelResId = AppLabel
					.getLabelResId(this);
		}
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState
					.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Track info counts as being restored if a fetch was under way or the info dialog was
			// showing; either case makes the playlist load below pass max age 0.
			restoringTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		pendingPlayback = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// plain playlist is built directly from the four resource arrays and shown at once.
		if (!Audio258997_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio258997_track_types,
					R.array.Audio258997_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 0;
				if (!showingTrackInfo
						&& !restoringTrackInfo) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				startLoadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio258997/playlist_740167_495624_258997";
				expander = expander.fromResources(this,
						R.array.Audio258997_track_files,
						R.array.Audio258997_track_titles,
						R.array.Audio258997_track_descriptions,
						R.array.Audio258997_track_types);
				expander.loadMode = PlaylistLoadMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				currentPlaylist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, the restored flags are kept. Only a fresh start works out
			// whether the playlist is expandable, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio258997_track_types,
						R.array.Audio258997_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio258997_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyColors take its colours from the toolbar theme until onToolbarSwatchReady
		// supplies real ones.
		applyColors(-1);
	}

	/**
	 * The progress dialog's cancel listener cancels the running info task and drops the item. The
	 * info dialog wraps infoView, and both its OK button and its cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_ID_PROGRESS);
					}
				}
			});
			break;
		case DIALOG_ID_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			infoView = inflater.inflate(
					R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder infoBuilder = new android.support.v7.app.AlertDialog.Builder(
					this)
							.setCancelable(true)
							.setView(infoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							});
			dialog = infoBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_ID_PROGRESS:
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams fetch stream metadata, unless the uri equals lastBadUri, in which
				// case empty info is shown. Assets are read from an asset file descriptor, and any
				// other track is fetched from its uri.
				boolean isLiveStream = item.type.isLiveStream();
				if (isLiveStream) {
					if (isDifferentFromLastBadUri(item.uri)) {
						MetadataFetchTask task = new MetadataFetchTask(
								new TrackMetadataLoadListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						handler.post(new ShowEmptyTrackInfoRunnable(this, item));
					}
				} else {
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(
								new TrackInfoReceiver(this, item));
						trackInfoTask = task;
						try {
							String filename = item.uri;
							// A non-empty playlist folder is put in front of the asset name; for
							// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									filename);
							task.execute(afd);
						} catch (IOException e) {
							// An asset that cannot be opened clears the task and item, then posts
							// the error display.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoErrorRunnable(this));
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(
								new TrackInfoReceiver(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new ShowTrackInfoErrorRunnable(this));
				}
			}
			break;
		case DIALOG_ID_TRACK_INFO:
			// Each section is shown only when its text is non-empty, so info from showTrackInfo,
			// which blanks artist, album and year, hides those three sections.
			if (showingTrackInfo && infoView != null) {
				TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (infoTitle == null || infoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(infoTitle);
					}
				}
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
				if (infoArtist == null || infoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
				if (infoAlbum == null || infoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
				if (infoYear == null || infoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast == null || infoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
				if (infoDescription == null || infoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
			int textColor)
	{
		// A toolbar colour of -1 leaves the controls background as it is, but the text colour is
		// applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColors(textColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefresh is set, and a spinner requested before
		// this point is started now that refreshItem exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check marks come from the stored modes, so the submenus match the indicator buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(
						(loadShuffleMode() == ShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = loadRepeatMode();
				int selectedID = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					selectedID = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selectedID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedID = R.id.repeat_mode_all;
					break;
				default:
					selectedID = R.id.repeat_mode_off;
					break;
				}
				item = submenu.findItem(selectedID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		// Shuffle choices leave handled false, so the superclass also receives the item. Repeat
		// choices count as handled only when a playlist exists.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share: {
			// The share text prefers the service's now-playing text, plus the current item's web
			// uri, while the service is prepared; otherwise it describes the playlist's current
			// track. If both are empty, it names the app.
			String text = "";
			if (audioService != null
					&& audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasWebUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			} else if (currentPlaylist != null) {
				if (currentPlaylist.getCurrentIndex() != -1) {
					AudioItem currentItem = currentPlaylist.getCurrentItem();
					text = describeTrack(currentItem);
				}
			}
			if (text.length() == 0) {
				text = getString(
						R.string.listening_to,
						AppLabel.getDisplayName(this, labelResId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so refreshList can scroll back to it later.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining an instance; the flag stays true until
		// the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onDestroy()
	{
		// The running info task is cancelled and the service reference dropped so that neither
		// outlives the activity.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio258997_activity_title);
	}

	/**
	 * This file holds the shuffle and repeat modes, while list position, track and state go to the
	 * activity's own getPreferences file.
	 */
	private final static String PREFERENCES_FILENAME = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioActivity";

	private final static String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

	private final static String PREFS_LIST_INDEX = "listIndex";
	private final static String PREFS_CURRENT_TRACK = "currentTrack";
	private final static String PREFS_PLAYER_STATE = "playerState";

	/**
	 * File name passed to the cache service's scheduleFile when cacheConnection connects.
	 */
	private final static String cacheFilename = "Audio258997_cache.dat";

	/**
	 * A null receiver means it is not registered; onStart and onStop keep each field in step with
	 * registration.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
}
