package com.obtano.bts;

/**
 * Track info callback for one item. It closes dialog 3, fills the track info fields and opens
 * dialog 2.
 */
final class Audio294600$17 implements TrackInfoCallback
{
    final Audio294600 outer;

    final AudioItem item;

    Audio294600$17
        (Audio294600 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio294600.access$5300(outer);
        // Dialog 2 is still shown when no info arrives. The item supplies the title and
        // description, and artist, album and year are left empty.
        if (trackinfo != null)
        {
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio294600.access$5100(outer);
        // The flag is set before dialog 2 is requested.
        outer.showingTrackInfo = true;
        Audio294600.access$5500(outer);
        outer.showDialog(2);
    }
}
