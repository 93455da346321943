/*
 * Passes the result of a playlist lookup for one AudioItem to the outer Audio294600's
 * showTrackInfo, together with that item. For two error codes it also records the failing URL in
 * lastBadHtml.
 */
package com.obtano.bts;

/**
 * Playlist callback tied to one item. Results are handed to the owning Audio294600 together with
 * that item.
 */
final class Audio294600_StreamInfoCallback implements StreamInfoTask.PlaylistCallback
{
    final Audio294600 outer;

    final AudioItem item;

    Audio294600_StreamInfoCallback(Audio294600 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onPlaylistResult(PlaylistResult result)
    {
        // The item given at construction goes with the result, so each result stays paired with
        // its own item.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only ERROR_NOT_A_STATUS_PAGE and ERROR_NO_ANSWER keep the URL
        if (errorCode != StreamInfoTask.ERROR_NOT_A_STATUS_PAGE
            && errorCode != StreamInfoTask.ERROR_NO_ANSWER)
            return;
        // Any other code leaves the previously stored lastBadHtml unchanged.
        outer.lastBadHtml = url;
    }
}
