/*
 * Runs ScreenJobs' shared screen checks against Audio294600, using the titles, preferences name
 * and first asset given here. It also checks that this home screen has no Up of its own, and that
 * Up from the other two playlist screens starts it and finishes the screen it was pressed on.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class Audio294600Test extends ScreenJobs<Audio294600> {
    @Override
    Class<Audio294600> screenClass() {
        return Audio294600.class;
    }

    /**
     * Its last entry is a playlist file listing the closing theme.
     */
    @Override
    String[] titles() {
        // In the order the rows appear on the screen.
        return new String[] { "Opening Theme", "Short Jingle", "Closing Theme" };
    }

    @Override
    String managerPreferences() {
        return "com.obtano.bts.Audio294600.PlaylistManager";
    }

    @Override
    String firstAsset() {
        return "Audio294600/opening_theme.wav";
    }

    /**
     * The home screen has no Up; Up from the other playlist screens opens it.
     */
    @Test
    public void upFromTheOtherScreensLeadsHome() {
        assertFalse(screen.isParentReachable());
        // Each screen is built and set up fresh, and closed at the end of its turn, so one
        // screen's activity cannot affect the next.
        for (Class<? extends AndromoActivity> other : Arrays.asList(Audio366239.class, Audio366292.class)) {
            ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(other).setup();
            AndromoActivity activity = controller.get();
            // android.R.id.home is the id of the action bar's Up button.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(Audio294600.class.getName(), up.getComponent().getClassName());
            // Up must also close the screen it came from, not only start the home screen.
            assertTrue(activity.isFinishing());
            controller.close();
        }
    }
}
