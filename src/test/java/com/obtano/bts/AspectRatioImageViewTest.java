/*
 * Checks the heights AspectRatioImageView measures in the example layout. Two tests inflate the
 * layout into a 480x480 FrameLayout and compare the banner and thumbnail sizes against the cap set
 * by the frame around them. The third removes the frame's id, so no ancestor matches, and shows
 * the thumbnail sized by its ratio alone.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Measured with an exact 480x480 spec, so each run of a test sees the same space.
     */
    private ViewGroup inflateAndMeasure() {
        // Inflated into a parent, so the frame keeps the layout size that the cap reads.
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        LayoutInflater.from(root.getContext()).inflate(R.layout.aspect_ratio_example, root, true);
        int spec = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        root.measure(spec, spec);
        return root;
    }

    @Test
    public void heightFollowsWidthFromTheDrawableRatio() {
        View banner = inflateAndMeasure().findViewById(R.id.example_banner);
        // 160x90 placeholder in a 320 wide frame
        assertEquals(320, banner.getMeasuredWidth());
        // The height follows the ratio: 320 × 90 / 160 = 180.
        assertEquals(180, banner.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitInsideTheAncestorCap() {
        View thumbnail = inflateAndMeasure().findViewById(R.id.example_thumbnail);
        // Half the 320x320 frame leaves 160x160, so the 16:9 image fits at 160x90.
        assertEquals(160, thumbnail.getMeasuredWidth());
        assertEquals(90, thumbnail.getMeasuredHeight());
    }

    @Test
    public void noMatchingAncestorUpToTheWindowLeavesTheSizeUncapped() {
        // Runs inside a real activity window, so the search for an ancestor climbs all the way up
        // to the window's root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.aspect_ratio_example);
        // Clearing the frame's id leaves no ancestor for the cap to match.
        activity.findViewById(R.id.example_frame).setId(View.NO_ID);
        View thumbnail = activity.findViewById(R.id.example_thumbnail);
        int spec = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        // Both specs are exactly 320, yet the height still comes from the ratio: 320 × 9 / 16 =
        // 180.
        thumbnail.measure(spec, spec);
        assertEquals(320, thumbnail.getMeasuredWidth());
        assertEquals(180, thumbnail.getMeasuredHeight());
    }
}
