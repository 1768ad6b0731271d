/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio inside bounds taken from the
 * measure specs, optionally tightened to a fraction of a chosen ancestor's size. The constructor
 * reads a flag bitmask, an ancestor id and two ratios from XML attributes once; onMeasure uses
 * them on every pass. The bounds are computed for the content area without padding, and padding is
 * added back before the exact sizes are handed to ImageView's own measuring. Without a drawable,
 * without flags, or without a usable intrinsic size, measuring falls back to ImageView unchanged.
 */
package com.teldeto.alikibanewsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean widthDrivesHeight;
	private final boolean heightDrivesWidth;
	/**
	 * Holds -1 when no ratioParent attribute is given, which turns the ancestor cap off.
	 */
	private final int ratioParentId;
	/**
	 * Both ratios default to 1; the ancestor cap runs only when at least one of them differs from
	 * 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The attribute array must be recycled once read, which the constructor does right after
		// the last value.
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
			// Both flags come from the aspectFlags attribute. A value of 3 sets both, which selects the
			// fit-inside branch in onMeasure.
			widthDrivesHeight = (t.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;		// 0b001
			heightDrivesWidth = (t.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;		// 0b010
			ratioParentId = t.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
			widthRatio = t.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
			heightRatio = t.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		t.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Padding is taken off so all bound arithmetic is for the drawable's area, and each branch
        // below adds it back into the exact spec.
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
		double boundWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double boundHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        
        // Limit the bounds to a fraction of the configured ancestor's size
        if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
        	double dim1, dim2;
        	// getParent can return a ViewParent that is not a View, such as the root of the
        	// hierarchy; the walk stops there without capping anything.
        	View parent = getParent() instanceof View ? (View)getParent() : null;
        	while (parent != null) {
        		if (parent.getId() == ratioParentId) {
        			ViewGroup.LayoutParams lp = parent.getLayoutParams();
        			if (lp != null) {
        				// A fixed layout size wins over the measured size. For example, a
        				// MATCH_PARENT ancestor measured at 1000 wide with widthRatio 0.5 and
        				// paddingH 20 gives dim1 = 480, so a bound of 600 drops to 480.
        				dim1 = (lp.width > 0 ? lp.width : parent.getMeasuredWidth() ) * widthRatio - paddingH;
        				dim2 = (lp.height > 0 ? lp.height : parent.getMeasuredHeight() ) * heightRatio - paddingV;
        				// The cap only ever shrinks a bound, and non-positive results, such as an
        				// ancestor not yet measured, are ignored.
        				if (dim1 > 0 && boundWidth > dim1)
        					boundWidth = dim1;
        				if (dim2 > 0 && boundHeight > dim2)
        					boundHeight = dim2;
        			}
        			// The search ends at the first ancestor with the matching id, even when it has
        			// no layout params.
        			break;
        		} else
        			parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
        	}
        }
        
		final Drawable d = getDrawable();
        if (d != null) {
            if (widthDrivesHeight && heightDrivesWidth) {
                // Bounded box size determines image size
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // Drawable reports -1 for a missing intrinsic size, so both values must be
                // positive before they are used to divide.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double ratioToFill = Math.abs(boundWidth / intrinsicWidth);
                    // The smaller scale makes the image fit inside both bounds. For example,
                    // bounds 300x300 with intrinsic 200x100 give scales 1.5 and 3, so 1.5 wins and
                    // the result is 300x150.
                    ratioToFill = Math.min(ratioToFill, Math.abs(boundHeight / intrinsicHeight));
                    
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and EXACTLY
                    // makes ImageView take these sizes without changing them.
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * ratioToFill + 0.5) + paddingH, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * ratioToFill + 0.5) + paddingV, MeasureSpec.EXACTLY));
                } else
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (widthDrivesHeight) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0) {
                    // The width is the bound the height is taken from. For example, boundWidth 300
                    // with intrinsic 200x100 gives height 150.
                    double scaledHeight = boundWidth * intrinsicHeight / intrinsicWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(boundWidth + 0.5) + paddingH, MeasureSpec.EXACTLY),
                		MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + paddingV, MeasureSpec.EXACTLY));
                } else
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (heightDrivesWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // The height bound fixes the width. For example, boundHeight 120 with
                    // intrinsic 200x100 gives width 240.
                    double scaledWidth = boundHeight * intrinsicWidth / intrinsicHeight;
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + paddingH, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec((int)(boundHeight + 0.5) + paddingV, MeasureSpec.EXACTLY));
                } else
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
