/*
 * Checks how AspectRatioImageView sizes itself. Each test builds one from attributes under
 * Robolectric, gives it a 200x100 bitmap and measures it against AT_MOST 400x900. It then compares
 * the measured size with the size that the image's 2:1 ratio gives from the limiting side.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity( Activity.class).setup().get();

	/** A 200x100 image in a view with the given attributes, measured at most 400x900. */
	private AspectRatioImageView measure( String flags, String widthRatio, FrameLayout ratioParent) {
		// ratioParent and widthRatio are set only when a parent is given, so the first two tests
		// measure a view that has no ratio parent.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute( R.attr.flags, flags);
		if (ratioParent != null) {
			attrs.addAttribute( R.attr.ratioParent, "@android:id/content").addAttribute( R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView( activity, attrs.build());
		view.setImageDrawable( new BitmapDrawable( activity.getResources(), Bitmap.createBitmap( 200, 100, Bitmap.Config.ARGB_8888)));
		// The view is added to the parent before measuring, so the parent carrying the content id
		// is its ancestor when measure runs.
		if (ratioParent != null) {
			ratioParent.addView( view);
		}
		view.measure( View.MeasureSpec.makeMeasureSpec( 400, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec( 900, View.MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void heightFollowsWidth() {
		// The width takes the 400 limit, and the 2:1 image gives a height of 400 / 2 = 200.
		assertEquals( 200, measure( "width", null, null).getMeasuredHeight());
	}

	@Test
	public void widthFollowsHeight() {
		// The height takes the 900 limit, and 900 * 2 = 1800 for the width, which the test expects
		// even though it is past the 400 width limit.
		assertEquals( 1800, measure( "height", null, null).getMeasuredWidth());
	}

	@Test
	public void staysWithinItsShareOfTheRatioParent() {
		FrameLayout parent = new FrameLayout( activity);
		parent.setId( android.R.id.content);
		// Half of the 300-wide parent is 150, and the 2:1 image then gives a height of 75.
		parent.setLayoutParams( new ViewGroup.LayoutParams( 300, 300));
		AspectRatioImageView view = measure( "width|height", "0.5", parent);
		assertEquals( 150, view.getMeasuredWidth());
		assertEquals( 75, view.getMeasuredHeight());
	}
}
