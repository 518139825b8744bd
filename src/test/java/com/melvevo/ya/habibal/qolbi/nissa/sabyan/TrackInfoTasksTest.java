/*
 * Tests three AsyncTasks and records each callback as a string in calls, in order.
 * MetadataFetchTask reads a server status page over real local HTTP. AssetTrackInfoTask and
 * RemoteTrackInfoTask read tags that Robolectric's ShadowMediaMetadataRetriever returns for a
 * registered data source. Every task goes through finish, so its callbacks have run before the
 * assertion.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> calls = new ArrayList<>();

	@Test
	public void readsTheStandInStatusInEachState() throws Exception {
		// The status reports the file name without its extension as the song title. The comma kept
		// in "Salam, Habibi" shows that the parser keeps the title's commas.
		File song = tmp.newFile( "Salam, Habibi.mp3");
		Files.write( song.toPath(), new byte[4000]);
		// Port 0 picks a free port; the bitrate is 128 kbps with room for 5 listeners.
		AudioStandInServer server = new AudioStandInServer( tmp.getRoot(), 0, song, 128, 5);
		String uri = "http://localhost:" + server.getPort() + "/stream";
		// No one is listening yet, so current, peak and unique listeners read 0, while online
		// reads 1 because a source is set.
		fetch( uri);
		// The connection stays open and stays in the server's listener list, so the next status
		// reads 1 current, 1 peak and 1 unique address.
		new URL( uri).openStream().read();   // a listener tunes in
		fetch( uri);
		server.stop();
		assertEquals( Arrays.asList( "0,1,0,5,0,128,Salam, Habibi", "1,1,1,5,1,128,Salam, Habibi"), calls);
	}

	@Test
	public void aBodyNotInStatusFormGivesMinusThreeAndAClosedPortMinusOne() throws Exception {
		// The server answers only at /7.html, with a body that is not a comma-separated status.
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext( "/7.html", exchange -> {
			byte[] body = "<html><body>Server busy</body></html>".getBytes();
			exchange.sendResponseHeaders( HttpURLConnection.HTTP_OK, body.length);
			exchange.getResponseBody().write( body);
			exchange.close();
		});
		server.start();
		String uri = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
		fetch( uri);
		// With the server stopped, the second fetch cannot connect and reports -1.
		server.stop( 0);
		fetch( uri);
		// Each failure calls onError and then onDownloaded with StreamMetadata.empty(), in that
		// order.
		assertEquals( Arrays.asList( uri + " -3", "empty", uri + " -1", "empty"), calls);
	}

	@Test
	public void readsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
		AssetFileDescriptor asset = new AssetFileDescriptor(
			ParcelFileDescriptor.open( tmp.newFile(), ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		// The tags are keyed to a descriptor source at offset 0 and length 0, matching the asset,
		// so the task's lookup finds them.
		tag( DataSource.toDataSource( asset.getFileDescriptor(), 0, 0), "Sabyan", "Ya Habibal Qolbi", "2018");
		String remote = "http://localhost/remote/qolbi.mp3";
		tag( DataSource.toDataSource( remote, new HashMap<>()), "Nissa", "Live", "2019");
		finish( new AssetTrackInfoTask( this::record).execute( asset));
		finish( new RemoteTrackInfoTask( this::record).execute( remote));
		assertEquals( Arrays.asList( "Sabyan/Ya Habibal Qolbi/2018", "Nissa/Live/2019"), calls);
	}

	@Test
	public void aSourceThatFailsGivesNull() throws Exception {
		String remote = "http://localhost/remote/missing.mp3";
		// setDataSource on this URL throws, and the task then passes null to its callback.
		ShadowMediaMetadataRetriever.addException( DataSource.toDataSource( remote, new HashMap<>()), new IllegalArgumentException());
		finish( new RemoteTrackInfoTask( this::record).execute( remote));
		assertEquals( Arrays.asList( "null"), calls);
	}

	private void fetch( String uri) throws Exception {
		finish( new MetadataFetchTask( new MetadataFetchTask.DownloadListener() {
			@Override
			public void onDownloaded( StreamMetadata m) {
				// The check is by identity, so "empty" appears only when the task passes the
				// shared StreamMetadata.empty() instance.
				calls.add( m == StreamMetadata.empty() ? "empty" : m.currentListeners + "," + m.online + "," + m.peakListeners + ","
					+ m.maxListeners + "," + m.uniqueListeners + "," + m.bitrate + "," + m.getSongTitle());
			}

			@Override
			public void onError( String uri, int code) {
				calls.add( uri + " " + code);
			}
		}).execute( uri));
	}

	private void record( TrackInfo info) {
		calls.add( info == null ? "null" : info.artist + "/" + info.album + "/" + info.year);
	}

	private static void tag( DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata( source, METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata( source, METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata( source, METADATA_KEY_YEAR, year);
	}

	/** Waits for the background work, then runs onPostExecute on the main looper. */
	private static void finish( AsyncTask<?, ?, ?> task) throws Exception {
		// get blocks until doInBackground ends and rethrows its failure wrapped in an
		// ExecutionException.
		task.get();
		// onPostExecute was posted to the main looper, so the callbacks run only once the looper
		// is drained.
		ShadowLooper.idleMainLooper();
	}
}
