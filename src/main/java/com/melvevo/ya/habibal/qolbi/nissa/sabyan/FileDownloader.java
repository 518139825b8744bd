/*
 * Runs download requests one after another on the single IntentService worker thread. A request
 * has no action and carries the source uri, target path, Accept header, overwrite and autoplay
 * flags, and a list of refused mime types. The service refuses an existing target unless overwrite
 * is set, checks the HTTP status and content type, then streams the body to the file in 8 KB
 * blocks. A CANCEL intent is caught on the main thread and sets the shared cancelled flag, which
 * the copy loop checks between blocks; downloadingUri ties the cancel to the transfer in progress.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a remote file over HTTP to a local path, one at a time, for AudioCacheService. It
 * answers with DOWNLOADING when the transfer starts, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
	private static final String FROM_URI = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FROM_URI";
	private static final String TO_PATH = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.TO_PATH";
	private static final String ACCEPT_HEADER = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ACCEPT_HEADER";
	private static final String AUTOPLAY = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUTOPLAY";
	private static final String OVERWRITE = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.OVERWRITE";
	private static final String UNACCEPTABLE_MIME_TYPES = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String ERROR_MESSAGE = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.ERROR_MESSAGE";
	private static final String CANCEL = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.action.CANCEL";
	private static final String DOWNLOADING = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADED = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.broadcast.DOWNLOADED";
	private static final String CANCELLED = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.broadcast.CANCELLED";
	private static final String ERROR = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.FileDownloader.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand sets cancelled on the main thread while onHandleIntent reads
	 * it on the worker thread.
	 */
	private volatile String downloadingUri;
	/**
	 * Reset to false when each transfer starts, so a cancel only stops the transfer whose uri it
	 * matched.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super( "FileDownloader");
	}

	/**
	 * CANCEL takes effect here, at once on the main thread, for the uri being downloaded; in
	 * onHandleIntent it does nothing.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {
		// A CANCEL naming another uri, or arriving while nothing downloads and downloadingUri is
		// null, leaves the flag untouched.
		if (intent != null && CANCEL.equals( intent.getAction())
				&& intent.getStringExtra( FROM_URI).equals( downloadingUri)) {
			cancelled = true;
		}
		// Every intent is still queued; a CANCEL then reaches onHandleIntent, which drops it
		// because it has an action.
		return super.onStartCommand( intent, flags, startId);
	}

	@Override
	protected void onHandleIntent( Intent intent) {
		if (intent == null || intent.getAction() != null) {
			return;
		}
		String fromUri = intent.getStringExtra( FROM_URI);
		String toPath = intent.getStringExtra( TO_PATH);
		File file = new File( toPath);
		// Without OVERWRITE, an existing file is kept and reported as an error before any network
		// access.
		if (! intent.getBooleanExtra( OVERWRITE, false) && file.exists()) {
			sendBroadcast( reply( ERROR, fromUri).putExtra( ERROR_MESSAGE, toPath + " exists"));
			return;
		}
		// Set before connecting, so a CANCEL that arrives during the connect or the status check
		// is still honoured by the copy loop.
		downloadingUri = fromUri;
		cancelled = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL( fromUri).openConnection();
			connection.setRequestProperty( "Accept", intent.getStringExtra( ACCEPT_HEADER));
			// The mime type without its parameters, such as "; charset=utf-8".
			String type = String.valueOf( connection.getContentType()).split( ";")[0].trim().toLowerCase();
			// A null list refuses nothing; the compared type is lower-cased and stripped of
			// parameters, so "Audio/MPEG; x=1" becomes "audio/mpeg" and list entries must be
			// lower-case to match.
			ArrayList<String> unacceptable = intent.getStringArrayListExtra( UNACCEPTABLE_MIME_TYPES);
			// Any status other than 200 is reported with its code and message, and no file is
			// created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				sendBroadcast( reply( ERROR, fromUri).putExtra( ERROR_MESSAGE,
						fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage()));
			} else if (unacceptable != null && unacceptable.contains( type)) {
				sendBroadcast( reply( ERROR, fromUri).putExtra( ERROR_MESSAGE, fromUri + ": unacceptable type " + type));
			} else {
				// DOWNLOADING is sent only after the status and type checks pass, just before the
				// target file is opened.
				sendBroadcast( reply( DOWNLOADING, fromUri).putExtra( TO_PATH, toPath));
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream( file);
				boolean copied = false;
				try {
					byte[] buffer = new byte[8192];
					// Stops at end of stream, when read returns -1, or at the first check after a
					// cancel, so at most one more 8 KB block is written after the flag is set.
					for (int n = in.read( buffer); n >= 0 && ! cancelled; n = in.read( buffer)) {
						out.write( buffer, 0, n);
					}
					// If a read or write throws, this line is skipped, copied stays false, and the
					// exception reaches the outer catch as ERROR.
					copied = ! cancelled;
				} finally {
					out.close();
					in.close();
					// A cancelled or broken download leaves no partial file behind.
					if (! copied) {
						file.delete();
					}
				}
				if (copied) {
					// AUTOPLAY is echoed unchanged from the request, false when it was absent.
					sendBroadcast( reply( DOWNLOADED, fromUri).putExtra( TO_PATH, toPath)
							.putExtra( AUTOPLAY, intent.getBooleanExtra( AUTOPLAY, false)));
				} else {
					sendBroadcast( reply( CANCELLED, fromUri));
				}
			}
		} catch (IOException e) {
			sendBroadcast( reply( ERROR, fromUri).putExtra( ERROR_MESSAGE, fromUri + ": " + e));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared in finally, so a later CANCEL for this uri no longer matches anything.
			downloadingUri = null;
		}
	}

	/**
	 * Every reply carries the default category and the source uri, so a receiver can match the
	 * reply to its request.
	 */
	private static Intent reply( String action, String fromUri) {
		Intent intent = new Intent( action);
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( FROM_URI, fromUri);
		return intent;
	}
}
