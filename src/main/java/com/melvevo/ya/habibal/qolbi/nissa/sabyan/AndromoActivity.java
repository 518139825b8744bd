package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every playlist screen: sets the content view, the action bar title and the Up
 * navigation to the first reachable parent activity.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean isDetailActivity() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady( int bgColor, int fgColor) {
	}

	@Override
	public void onCreate( Bundle savedState) {
		super.onCreate( savedState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null && isParentReachable()) {
			bar.setDisplayHomeAsUpEnabled( true);
		}
	}

	@Override
	protected void onPostCreate( Bundle savedState) {
		super.onPostCreate( savedState);
		// There is no palette, so -1 tells the screen to take its colours from the theme.
		onToolbarSwatchReady( -1, -1);
	}

	protected void setToolbarTitle( int resId) {
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle( resId);
		}
		else {
			setTitle( resId);
		}
	}

	/**
	 * The screens' receivers take only this app's own broadcasts. From TIRAMISU on,
	 * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; older releases lack the flag.
	 */
	@Override
	public Intent registerReceiver( BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return super.registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		return super.registerReceiver( receiver, filter);
	}

	protected boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean addCommonItems) {
		// The app has no common items to add.
		return super.onCreateOptionsMenu( menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (! isDetailActivity()) {
				Class<?> parent = ParentChecker.findParent( this);
				if (parent != null) {
					startActivity( new Intent( this, parent).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected( item);
	}

	/**
	 * Tells whether an activity has a parent to go Up to.
	 */
	public static class ParentChecker {

		public boolean isReachable( Activity a, String style) {
			return findParent( a) != null;
		}

		static Class<?> findParent( Activity a) {
			for (String name : ((AndromoActivity) a).getParentClassNamesArray()) {
				try {
					Class<?> c = Class.forName( name);
					if (c != a.getClass() && Activity.class.isAssignableFrom( c)) {
						return c;
					}
				}
				catch (ClassNotFoundException e) {
					// Not in this build: try the next one.
				}
			}
			return null;
		}
	}
}
