/*
 * Builds a playlist from the Audio258984 resource arrays, shows it in a RecyclerView through
 * AudioListAdapter and lays the list out at 480x800. The test then checks the text bound to a row,
 * that the current row is activated while another is not, and that a tap and a long press each
 * report the row's position.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

	@Test
	public void bindsTheRowsAndForwardsTapsAndContextMenus() {
		Activity activity = Robolectric.buildActivity( Activity.class).setup().get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( activity);
		Playlist playlist = expander.fromResources( activity, R.array.Audio258984_track_files, R.array.Audio258984_track_titles,
			R.array.Audio258984_track_descriptions, R.array.Audio258984_track_types).build();
		// Index 1 is the current item and the state is Playing, so row 1 is expected to be
		// activated.
		playlist.setCurrentIndex( 1);
		playlist.playerState = AudioService.PlaybackState.Playing;
		List<Integer> taps = new ArrayList<>();
		List<Integer> menus = new ArrayList<>();
		// Taps and context-menu requests are recorded by position, so the test can tell which row
		// each came from.
		AudioListAdapter adapter = new AudioListAdapter( activity, taps::add, (menu, position) -> menus.add( position),
			playlist, R.layout.audio_list_row_audio258984);
		RecyclerView list = new RecyclerView( activity);
		list.setLayoutManager( new LinearLayoutManager( activity));
		list.setAdapter( adapter);
		activity.setContentView( list);
		// Measuring and laying out by hand creates the row views; the first assertion expects
		// every item to fit in the 800-pixel height.
		list.measure( 480, 800);
		list.layout( 0, 0, 480, 800);

		assertEquals( playlist.size(), list.getChildCount());
		View row = list.getChildAt( 2);
		assertEquals( playlist.getItem( 2).title, ((TextView) row.findViewById( R.id.row_title)).getText().toString());
		assertEquals( playlist.getItem( 2).description, ((TextView) row.findViewById( R.id.row_description)).getText().toString());
		assertTrue( list.getChildAt( 1).isActivated());
		assertFalse( row.isActivated());
		assertSame( playlist.getItem( 2), adapter.getItem( 2));

		row.performClick();
		// Each gesture should be reported exactly once, with position 2.
		row.performLongClick();
		assertEquals( List.of( 2), taps);
		assertEquals( List.of( 2), menus);
	}
}
