/*
 * Runs the shared ScreenJobs checks against the Audio366292 screen by supplying its class, the
 * titles it should list, its manager's preferences name and its first asset. It also adds one
 * end-to-end test of the refresh path. That test drives the menu, runs the services the screen
 * started, then starts the screen again to check that the saved list is loaded instead of being
 * expanded a second time.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;

import java.util.List;

public class Audio366292Test extends ScreenJobs<Audio366292> {
    @Override
    Class<Audio366292> screenClass() {
        return Audio366292.class;
    }

    /**
     * Its last entry is a playlist file, expanded into the two tracks it lists.
     */
    @Override
    String[] titles() {
        // The refresh test compares the adapter's row count with this array's length, so the array
        // must have as many entries as the expanded list.
        return new String[] { "Rain on Glass", "Harbour Fog", "Night Train", "Dawn Birds" };
    }

    @Override
    String managerPreferences() {
        return "com.obtano.bts.Audio366292.PlaylistManager";
    }

    @Override
    String firstAsset() {
        return "Audio366292/rain_on_glass.wav";
    }

    /**
     * Walks the view tree depth first. Only an exact ProgressBar counts, so subclasses are
     * skipped, and isShown also requires every ancestor to be visible.
     */
    private static boolean spinnerShown(View view) {
        if (view.getClass() == ProgressBar.class)
            return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Refresh expands the list through the manager with the spinner running until it is back;
     * the list saved then is loaded, not built, by the next start, and its notification opens
     * this screen.
     */
    @Test
    public void refreshExpandsThroughTheManagerAndTheSavedListIsLoadedNextTime() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked before the started services run and again after they run, so the spinner has to
        // span exactly the manager's work.
        assertTrue(spinnerShown(screen.getWindow().getDecorView()));
        List<String> ran = host.runStartedServices();
        assertTrue(ran.contains("com.obtano.bts.Audio366292.PlaylistManager.action.EXPAND"));
        assertFalse(spinnerShown(screen.getWindow().getDecorView()));
        assertEquals(PlaylistStatus.SAVED, Audio366292_PlaylistManager.getStatus(screen));

        // The new start must find the SAVED status and send LOAD rather than EXPAND. The row count
        // then shows that the loaded file held every entry.
        screen = start();
        ran = host.runStartedServices();
        assertTrue(ran.contains("com.obtano.bts.Audio366292.PlaylistManager.action.LOAD"));
        assertFalse(ran.contains("com.obtano.bts.Audio366292.PlaylistManager.action.EXPAND"));
        assertEquals(titles().length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        row(0).performClick();
        host.runStartedServices();
        // The player's foreground notification carries a PendingIntent, and its saved intent must
        // reopen this screen with the fromNotification flag set.
        Intent open = shadowOf(shadowOf(host.player).getLastForegroundNotification().contentIntent)
            .getSavedIntent();
        assertEquals(Audio366292.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }
}
