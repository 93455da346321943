/*
 * Runnable that ends a track info request for one AudioItem by opening the track info dialog with
 * no fetched details. It writes straight into the outer Audio294600's fields, the same ones
 * Audio294600_TrackInfoCallback fills.
 */
package com.obtano.bts;

/**
 * Shows the track info dialog with only the item's title and description and every other field
 * empty. Unlike the callback, the pending item is cleared before the fields are filled.
 */
final class Audio294600_BasicTrackInfo implements Runnable
{
    final Audio294600 outer;

    final AudioItem item;

    Audio294600_BasicTrackInfo(Audio294600 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio294600.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every field, the scroll position and showingTrackInfo are set before showDialog, so
        // whatever the dialog reads already belongs to this item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio294600.DIALOG_TRACK_INFO);
    }
}
