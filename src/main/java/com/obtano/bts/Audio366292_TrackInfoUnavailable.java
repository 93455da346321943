/*
 * Closes Audio366292's progress dialog and shows a long toast for a failed lookup. trackInfoTask,
 * pendingItem and the track fields stay unchanged.
 */
package com.obtano.bts;

import android.widget.Toast;

final class Audio366292_TrackInfoUnavailable implements Runnable {
    final Audio366292 outer;

    Audio366292_TrackInfoUnavailable(Audio366292 audio366292) {
        this.outer = audio366292;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio366292.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
