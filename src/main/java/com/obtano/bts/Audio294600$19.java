package com.obtano.bts;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying track info is unavailable.
 */
final class Audio294600$19 implements Runnable
{
    final Audio294600 outer;

    Audio294600$19(Audio294600 audio294600)
    {
        super();
        this.outer = audio294600;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
