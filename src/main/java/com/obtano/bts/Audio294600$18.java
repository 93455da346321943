package com.obtano.bts;

/**
 * Shows dialog 2 with only the item's title and description and every other field empty. Unlike
 * the callback, access$5500 runs before the fields are filled.
 */
final class Audio294600$18 implements Runnable
{
    final Audio294600 outer;

    final AudioItem item;

    Audio294600$18(Audio294600 audio294600, AudioItem audioitem)
    {
        super();
        this.outer = audio294600;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio294600.access$5300(outer);
        Audio294600.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio294600.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
