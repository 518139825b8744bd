package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can grow/shrink in at least one dimension as necessary to
 * maintain the aspect ratio of the image it's displaying.
 * 
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Set from the flags attribute: bit 1 derives height from width, bit 2 derives width from
	 * height, and both together fit the image inside both bounds.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	
	/**
	 * Delegates with defStyle 0, so only the layout attributes and the theme supply values.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView,
				defStyle, 0);
		
		// Flags determining if width and/or height should be used in aspect
		// ratio calculation (1 = width, 2 = height)
		this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1;
		this.useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2;
		
		// ID of an object in the View's hierarchy used to compute maximum
		// width and height that we can fill to when scaling the image
		final int ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		this.ratioParentId = ratioParentId;
		
		// Maximum width ratio we can fill of the ratio parent's width (e.g. if
		// set to 0.5, we can only grow to 50% of the ratio parent's width).
		// NOTE: This only applies if ratioParentId != View.NO_ID. If not, this
		// is ignored.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		
		// Maximum height ratio we can fill of the ratio parent's height (e.g. if
		// set to 0.5, we can only grow to 50% of the ratio parent's height).
		// NOTE: This only applies if ratioParentId != View.NO_ID. If not, this
		// is ignored.
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// All attributes are read before this point; the TypedArray must not be used after
		// recycling.
		a.recycle();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View.MeasureSpec.getMode(widthMeasureSpec);
		View.MeasureSpec.getMode(heightMeasureSpec);
		View.MeasureSpec.getSize(widthMeasureSpec);
		View.MeasureSpec.getSize(heightMeasureSpec);
		
		final int wOffset = getPaddingLeft() + getPaddingRight();
		final int hOffset = getPaddingTop() + getPaddingBottom();
		
		// Bounds are the content area, the spec size minus padding. For example, a 400 px width
		// spec with 16 px padding on each side gives 368.
		double widthBounds = (double)View.MeasureSpec.getSize(widthMeasureSpec) - wOffset;
		double heightBounds = (double)View.MeasureSpec.getSize(heightMeasureSpec) - hOffset;
		
		// If ratio parent was found, then use it as the base for the bounds
		if (ratioParentId != View.NO_ID && ( widthRatio != 1 || heightRatio != 1 )) {
			ViewParent p = getParent();
			View v = p instanceof View ? (View)p : null;
			// Climbs ancestors until the id matches or a parent is not a View.
			while (v != null) {
				if (v.getId() == ratioParentId) {
					// Get ratio parent's width and height
					final ViewGroup.LayoutParams vlp = v.getLayoutParams();
					if (vlp != null) {
						// A fixed layout size is preferred. For MATCH_PARENT or WRAP_CONTENT
						// (negative values), the last measured size is used instead. For example,
						// width 1000, widthRatio 0.5 and 32 px padding give 468.
						final double parentWidth = vlp.width > 0
								? (double)vlp.width * widthRatio - wOffset
								: (double)v.getMeasuredWidth() * widthRatio - wOffset;
						final double parentHeight = vlp.height > 0
								? (double)vlp.height * heightRatio - hOffset
								: (double)v.getMeasuredHeight() * heightRatio - hOffset;
						
						// Limit the bounds to the ratio parent's size
						if (parentHeight > 0 && heightBounds > parentHeight) {
							heightBounds = parentHeight;
						}
						if (parentWidth > 0 && widthBounds > parentWidth) {
							widthBounds = parentWidth;
						}
					}
					// Found the ratio parent, so stop
					break;
				}
				// The root's parent is not a View, so stop there
				p = v.getParent();
				v = p instanceof View ? (View)p : null;
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				final double origW = (double)d.getIntrinsicWidth();
				final double origH = (double)d.getIntrinsicHeight();
				// A drawable without an intrinsic size reports -1, so the spec passes through
				// unchanged.
				if (origW > 0 && origH > 0) {
					double widthScale = Math.abs(widthBounds / origW);
					double heightScale = Math.abs(heightBounds / origH);
					// Taking the smaller scale makes the image fit both bounds. For example,
					// bounds of 368x600 and a 200x100 image give scales 1.84 and 6. Using 1.84
					// yields 368x184 plus padding.
					final double scale = Math.min(widthScale, heightScale);
					// Adding 0.5 rounds to the nearest pixel, and padding is added back. EXACTLY
					// makes the superclass keep these sizes.
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec((int)(origW * scale + 0.5) + wOffset, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec((int)(origH * scale + 0.5) + hOffset, View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				final double origW = (double)d.getIntrinsicWidth();
				if (origW > 0) {
					final double origH = (double)d.getIntrinsicHeight();
					// The width spec is passed unchanged; only the height is derived. For example,
					// widthBounds 368 and a 200x100 image give a height of 184 plus hOffset.
					super.onMeasure(
							widthMeasureSpec,
							View.MeasureSpec.makeMeasureSpec((int)( widthBounds * origH / origW + 0.5 ) + hOffset, View.MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				final double origH = (double)d.getIntrinsicHeight();
				if (origH > 0) {
					final double origW = (double)d.getIntrinsicWidth();
					// This mirrors the width case: the height spec is kept and the width follows
					// the image ratio.
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec((int)( origW * heightBounds / origH + 0.5 ) + wOffset, View.MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
