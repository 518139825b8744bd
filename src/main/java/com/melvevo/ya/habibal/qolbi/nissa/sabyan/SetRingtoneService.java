package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} that makes a track the phone's ringtone, notification or alarm sound:
 * it copies the asset or remote file into the matching public folder, adds it to the MediaStore
 * and sets it as the default of that type. It broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.";

	public SetRingtoneService() {
		super( "SetRingtoneService");
	}

	@Override
	protected void onHandleIntent( Intent intent) {
		AudioItem item = intent.getParcelableExtra( PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra( PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra( PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		try {
			File file = copyToPublicFolder( item, folder, type);
			ContentValues values = new ContentValues();
			values.put( MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put( MediaStore.MediaColumns.TITLE, item.title);
			values.put( MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension( MimeTypeMap.getFileExtensionFromUrl( item.uri)));
			values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put( MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri( this, type, uri);
				result = "RINGTONE_SET";
			}
		}
		catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent( PREFIX + result);
		broadcast.addCategory( Intent.CATEGORY_DEFAULT);
		sendBroadcast( broadcast);
	}

	/**
	 * Copies the asset (folder/uri, or the uri alone for a null or empty folder) or downloads the
	 * remote file into the Ringtones, Notifications or Alarms folder, under the uri's last segment.
	 */
	private File copyToPublicFolder( AudioItem item, String folder, int type) throws IOException {
		String dirName = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			dirName = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			dirName = Environment.DIRECTORY_ALARMS;
		}
		File dir = Environment.getExternalStoragePublicDirectory( dirName);
		dir.mkdirs();
		File file = new File( dir, item.uri.substring( item.uri.lastIndexOf( '/') + 1));
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open( (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
		}
		else {
			HttpURLConnection connection = (HttpURLConnection) new URL( item.uri).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException( "HTTP " + connection.getResponseCode() + " for " + item.uri);
			}
			in = connection.getInputStream();
		}
		try (InputStream input = in; OutputStream out = new FileOutputStream( file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read( buffer)) > 0) {
				out.write( buffer, 0, n);
			}
		}
		return file;
	}
}
