/*
 * Runs each playlist screen listed in screens() as real use would: the launcher row is tapped, and
 * the screen starts with the intent the launcher sent. Every started service is then handed its
 * intent by idle(), so the screen, AudioService and the playlist managers interact through their
 * normal intents and broadcasts. setUp adds the fakes: a local HTTP server, player media info,
 * tags keyed like the app's data sources, and a MediaStore provider that records inserts. Tests
 * then drive playback, modes, track info, ringtone setting, sharing, refresh, rotation and Up.
 * expected predicts what the screen shows.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each job of a playlist screen, opened from the launcher and run through the real services.
 * The host's part is only what Robolectric lacks: the audio service's binder, handing started
 * services their intents, media info for the players and tag readers, and a MediaStore.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	private static final String PREFIX = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.";
	/**
	 * Length in ms every shadow player reports. The total time, the seekbar maximum and the
	 * auto-advance wait are all derived from it.
	 */
	private static final int TRACK_MS = 3000;

	/**
	 * Each row is the test name, the screen activity, its title resource, and its files, titles,
	 * descriptions and track-types arrays in that order. The constructor takes them in the same
	 * order.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList( new Object[][] {
			{ "Audio258984", Audio258984.class, R.string.Audio258984_activity_title, new int[] { R.array.Audio258984_track_files,
				R.array.Audio258984_track_titles, R.array.Audio258984_track_descriptions, R.array.Audio258984_track_types } },
			{ "Audio258990", Audio258990.class, R.string.Audio258990_activity_title, new int[] { R.array.Audio258990_track_files,
				R.array.Audio258990_track_titles, R.array.Audio258990_track_descriptions, R.array.Audio258990_track_types } },
			{ "Audio258997", Audio258997.class, R.string.Audio258997_activity_title, new int[] { R.array.Audio258997_track_files,
				R.array.Audio258997_track_titles, R.array.Audio258997_track_descriptions, R.array.Audio258997_track_types } },
			{ "Audio263948", Audio263948.class, R.string.Audio263948_activity_title, new int[] { R.array.Audio263948_track_files,
				R.array.Audio263948_track_titles, R.array.Audio263948_track_descriptions, R.array.Audio263948_track_types } },
			{ "Audio263962", Audio263962.class, R.string.Audio263962_activity_title, new int[] { R.array.Audio263962_track_files,
				R.array.Audio263962_track_titles, R.array.Audio263962_track_descriptions, R.array.Audio263962_track_types } },
			{ "Audio265126", Audio265126.class, R.string.Audio265126_activity_title, new int[] { R.array.Audio265126_track_files,
				R.array.Audio265126_track_titles, R.array.Audio265126_track_descriptions, R.array.Audio265126_track_types } },
			{ "Audio259001", Audio259001.class, R.string.Audio259001_activity_title, new int[] { R.array.Audio259001_track_files,
				R.array.Audio259001_track_titles, R.array.Audio259001_track_descriptions, R.array.Audio259001_track_types } },
		});
	}

	private final Class<? extends Activity> screenClass;
	private final int titleRes;
	private final int[] arrays;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rows inserted through the fake MediaStore. A row's index in this list is the id in the URI
	 * the insert returns.
	 */
	private final List<ContentValues> mediaRows = new ArrayList<>();
	private AudioStandInServer server;
	/**
	 * The single instance that receives every AudioService start intent and whose binder is
	 * returned to bindService.
	 */
	private AudioService audioService;
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	/**
	 * The playlist built straight from the screen's arrays, used to predict rows, titles and the
	 * index of each track type.
	 */
	private Playlist expected;

	/**
	 * name serves only as the parameterized test's display name.
	 */
	public ScreenTest( String name, Class<? extends Activity> screenClass, int titleRes, int[] arrays) {
		this.screenClass = screenClass;
		this.titleRes = titleRes;
		this.arrays = arrays;
	}

	@Before
	public void openFromTheLauncher() throws Exception {
		// Serves stubs/www on port 8765; aFailedStreamLookupIsNotAskedAgain stops it and starts
		// one with the same arguments.
		server = new AudioStandInServer( new File( "stubs/www"), 8765, new File( "stubs/www/live.ogg"), 64, 32);
		// The host's part: media info for every data source, tags for the assets and remote files,
		// the audio service's binder and a MediaStore
		ShadowMediaPlayer.setMediaInfoProvider( ds -> new ShadowMediaPlayer.MediaInfo( TRACK_MS, 10));
		// Asset file descriptors become "asset@" plus their start offset. The tags added below for
		// assets then sit under the same key the app's reads produce.
		DataSource.setFileDescriptorTransform( (fd, offset) -> "asset@" + offset);
		expected = new Playlist.PlaylistExpander( app).fromResources( app, arrays[0], arrays[1], arrays[2], arrays[3]).build();
		for (int i = 0; i < expected.size(); i++) {
			AudioItem item = expected.getItem( i);
			// Non-asset items are keyed by URI. Tags follow the item's index i, e.g. item 2 gets
			// "Artist 2", "Album 2" and year "20" + 12, that is "2012".
			DataSource source = DataSource.toDataSource( item.uri, new HashMap<>());
			if (item.isAsset()) {
				try (AssetFileDescriptor fd = app.getAssets().openFd( item.uri)) {
					source = DataSource.toDataSource( "asset@" + fd.getStartOffset());
				}
			}
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + i);
			ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "20" + (10 + i));
		}
		audioService = Robolectric.setupService( AudioService.class);
		// Binding to AudioService returns this instance's binder, so the screen and the test act
		// on one service.
		shadowOf( app).setComponentNameAndServiceForBindService( new ComponentName( app, AudioService.class),
			audioService.onBind( new Intent( PREFIX + "audio.action.START")));
		// Only insert does work. It records the values and returns the given URI with the row's
		// index appended, so the first row gets id 0.
		ShadowContentResolver.registerProviderInternal( "media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query( Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType( Uri u) { return null; }
			public Uri insert( Uri u, ContentValues v) { mediaRows.add( v); return ContentUris.withAppendedId( u, mediaRows.size() - 1); }
			public int delete( Uri u, String s, String[] a) { return 0; }
			public int update( Uri u, ContentValues v, String s, String[] a) { return 0; }
		});

		MainActivity launcher = Robolectric.buildActivity( MainActivity.class).setup().get();
		ListView rows = launcher.findViewById( android.R.id.list);
		// Picks the last launcher row whose label equals the screen's title; position stays -1 if
		// none does.
		int position = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (app.getString( titleRes).equals( rows.getAdapter().getItem( i))) {
				position = i;
			}
		}
		rows.performItemClick( null, position, position);
		Intent start = shadowOf( launcher).getNextStartedActivity();
		// The started-activity queue is cleared after the launcher's intent is taken, so later
		// checks see only what the screen starts.
		shadowOf( launcher).clearNextStartedActivities();
		// The screen is built with the launcher's intent, then idled so its first service intents
		// and broadcasts are handled.
		controller = Robolectric.buildActivity( screenClass, start).setup();
		screen = controller.get();
		idle();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Runs the main looper and hands every started service its intent, until both are done. */
	private void idle() throws Exception {
		// Each pass takes the next started service intent. AudioService intents go to the shared
		// instance. Any other service is built as an IntentService and its intent handled at once.
		// The looper then runs 20 ms so posted work and broadcasts settle. The loop ends when no
		// started service is left.
		shadowOf( Looper.getMainLooper()).idleFor( Duration.ofMillis( 20));
		for (Intent i = shadowOf( app).getNextStartedService(); i != null; i = shadowOf( app).getNextStartedService()) {
			Class<?> service = Class.forName( i.getComponent().getClassName());
			if (service == AudioService.class) {
				audioService.onStartCommand( i, 0, 1);
			}
			else {
				Robolectric.buildIntentService( service.asSubclass( IntentService.class), i).create().handleIntent();
			}
			shadowOf( Looper.getMainLooper()).idleFor( Duration.ofMillis( 20));
		}
	}

	/** Waits for the app's background tasks, at most five seconds. */
	private void waitFor( BooleanSupplier done) throws Exception {
		// Sleeps in real time, 10 ms at a time, and idles after each sleep so results posted to
		// the looper are applied. After five seconds the final assert fails if the condition still
		// does not hold.
		for (long end = System.currentTimeMillis() + 5000; ! done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep( 10);
			idle();
		}
		assertTrue( done.getAsBoolean());
	}

	private RecyclerView list() {
		return screen.findViewById( R.id.recycler);
	}

	private RecyclerView.ViewHolder row( int position) throws Exception {
		// Scrolling first lets the RecyclerView lay out and bind a holder for the position, which
		// findViewHolderForAdapterPosition needs.
		list().scrollToPosition( position);
		idle();
		return list().findViewHolderForAdapterPosition( position);
	}

	private AudioItem shown( int position) {
		// Reads the adapter's item directly, whether or not its row is bound.
		return ((AudioListAdapter) list().getAdapter()).getItem( position);
	}

	/**
	 * Returns the first expected track of that type, or -1 if the screen has none.
	 */
	private int indexOf( AudioItem.TrackType type) {
		for (int i = 0; i < expected.size(); i++) {
			if (expected.getItem( i).type == type) {
				return i;
			}
		}
		return -1;
	}

	private String text( int id) {
		return ((TextView) screen.findViewById( id)).getText().toString();
	}

	private boolean visible( int id) {
		return screen.findViewById( id).getVisibility() == View.VISIBLE;
	}

	/** Whether a control and its whole image lie on the screen. */
	private boolean shownWhole( int id) {
		// True only when the view is visible and its left edge is at x ≥ 0 and its right edge
		// within the decor view's width. Its drawable's bounds, mapped through the image matrix,
		// must also fit within the view's width less its horizontal padding.
		ImageView control = screen.findViewById( id);
		int[] at = new int[2];
		control.getLocationOnScreen( at);
		RectF image = new RectF( control.getDrawable().getBounds());
		control.getImageMatrix().mapRect( image);
		return visible( id) && at[0] >= 0 && at[0] + control.getWidth() <= screen.getWindow().getDecorView().getWidth()
			&& image.left >= 0 && image.right <= control.getWidth() - control.getPaddingLeft() - control.getPaddingRight();
	}

	private void click( int id) throws Exception {
		screen.findViewById( id).performClick();
		idle();
	}

	private void menu( int id) throws Exception {
		shadowOf( screen).clickMenuItem( id);
		idle();
	}

	/** Chooses a row's context-menu item by its title. */
	private void contextMenu( int position, int titleRes) throws Exception {
		// The long press must be handled. The context menu is then the latest dialog, an
		// AlertDialog whose list holds the item titles. The first matching title is clicked, and
		// an unknown title fails the test by name.
		assertTrue( row( position).itemView.performLongClick());
		idle();
		AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menuDialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (app.getString( titleRes).equals( String.valueOf( items.getAdapter().getItem( i)))) {
				items.performItemClick( null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError( "no context item " + app.getString( titleRes));
	}

	private Dialog showTrackInfo( int position) throws Exception {
		// Robolectric's showDialog prepares a managed dialog only when it creates it, where Android
		// prepares it on every show: the host drops the track-info dialog so it is prepared again.
		screen.removeDialog( 2);
		contextMenu( position, R.string.audio_context_menu_track_info);
		// Waits until the latest dialog is a showing support AlertDialog, the kind the track-info
		// dialog is, rather than the context menu.
		waitFor( () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
			&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private String dialogText( Dialog dialog, int id) {
		return ((TextView) dialog.findViewById( id)).getText().toString();
	}

	@Test
	public void listsItsTracks() {
		// The action bar shows the screen's title, and each row shows the expected title and
		// description in playlist order.
		assertEquals( app.getString( titleRes), ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar().getTitle());
		assertEquals( expected.size(), list().getAdapter().getItemCount());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals( expected.getItem( i).title, shown( i).title);
			assertEquals( expected.getItem( i).description, shown( i).description);
		}
	}

	@Test
	public void tapPlaysAndTheControlsFollowTheService() throws Exception {
		assertFalse( visible( R.id.pause));
		// Before anything plays, pause is hidden and the five transport controls are wholly on
		// screen; each failure names the control's resource entry.
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat }) {
			assertTrue( screen.getResources().getResourceEntryName( id), shownWhole( id));
		}
		row( 0).itemView.performClick();
		idle();
		assertEquals( AudioService.PlaybackState.Playing, audioService.getPlaybackState());
		assertEquals( expected.getItem( 0).title, text( R.id.track_title));
		// Once prepared, the total time shows TRACK_MS in the app's own format, and pause fully
		// replaces play.
		assertEquals( TimeFormat.format( TRACK_MS), text( R.id.time_total));
		assertTrue( shownWhole( R.id.pause) && ! visible( R.id.play));

		SeekBar seekBar = screen.findViewById( R.id.seekbar);
		assertEquals( TRACK_MS, seekBar.getMax());
		// The listener is called as a user drag to 2000 ms. The service position must land within
		// 100 ms of it, and the current time reads "0:02".
		shadowOf( seekBar).getOnSeekBarChangeListener().onProgressChanged( seekBar, 2000, true);
		idle();
		assertEquals( 2000, audioService.getCurrentPosition(), 100);
		assertEquals( "0:02", text( R.id.time_current));

		click( R.id.pause);
		assertEquals( AudioService.PlaybackState.Paused, audioService.getPlaybackState());
		assertTrue( visible( R.id.play) && ! visible( R.id.pause));
		// After 500 ms in Paused the current time is hidden as it blinks. Play shows it again and
		// resumes from about 2000 ms.
		shadowOf( Looper.getMainLooper()).idleFor( Duration.ofMillis( 500));
		assertFalse( "the time blinks while paused", visible( R.id.time_current));
		click( R.id.play);
		assertEquals( AudioService.PlaybackState.Playing, audioService.getPlaybackState());
		assertTrue( visible( R.id.time_current));
		assertEquals( 2000, audioService.getCurrentPosition(), 100);

		// Next then previous return to track 0 while playback stays Playing.
		click( R.id.next);
		assertEquals( expected.getItem( 1).title, text( R.id.track_title));
		click( R.id.prev);
		assertEquals( expected.getItem( 0).title, text( R.id.track_title));
		assertEquals( AudioService.PlaybackState.Playing, audioService.getPlaybackState());

		// Stop in the options menu stops the service and swaps pause back to play.
		menu( R.id.stop);
		assertEquals( AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
		assertTrue( visible( R.id.play) && ! visible( R.id.pause));
	}

	@Test
	public void shuffleAndRepeatAreSetKeptAndFollowed() throws Exception {
		// Each indicator tap shows a toast. One tap turns shuffle on and one sets repeat to the
		// current song, and the menu then switches repeat to all tracks. Both modes are stored in
		// the AudioActivity preferences.
		click( R.id.indicator_shuffle);
		assertEquals( app.getString( R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click( R.id.indicator_repeat);
		assertEquals( app.getString( R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu( R.id.repeat_mode_all);
		String prefs = PREFIX + "AudioActivity";
		assertEquals( "SHUFFLE", app.getSharedPreferences( prefs, Context.MODE_PRIVATE).getString( "PLAYLIST_MODE", null));
		assertEquals( "ALL_TRACKS", app.getSharedPreferences( prefs, Context.MODE_PRIVATE).getString( "REPEAT_MODE", null));

		// Playing the last row and running the looper TRACK_MS + 100 ms lets it complete. Under
		// ALL_TRACKS the service moves to index 0 and is still Playing.
		int last = expected.size() - 1;
		row( last).itemView.performClick();
		idle();
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
		shadowOf( Looper.getMainLooper()).idleFor( Duration.ofMillis( TRACK_MS + 100));
		idle();
		assertEquals( 0, audioService.getPlaylist().getCurrentIndex());
		assertEquals( AudioService.PlaybackState.Playing, audioService.getPlaybackState());

		// Turning shuffle off from the menu stores SEQUENTIAL.
		menu( R.id.shuffle_mode_off);
		assertEquals( "SEQUENTIAL", app.getSharedPreferences( prefs, Context.MODE_PRIVATE).getString( "PLAYLIST_MODE", null));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAStreamsStatus() throws Exception {
		// The tags shown are those setUp added for this index, e.g. index 0 shows "Artist 0",
		// "Album 0" and "2010".
		int asset = indexOf( AudioItem.TrackType.ASSET);
		Dialog info = showTrackInfo( asset);
		assertEquals( expected.getItem( asset).title, dialogText( info, R.id.title_text));
		assertEquals( "Artist " + asset, dialogText( info, R.id.artist_text));
		assertEquals( "Album " + asset, dialogText( info, R.id.album_text));
		assertEquals( "20" + (10 + asset), dialogText( info, R.id.year_text));
		info.dismiss();

		// For the live stream the status text contains the online string and the bitrate string
		// for 64, and the title ends in "live".
		info = showTrackInfo( indexOf( AudioItem.TrackType.LIVE_STREAM));
		String status = dialogText( info, R.id.shoutcast_text);
		assertTrue( status, status.contains( app.getString( R.string.metadata_status_online)));
		assertTrue( status, status.contains( app.getString( R.string.metadata_bitrate, 64)));
		assertTrue( dialogText( info, R.id.title_text).endsWith( "live"));
	}

	@Test
	public void aFailedStreamLookupIsNotAskedAgain() throws Exception {
		// With the server stopped the lookup finds nothing and the status is empty. The second
		// lookup, after a new server starts, is still empty, so the failed result is kept.
		server.stop();
		int stream = indexOf( AudioItem.TrackType.LIVE_STREAM);
		Dialog info = showTrackInfo( stream);
		assertEquals( "", dialogText( info, R.id.shoutcast_text));
		info.dismiss();

		server = new AudioStandInServer( new File( "stubs/www"), 8765, new File( "stubs/www/live.ogg"), 64, 32);
		info = showTrackInfo( stream);
		assertEquals( "", dialogText( info, R.id.shoutcast_text));
	}

	/** The host's part: the system's write-settings switch for this app. */
	private void writeSettings( int mode) {
		// Sets the write-settings app op for this app's uid and package.
		shadowOf( (AppOpsManager) app.getSystemService( Context.APP_OPS_SERVICE)).setMode(
			AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setsATrackAsRingtoneThroughThePermissionSteps() throws Exception {
		int asset = indexOf( AudioItem.TrackType.ASSET);
		// With write-settings denied, the ringtone item asks for confirmation. Its positive button
		// starts the system's manage-write-settings screen for a result.
		writeSettings( AppOpsManager.MODE_ERRORED);
		contextMenu( asset, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton( AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf( screen).getNextStartedActivityForResult().intent;
		assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowing the op and returning RESULT_OK leads to a storage permission request. Granting
		// it while storage is not mounted ends in the no-external-storage toast.
		writeSettings( AppOpsManager.MODE_ALLOWED);
		shadowOf( screen).receiveResult( settings, Activity.RESULT_OK, null);
		idle();
		ShadowActivity.PermissionsRequest request = shadowOf( screen).getLastRequestedPermission();
		assertEquals( Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf( app).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		assertEquals( app.getString( R.string.unable_to_set_no_external_storage, app.getString( R.string.ringtone)),
			ShadowToast.getTextOfLatestToast());

		// With storage mounted, the same item inserts one MediaStore row flagged as a ringtone and
		// makes that row's URI, id 0, the default ringtone.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED);
		contextMenu( asset, R.string.audio_context_menu_ringtone);
		assertEquals( 1, mediaRows.size());
		assertTrue( mediaRows.get( 0).getAsBoolean( MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals( ContentUris.withAppendedId( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 0),
			RingtoneManager.getActualDefaultRingtoneUri( app, RingtoneManager.TYPE_RINGTONE));

		// A live stream cannot be set as the alarm sound. A toast says so, and no row is added.
		contextMenu( indexOf( AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_alarm_sound);
		assertEquals( app.getString( R.string.unable_to_set_live_stream, app.getString( R.string.alarm_sound)),
			ShadowToast.getTextOfLatestToast());
		assertEquals( 1, mediaRows.size());
	}

	@Test
	public void sharesTheTrackFromTheMenus() throws Exception {
		// The row's context menu shares text containing the title and URI. After the track is
		// played, the options-menu share sends exactly the "listening to" text, a space and the
		// URI.
		int remote = indexOf( AudioItem.TrackType.REMOTE_FILE);
		contextMenu( remote, R.string.audio_context_menu_share);
		Intent share = shadowOf( screen).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra( Intent.EXTRA_TEXT);
		assertTrue( text, text.contains( expected.getItem( remote).title) && text.contains( expected.getItem( remote).uri));

		row( remote).itemView.performClick();
		idle();
		menu( R.id.share);
		share = shadowOf( screen).getNextStartedActivity();
		assertEquals( app.getString( R.string.listening_to, expected.getItem( remote).title) + " " + expected.getItem( remote).uri,
			share.getStringExtra( Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsAnExpandablePlaylist() throws Exception {
		// The refresh item exists only when the arrays are expandable. While the expand runs it
		// shows an action view; once idle the view is gone and the row count matches expected.
		// Stopping the screen then leaves a playlist file named after the screen class.
		boolean expandable = Playlist.isExpandable( app, arrays[3], arrays[0]);
		assertEquals( expandable, shadowOf( screen).getOptionsMenu().findItem( R.id.refresh) != null);
		if (expandable) {
			shadowOf( screen).clickMenuItem( R.id.refresh);
			assertNotNull( MenuItemCompat.getActionView( shadowOf( screen).getOptionsMenu().findItem( R.id.refresh)));
			idle();
			assertNull( MenuItemCompat.getActionView( shadowOf( screen).getOptionsMenu().findItem( R.id.refresh)));
			assertEquals( expected.size(), list().getAdapter().getItemCount());
			controller.pause().stop();
			idle();
			assertTrue( new File( app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").isFile());
		}
	}

	@Test
	public void rotationKeepsAnOpenInfoDialog() throws Exception {
		int asset = indexOf( AudioItem.TrackType.ASSET);
		Dialog before = showTrackInfo( asset);
		// recreate rebuilds the activity as on rotation. The shown dialog must be a new instance
		// with the same asset's title and tags.
		controller.recreate();
		screen = controller.get();
		idle();
		// Android restores an open managed dialog in the new activity by creating and preparing it
		// again; Robolectric's showDialog keeps no managed dialogs to restore, so the host does it.
		screen.showDialog( 2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue( info != before && info.isShowing());
		assertEquals( expected.getItem( asset).title, dialogText( info, R.id.title_text));
		assertEquals( "Artist " + asset, dialogText( info, R.id.artist_text));
	}

	@Test
	public void rotationDuringAnAssetLookupBeforeThePlaylistLoads() throws Exception {
		int asset = indexOf( AudioItem.TrackType.ASSET);
		Bundle state = new Bundle();
		// The state holds the asset under "GettingTrackInfo" as if a lookup was under way. The new
		// activity starts without the launcher's intent, and the lookup must still finish with the
		// asset's artist tag.
		state.putParcelable( "GettingTrackInfo", expected.getItem( asset));
		screen = Robolectric.buildActivity( screenClass).setup( state).get();
		// Android prepares the restored progress dialog again before an expandable playlist has
		// loaded; Robolectric keeps no managed dialogs to restore, so the host does it.
		screen.showDialog( 3);
		waitFor( () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
			&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals( "Artist " + asset, dialogText( ShadowDialog.getLatestDialog(), R.id.artist_text));
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		// Home acts as Up: it starts MainActivity and finishes the screen.
		screen.onOptionsItemSelected( new RoboMenuItem( android.R.id.home));
		Intent up = shadowOf( screen).getNextStartedActivity();
		assertEquals( MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue( screen.isFinishing());
	}
}

