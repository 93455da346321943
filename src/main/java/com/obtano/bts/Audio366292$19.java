package com.obtano.bts;

import android.widget.Toast;

final class Audio366292$19 implements Runnable {
    final Audio366292 outer;

    Audio366292$19(Audio366292 audio366292) {
        this.outer = audio366292;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
