/*
 * Checks that MainActivity lists every activity the package declares except itself, by label and
 * in package-manager order, and that tapping a row starts that activity. An extra activity is
 * first registered with the shadow package manager. It appears in the list only if the launcher
 * reads the package's declared activities.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void listsTheDeclaredScreensByTitleAndOpensTheOneTapped() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo extra = new ActivityInfo();
		extra.packageName = RuntimeEnvironment.getApplication().getPackageName();
		extra.name = extra.packageName + ".ExtraScreen";
		extra.nonLocalizedLabel = "Extra screen";
		shadowOf( pm).addOrUpdateActivity( extra);

		List<String> expected = new ArrayList<>();
		// The expected labels come from the package info with GET_ACTIVITIES, skipping the
		// launcher's own class name, in the order returned.
		for (ActivityInfo info : pm.getPackageInfo( extra.packageName, PackageManager.GET_ACTIVITIES).activities) {
			if (! info.name.equals( MainActivity.class.getName())) {
				expected.add( String.valueOf( info.loadLabel( pm)));
			}
		}
		MainActivity launcher = Robolectric.buildActivity( MainActivity.class).setup().get();
		ListView list = launcher.findViewById( android.R.id.list);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add( String.valueOf( list.getAdapter().getItem( i)));
		}
		assertEquals( expected, shown);

		int position = shown.indexOf( "Extra screen");
		// A real row view from the adapter is passed to the click. The main looper is then idled,
		// so a start posted to it is recorded before the check.
		list.performItemClick( list.getAdapter().getView( position, null, list), position, position);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf( launcher).getNextStartedActivity();
		assertNotNull( started);
		// The started component must be exactly the tapped activity, in this package.
		assertEquals( new ComponentName( launcher, extra.name), started.getComponent());
	}
}
