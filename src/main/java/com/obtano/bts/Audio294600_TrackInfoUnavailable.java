/*
 * Runnable for a failed track info lookup. It closes the progress dialog and shows a long toast,
 * and it leaves trackInfoTask, pendingTrackInfoItem and the track info fields untouched.
 */
package com.obtano.bts;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying track info is unavailable.
 */
final class Audio294600_TrackInfoUnavailable implements Runnable
{
    final Audio294600 outer;

    Audio294600_TrackInfoUnavailable(Audio294600 outer)
    {
        super();
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio294600.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
