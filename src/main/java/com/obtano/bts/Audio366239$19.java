package com.obtano.bts;

import android.widget.Toast;

final class Audio366239$19 implements Runnable {
    final Audio366239 outer;

    Audio366239$19(Audio366239 audio366239) {
        this.outer = audio366239;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
