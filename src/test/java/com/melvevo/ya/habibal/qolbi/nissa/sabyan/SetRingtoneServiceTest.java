/*
 * Tests that SetRingtoneService copies an asset into the media folder matching the ringtone type,
 * inserts one MediaStore row with the right flags and MIME type, makes that row the type's default
 * and broadcasts RINGTONE_SET, or broadcasts ERROR and inserts nothing when the asset is missing.
 * Each call goes through setAs, and the rows it inserts land in the in-memory provider set up
 * before every test.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Both the intent extras and the broadcast actions are this prefix plus a suffix.
	 */
	private static final String PREFIX = "com.melvevo.ya.habibal.qolbi.nissa.sabyan.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Inserted rows in insert order, so a row's id is its index in the list.
	 */
	private final List<ContentValues> rows = new ArrayList<>();

	/** The host's MediaStore: keeps the inserted rows, row id = index. */
	@Before
	public void registerMediaProvider() {
		// Under the "media" authority this provider receives the service's MediaStore inserts.
		// Only insert keeps anything: query gives null, and delete and update change nothing.
		ShadowContentResolver.registerProviderInternal( "media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query( Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType( Uri u) { return null; }
			// The id is the index just used, so the first insert returns id 0 and the third
			// returns id 2.
			public Uri insert( Uri u, ContentValues v) { rows.add( v); return ContentUris.withAppendedId( u, rows.size() - 1); }
			public int delete( Uri u, String s, String[] a) { return 0; }
			public int update( Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	/**
	 * Runs the service on the test thread and returns the action of the last broadcast. If nothing
	 * was broadcast, get(-1) throws and the test fails.
	 */
	private String setAs( String asset, int type) {
		Intent intent = new Intent( app, SetRingtoneService.class)
			.putExtra( PREFIX + "AUDIO_ITEM", new AudioItem( asset, "Salam", null, AudioItem.TrackType.ASSET))
			.putExtra( PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService( SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf( app).getBroadcastIntents();
		return sent.get( sent.size() - 1).getAction();
	}

	@Test
	public void eachTypeMakesTheInsertedRowItsDefault() {
		// The three arrays run in step: types[i] must land in dirs[i] with only flags[i] set.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM };
		// Rows pile up across the loop, so the call for types[i] is the i-th insert and gets row
		// id i.
		for (int i = 0; i < 3; i++) {
			assertEquals( PREFIX + "RINGTONE_SET", setAs( "salam.ogg", types[i]));
			assertEquals( ContentUris.withAppendedId( Media.EXTERNAL_CONTENT_URI, i), RingtoneManager.getActualDefaultRingtoneUri( app, types[i]));
			assertEquals( "audio/ogg", rows.get( i).getAsString( Media.MIME_TYPE));
			File file = new File( rows.get( i).getAsString( Media.DATA));
			assertTrue( file.isFile() && file.getParentFile().getName().equals( dirs[i]));
			for (int j = 0; j < 3; j++) {
				// getAsBoolean returns a Boolean. A flag the service leaves out gives null, which
				// equals neither true nor false, so all three flags must be written.
				assertEquals( i == j, rows.get( i).getAsBoolean( flags[j]));
			}
		}
	}

	@Test
	public void missingAssetBroadcastsError() {
		assertEquals( PREFIX + "ERROR", setAs( "missing.ogg", RingtoneManager.TYPE_RINGTONE));
		assertTrue( rows.isEmpty());
	}
}
