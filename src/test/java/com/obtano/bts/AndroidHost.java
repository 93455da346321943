/*
 * Sets up Robolectric so the app runs as it would on a device. The constructor fakes media
 * durations and runs AsyncTask background work inline. It mounts external storage and creates the
 * one AudioService whose binder every bindService gets. tag gives asset tracks their metadata, and
 * runStartedServices drains the queue of started services, idling the main looper between them.
 */
package com.obtano.bts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of running the app under Robolectric, for the start and the screens' tests:
 * the media info MediaPlayer needs, AudioService running for the screens to bind, and the
 * services the app starts run as Android runs them; background tasks run at once, and the device
 * has its external storage.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once and reused for every start and bind, so the state a test builds up in the
     * player carries across its steps.
     */
    final AudioService player;
    /**
     * Raised for each start sent to the player, so each onStartCommand gets a new start id.
     */
    private int startId;

    AndroidHost() {
        // Every data source reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
            dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // An asset is known by where it lies in the package, whoever opened it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Runs each AsyncTask's background work on the calling thread; the result is still posted
        // to the main looper, which the tests must idle.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Reports storage as mounted, so code that checks the storage state goes on to use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only created, never started, so no start command reaches it before the tests send one.
        player = Robolectric.buildService(AudioService.class).create().get();
        // Makes every bindService to AudioService hand back this player's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), player.onBind(null));
    }

    /**
     * What MediaMetadataRetriever finds in an asset track: its artist and year.
     */
    void tag(String asset, String artist, String year) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            // Built from the asset's descriptor, offset and length; with the transform above, it
            // is keyed by offset, so the retriever finds these tags whichever descriptor later
            // opens the same asset.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /**
     * Runs the services the app has started, and those they start in turn, until none is left;
     * gives the actions it ran.
     */
    @SuppressWarnings("unchecked")
    List<String> runStartedServices() throws ClassNotFoundException {
        List<String> actions = new ArrayList<>();
        // Idles first, so posts still waiting on the main looper can start their services before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the queue again after each service has run, so services started during that run
        // are handled in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            // Needs an explicit component on every started intent; an intent without one fails
            // here.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Sends starts to the shared player, so its state carries over between starts. Any
            // other class is built as an IntentService with the intent, run once and destroyed.
            if (service == AudioService.class)
                player.onStartCommand(intent, 0, ++startId);
            else
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent)
                    .create().handleIntent().destroy();
            // Lets the replies the service posted, such as local broadcasts, reach their receivers
            // before the next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }
}
