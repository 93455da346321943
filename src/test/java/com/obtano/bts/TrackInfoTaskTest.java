/*
 * Checks that FileInfoTask, given a file URL whose file does not exist, reports through
 * TrackInfoCallback exactly once, passing null, rather than throwing or staying silent. As in the
 * stream test, the task is awaited and the main looper is drained so that the callback has run
 * before the asserts.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<TrackInfo> infos = new ArrayList<>();

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            infos.add(info);
        }
    };

    @Test
    public void anUnreadableFileGivesNull() throws Exception {
        FileInfoTask fileTask = new FileInfoTask(callback);
        fileTask.execute(new String[] { "file:///nowhere/missing.mp3" });
        fileTask.get(20, TimeUnit.SECONDS);
        // Robolectric runs the posted callback only when the main looper is idled.
        ShadowLooper.idleMainLooper();

        assertEquals(1, infos.size());
        assertNull(infos.get(0));
    }
}
