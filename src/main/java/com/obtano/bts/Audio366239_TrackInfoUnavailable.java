/*
 * Closes Audio366239's progress dialog and shows a long toast for a failed lookup. trackInfoTask,
 * pendingTrackInfoItem and the track info fields are left as they were.
 */
package com.obtano.bts;

import android.widget.Toast;

final class Audio366239_TrackInfoUnavailable implements Runnable {
    final Audio366239 outer;

    Audio366239_TrackInfoUnavailable(Audio366239 audio366239) {
        this.outer = audio366239;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio366239.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
