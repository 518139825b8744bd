/*
 * Drives AudioCacheService under Robolectric against an AudioStandInServer that serves a temporary
 * folder holding an Ogg song and an HTML page. A test starts the service with an action intent.
 * The IntentService that the service launches in turn is then run by hand through
 * runNextStartedService. Results are read back from the service's item status and path, and from
 * the action of the last broadcast.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import com.melvevo.ya.habibal.qolbi.nissa.sabyan.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.";

	@Rule
	public TemporaryFolder root = new TemporaryFolder();
	private AudioStandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The bytes begin with the Ogg capture pattern "OggS"; the download test expects them back in
	 * the cache file byte for byte.
	 */
	private final byte[] song = { 'O', 'g', 'g', 'S', 1, 2, 3 };

	@Before
	public void startServer() throws Exception {
		Files.write( root.newFile( "song.ogg").toPath(), song);
		Files.write( root.newFile( "page.html").toPath(), "<html></html>".getBytes());
		// Port 0 is passed and every URL is built from getPort, so the tests use whatever port the
		// server reports.
		server = new AudioStandInServer( root.getRoot(), 0, null, 128, 1);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Builds, creates and starts the service with one command intent and start id 1, and returns
	 * the instance for the test to query.
	 */
	private AudioCacheService start( String action, String extra, String value) {
		return Robolectric.buildService( AudioCacheService.class, command( action, extra, value)).create().startCommand( 0, 1).get();
	}

	/**
	 * Actions and extras share PREFIX: DOWNLOAD becomes PREFIX + "AudioCache.action.DOWNLOAD", and
	 * FROM_URI becomes PREFIX + "extra.FROM_URI".
	 */
	private static Intent command( String action, String extra, String value) {
		return new Intent( PREFIX + "AudioCache.action." + action).putExtra( PREFIX + "extra." + extra, value);
	}

	/** The host's part: the started service gets the intent through a parcel, then the broadcasts are delivered. */
	private Intent runNextStartedService() throws Exception {
		// After the parcel round trip, the handled intent is a rebuilt copy rather than the object
		// the cache service started with.
		Intent started = shadowOf( app).getNextStartedService();
		Parcel parcel = Parcel.obtain();
		started.writeToParcel( parcel, 0);
		parcel.setDataPosition( 0);
		Intent delivered = Intent.CREATOR.createFromParcel( parcel);
		parcel.recycle();
		// The handler class comes from the started intent's component, so this runs whichever
		// IntentService the cache service launched.
		Class<? extends IntentService> type = Class.forName( started.getComponent().getClassName()).asSubclass( IntentService.class);
		Robolectric.buildIntentService( type, delivered).create().handleIntent();
		// Idling the main looper delivers the broadcasts and main-thread work posted while the
		// intent was handled.
		ShadowLooper.idleMainLooper();
		return delivered;
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf( app).getBroadcastIntents();
		// Only the newest broadcast is checked; the get throws when nothing was sent.
		return sent.get( sent.size() - 1).getAction();
	}

	@Test
	public void downloadsIntoTheCacheThenDeletes() throws Exception {
		String uri = "http://localhost:" + server.getPort() + "/song.ogg";
		AudioCacheService service = start( "DOWNLOAD", "FROM_URI", uri);
		runNextStartedService();
		File file = new File( service.getItemPath( uri));
		assertEquals( new File( service.getCacheDirPath()), file.getParentFile());
		assertArrayEquals( song, Files.readAllBytes( file.toPath()));
		assertEquals( CacheState.DOWNLOADED, service.getItemStatus( uri));
		assertEquals( PREFIX + "AudioCache.broadcast.DOWNLOADED", lastBroadcast());

		// AsyncTasks now run on the calling thread, so the delete started by onStartCommand
		// finishes at once, and idleMainLooper then runs its main-thread part.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run);
		service.onStartCommand( command( "DELETE", "FROM_URI", uri), 0, 2);
		ShadowLooper.idleMainLooper();
		assertFalse( file.exists());
		assertFalse( service.isCached( uri));
		assertEquals( PREFIX + "AudioCache.broadcast.DELETED", lastBroadcast());
	}

	@Test
	public void anHtmlReplyIsAnError() throws Exception {
		String uri = "http://localhost:" + server.getPort() + "/page.html";
		AudioCacheService service = start( "DOWNLOAD", "FROM_URI", uri);
		runNextStartedService();
		assertEquals( CacheState.ERROR, service.getItemStatus( uri));
		List<Intent> sent = shadowOf( app).getBroadcastIntents();
		Intent error = sent.get( sent.size() - 1);
		assertEquals( PREFIX + "AudioCache.broadcast.ERROR", error.getAction());
		// The error broadcast names the failed uri in the FILE extra.
		assertEquals( uri, error.getStringExtra( PREFIX + "extra.FILE"));
		assertFalse( new File( service.getItemPath( uri)).exists());
	}

	@Test
	public void aSavedCacheLoadsBack() throws Exception {
		AudioCacheService service = start( "SAVE_CACHE", "FILENAME", "a.dat");
		// Status and path are set after the SAVE_CACHE start but before its queued save runs, so
		// they are what gets written to a.dat.
		service.setItemStatus( "u", CacheState.READY);
		service.setItemPath( "u", "/x.ogg");
		runNextStartedService();
		// ERROR is set before loading, so reading READY afterwards shows the value came from the
		// file.
		service.setItemStatus( "u", CacheState.ERROR);
		service.onStartCommand( command( "LOAD_CACHE", "FILENAME", "a.dat"), 0, 2);
		runNextStartedService();
		assertEquals( CacheState.READY, service.getItemStatus( "u"));
		assertEquals( "/x.ogg", service.getItemPath( "u"));
	}

	@Test
	public void scheduleFileSavesTheCurrentMapBeforeLoading() throws Exception {
		AudioCacheService service = start( "LOAD_CACHE", "FILENAME", "a.dat");
		runNextStartedService();
		service.setItemStatus( "u", CacheState.READY);
		// scheduleFile queues two services: one saves the current map to a.dat, then one loads
		// b.dat, which holds no entry for u, so u reads NONE.
		service.scheduleFile( "b.dat");
		assertEquals( "a.dat", runNextStartedService().getStringExtra( PREFIX + "extra.FILENAME"));
		assertEquals( "b.dat", runNextStartedService().getStringExtra( PREFIX + "extra.FILENAME"));
		assertEquals( CacheState.NONE, service.getItemStatus( "u"));
		// Switching back saves b.dat and then loads a.dat, whose earlier save restores READY for
		// u.
		service.scheduleFile( "a.dat");
		runNextStartedService();
		runNextStartedService();
		assertEquals( CacheState.READY, service.getItemStatus( "u"));
	}
}
