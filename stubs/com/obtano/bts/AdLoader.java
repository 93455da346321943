package com.obtano.bts;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it loads no ad. The screens hand it their
 * ad container, which stays hidden so the screen shows no empty space for it.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /**
     * Forgets loaded ads, so the next load fetches anew; there are none here.
     */
    static void reset() {
    }
}
