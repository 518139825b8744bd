package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the music controls' colours.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id a theme attribute points to, or 0 when the theme doesn't set it. */
	public static int resolveResourceId( Context c, int attr) {
		TypedValue value = new TypedValue();
		return c.getTheme().resolveAttribute( attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext( Context c, int themeRes) {
		return new ContextThemeWrapper( c, themeRes);
	}

	public static int getForegroundColor( Context themed) {
		return resolveColor( themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or a dimmed primary when the theme has none. */
	public static int getSecondaryColor( Context themed, int primary) {
		TypedArray a = themed.obtainStyledAttributes( new int[] { android.R.attr.textColorSecondary });
		try {
			return a.hasValue( 0) ? a.getColor( 0, primary) : (primary & 0x00FFFFFF) | 0x8A000000;
		}
		finally {
			a.recycle();
		}
	}

	public static int resolveColor( Context c, int attr) {
		TypedArray a = c.obtainStyledAttributes( new int[] { attr });
		try {
			return a.getColor( 0, 0);
		}
		finally {
			a.recycle();
		}
	}
}
