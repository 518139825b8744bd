package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, the Android host here: opens the launcher, prints the
 * titles it lists and writes its screen to target/launcher.png. Run by the README's start
 * command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity launcher = Robolectric.buildActivity( MainActivity.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		ListView list = launcher.findViewById( android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println( "launcher row " + i + ": " + list.getAdapter().getItem( i));
		}
		View screen = launcher.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw( new Canvas( bitmap));
		File png = new File( "target/launcher.png");
		try (OutputStream out = new FileOutputStream( png)) {
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println( "launcher screen written to " + png.getAbsolutePath());
	}
}
