package com.obtano.bts;

/**
 * Playlist callback tied to one item. Results are handed to the owning Audio294600 together with
 * that item.
 */
final class Audio294600$16 implements StreamInfoTask.PlaylistCallback
{
    final Audio294600 outer;

    final AudioItem item;

    Audio294600$16
        (Audio294600 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onPlaylistResult(PlaylistResult result)
    {
        Audio294600.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response
        if (code != -3 && code != -1)
            return;
        // Any other code leaves the previously stored lastBadHtml unchanged.
        outer.lastBadHtml = response;
    }
}
