package com.obtano.bts;

final class Audio366239$18 implements Runnable {
    final Audio366239 outer;
    final AudioItem item;

    Audio366239$18(Audio366239 audio366239, AudioItem audioItem) {
        this.outer = audio366239;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio366239.access$5300(this.outer);
        Audio366239.access$5500(this.outer);
        // Used when no track info is available. Title and description come from the item, and
        // every other field is set to empty.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio366239.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
