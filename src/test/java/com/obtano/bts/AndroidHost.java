package com.obtano.bts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the app under Robolectric, for the start and the screens' tests:
 * the media info MediaPlayer needs, AudioService running for the screens to bind, and the
 * services the app starts run as Android runs them.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    private int startId;

    AndroidHost() {
        ShadowMediaPlayer.setMediaInfoProvider(
            dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), player.onBind(null));
    }

    /**
     * Runs the services the app has started, and those they start in turn, until none is left.
     */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class)
                player.onStartCommand(intent, 0, ++startId);
            else
                Robolectric.buildIntentService((Class<? extends IntentService>) service, intent)
                    .create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
