/*
 * Builds its list at startup from the activities this package declares, leaving itself out.
 * screens and titles are filled in the same order, so a tapped row's position indexes straight
 * into screens. The list view is built in code with the id android.R.id.list, and a tap starts the
 * chosen activity by class name.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the playlist screens that the manifest declares, by title, and opens
 * the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private final List<ActivityInfo> screens = new ArrayList<>();

	@Override
	protected void onCreate( Bundle savedState) {
		super.onCreate( savedState);
		List<String> titles = new ArrayList<>();
		try {
			PackageManager pm = getPackageManager();
			for (ActivityInfo info : pm.getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				// Only this activity is skipped; every other declared activity becomes a row.
				if (! info.name.equals( getClass().getName())) {
					screens.add( info);
					titles.add( String.valueOf( info.loadLabel( pm)));
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			// Our own package is always there.
		}
		ListView list = new ListView( this);
		list.setId( android.R.id.list);
		list.setAdapter( new ArrayAdapter<>( this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener( this);
		setContentView( list);
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
		// An explicit intent within this package, so the target activity needs no intent filter.
		startActivity( new Intent().setClassName( this, screens.get( position).name));
	}
}
