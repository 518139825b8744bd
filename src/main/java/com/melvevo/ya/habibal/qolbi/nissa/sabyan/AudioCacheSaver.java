/*
 * Each request runs on the IntentService worker thread. It takes the file name and the parcelled
 * cache map from the intent extras and writes the map's JSON as UTF-8 to that private file. It
 * then broadcasts the outcome, carrying the same file name.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map of AudioCacheService to a private file, as JSON, and answers with
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String AUDIO_CACHE = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUDIO_CACHE";
	private static final String FILENAME = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FILENAME";
	private static final String SAVED = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheSaver.broadcast.SAVED";
	private static final String ERROR = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super( "AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent( Intent intent) {
		String filename = intent.getStringExtra( FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra( AUDIO_CACHE);
		// The reply starts as SAVED; only an IOException or JSONException while opening,
		// converting or writing switches its action to ERROR.
		Intent reply = new Intent( SAVED);
		try {
			// MODE_PRIVATE replaces any earlier contents of the file rather than appending.
			OutputStream out = openFileOutput( filename, MODE_PRIVATE);
			try {
				out.write( cache.toJson().getBytes( "UTF-8"));
			} finally {
				// Closing in finally releases the file even when the write throws; a failing close
				// also lands in the catch below as ERROR.
				out.close();
			}
		} catch (IOException | JSONException e) {
			reply.setAction( ERROR);
		}
		reply.addCategory( Intent.CATEGORY_DEFAULT);
		// The file name is echoed so a receiver can tell which save this reply answers.
		reply.putExtra( FILENAME, filename);
		sendBroadcast( reply);
	}
}
