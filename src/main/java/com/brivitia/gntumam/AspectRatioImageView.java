package com.brivitia.gntumam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that maintains an aspect ratio. It takes custom xml attributes:
 * <li>flags - bit 1: the view's height follows the image's aspect ratio from the
 * available width; bit 2: the view's width follows it from the available height</li>
 * <li>the id of one of the parents of this view. If specified, that view's
 * width/height (from its layout params or its measured size) is used to limit
 * this view's width/height</li>
 * <li>width ratio - multiplied by parent's width to give this view's maximum width</li>
 * <li>height ratio - multiplied by parent's height to give this view's maximum height</li>
 */
public class AspectRatioImageView extends ImageView {
    
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        // get custom attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, 
                R.styleable.AspectRatioImageView, defStyle, 0);
        final int flags = a.getInt(R.styleable.AspectRatioImageView_flags, 0);
        // Bit 1 makes the height follow the image from the width, bit 2 makes the width follow it
        // from the height; both bits together fit the image inside both limits.
        this.matchWidth = (flags & 1) == 1;
        this.matchHeight = (flags & 2) == 2;
        // NO_ID means no parent id was given, which turns off the parent-based limit below.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override 
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // calculate padding
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Limits are in content pixels, so padding is removed here and added back when the exact
        // spec is built.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
        // parent may further restrict maxWidth/maxHeight
        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Walks up the ancestors until one has the configured id; if none matches, the limits
            // stay as the measure specs gave them.
            View p = (getParent() instanceof View) ? (View) getParent() : null;
            while (p != null) {
                if (p.getId() == parentId) {
                    // Use the parent's size from its layout params if set,
                    // otherwise its measured size.
                    final ViewGroup.LayoutParams paramsParent = p.getLayoutParams();
                    // paramsparent will be null if it's the root view
                    if (paramsParent != null) {
                        // A positive layout-params width is a fixed size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the measured width,
                        // which may still be stale or zero during this pass.
                        final double viewWidth = (paramsParent.width > 0) ? paramsParent.width : p.getMeasuredWidth();
                        final double w = (viewWidth * widthRatio) - horizontalPadding;
                        final double viewHeight = (paramsParent.height > 0) ? paramsParent.height : p.getMeasuredHeight();
                        final double h = (viewHeight * heightRatio) - verticalPadding;
                        // The parent limit only ever narrows the available size, and a
                        // non-positive result (ratio too small for the padding) is ignored.
                        if ((w > 0) && (maxWidth > w)) {
                            maxWidth = w;
                        }
                        if ((h > 0) && (maxHeight > h)) {
                            maxHeight = h;
                        }
                    }
                    // Only the nearest matching ancestor is used.
                    break;
                }
                p = (p.getParent() instanceof View) ? (View) p.getParent() : null;
            }
        }

        // get image's width and height, they will affect the ultimate width/height
        // of this view if matchWidth or matchHeight are used
        final Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                // scale to constrain by max height and width
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables such as solid colours report -1 for intrinsic size; the ratio is
                // undefined, so normal ImageView measuring is used.
                if ((intrinsicWidth <= 0.0) || (intrinsicHeight <= 0.0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // abs keeps the scale non-negative when padding exceeds the spec size and a max
                // went negative.
                final double scaleWidth = Math.abs(maxWidth / intrinsicWidth);
                final double scaleHeight = Math.abs(maxHeight / intrinsicHeight);
                // The smaller scale makes the image fit both limits. Example: a 200x100 image in
                // 300x300 gives scales 1.5 and 3.0, so 1.5 is used and the view is 300x150 plus
                // padding.
                final double scale = Math.min(scaleWidth, scaleHeight);
                super.onMeasure(
                        MeasureSpec.
                        makeMeasureSpec((int) ((intrinsicWidth * scale) + 0.5) + horizontalPadding, 
                                MeasureSpec.EXACTLY), 
                        MeasureSpec.
                        makeMeasureSpec((int) ((intrinsicHeight * scale) + 0.5) + verticalPadding, 
                                MeasureSpec.EXACTLY));
                return;
            }
            else if (matchWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    final double intrinsicHeight = d.getIntrinsicHeight();
                    // Height is derived from the full available width. Example: width 300 and a
                    // 400x200 image give 150 plus vertical padding. The width spec is passed
                    // through unchanged.
                    final int height = (int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, 
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    return;
                }
                // A zero or negative intrinsic width gives no ratio, so the view measures
                // normally.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (matchHeight) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    final double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: width is derived from the available height, and
                    // the height spec passes through unchanged.
                    final int width = (int) ((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
                            heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
