/*
 * Receives fetched TrackInfo for one AudioItem and copies it, with the item's title and
 * description, into the outer Audio294600's shared track info fields. When nothing was fetched,
 * the same dialog opens with blanks.
 */
package com.obtano.bts;

/**
 * Track info callback for one item. It closes the progress dialog, fills the track info fields and
 * opens the track info dialog.
 */
final class Audio294600_TrackInfoCallback implements TrackInfoCallback
{
    final Audio294600 outer;

    final AudioItem item;

    Audio294600_TrackInfoCallback(Audio294600 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Both paths first close the progress dialog and clear trackInfoTask, so the outer object
        // no longer holds the finished request.
        outer.removeDialog(Audio294600.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        // The dialog is still shown when no info arrives. The item supplies the title and
        // description, and artist, album and year are left empty.
        if (trackInfo != null)
        {
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always blanked here, and the scroll goes back to 0 so the dialog opens at
        // the top.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before the dialog is requested.
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(Audio294600.DIALOG_TRACK_INFO);
    }
}
