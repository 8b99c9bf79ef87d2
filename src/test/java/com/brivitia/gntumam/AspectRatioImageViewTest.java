/*
 * Checks how AspectRatioImageView sizes itself from its drawable's shape under exact measure
 * specs. The flags attribute picks which side follows the other, and an optional width ratio is
 * taken of a named ancestor. Each test builds a view through measure, or inside a real activity,
 * measures it once, and compares the result with sizes worked from the image ratio.
 */
package com.brivitia.gntumam;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Measures a view with the given flags and drawable inside a 400x400 ancestor. */
    private static AspectRatioImageView measure(final String flags, final String widthRatio,
            final int imageWidth, final int imageHeight, final int width, final int height) {
        final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // parentId and widthRatio are added together only when a ratio is given, so a null ratio
        // leaves the view with no ancestor limit.
        final Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.flags, flags);
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, widthRatio);
        }
        final AspectRatioImageView view = new AspectRatioImageView(
                RuntimeEnvironment.getApplication(), attributes.build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(imageWidth);
        drawable.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(drawable);
        // Attaching before measuring puts the 400-wide parent with the content id above the view,
        // which the widthRatio test relies on.
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void heightFollowsTheWidth() {
        final AspectRatioImageView view = measure("1", null, 400, 200, 300, 900);
        assertEquals(300, view.getMeasuredWidth());
        // Width 300 is kept, and the 2:1 image gives 300 * 200 / 400 = 150; the 900 height limit
        // plays no part.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsTheHeight() {
        final AspectRatioImageView view = measure("2", null, 400, 200, 900, 100);
        // Height 100 is kept, so the width is 100 * 400 / 200 = 200 even though 900 was offered.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheImageInsideBothLimits() {
        final AspectRatioImageView view = measure("3", null, 200, 100, 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        // Fitting to the width gives 300x150, inside both 300 limits, while fitting to the height
        // would need 600 wide.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorNarrowsTheWidth() {
        final AspectRatioImageView view = measure("3", "0.5", 200, 100, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        // Half of the 400-wide ancestor caps the width at 200, below the 300 offered, and the 2:1
        // image then makes the height 100.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void noAncestorWithTheIdLeavesTheLimits() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric
            .buildAttributeSet().addAttribute(R.attr.parentId, "@android:id/list")
            .addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // The activity holds no view with the list id, so the ratio is not applied and the exact
        // 300 width stands.
        assertEquals(300, view.getMeasuredWidth());
    }
}
