package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache map written by AudioCacheSaver and answers with LOADED, which carries the
 * map, or ERROR. A file never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private static final String AUDIO_CACHE = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.AUDIO_CACHE";
	private static final String FILENAME = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.extra.FILENAME";
	private static final String LOADED = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheLoader.broadcast.LOADED";
	private static final String ERROR = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super( "AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent( Intent intent) {
		String filename = intent.getStringExtra( FILENAME);
		File file = getFileStreamPath( filename);
		Intent reply = new Intent( LOADED);
		try {
			AudioCacheMap cache = new AudioCacheMap();
			if (file.exists()) {
				byte[] bytes = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream( openFileInput( filename));
				try {
					in.readFully( bytes);
				} finally {
					in.close();
				}
				cache = AudioCacheMap.fromJson( new String( bytes, "UTF-8"));
			}
			// AudioCacheService takes the map from every LOADED reply, so it is always present.
			reply.putExtra( AUDIO_CACHE, cache);
		} catch (IOException | JSONException e) {
			reply.setAction( ERROR);
		}
		reply.addCategory( Intent.CATEGORY_DEFAULT);
		reply.putExtra( FILENAME, filename);
		sendBroadcast( reply);
	}
}
