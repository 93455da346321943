/*
 * Gives the screens their player type; the context is ignored and the answer is always
 * PlayerType.STREAM.
 */
package com.obtano.bts;

import android.content.Context;

/**
 * The app's player settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player the screens use; the app has the one AudioService player.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
