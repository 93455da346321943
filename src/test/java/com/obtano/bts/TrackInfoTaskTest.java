package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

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
    public void assetTagsReachTheCallbackAndAnUnreadableFileGivesNull() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
            .openFd("Audio366239/morning_bell.wav");
        // The host's part: what the retriever finds in that stretch of the file
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Town Hall");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AssetInfoTask assetTask = new AssetInfoTask(callback);
        assetTask.execute(new AssetFileDescriptor[] { fd });
        assetTask.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        assertEquals(1, infos.size());
        assertEquals("Town Hall", infos.get(0).artist);
        assertNull(infos.get(0).album);
        assertEquals("1999", infos.get(0).year);

        FileInfoTask fileTask = new FileInfoTask(callback);
        fileTask.execute(new String[] { "file:///nowhere/missing.mp3" });
        fileTask.get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        assertEquals(2, infos.size());
        assertNull(infos.get(1));
    }
}
