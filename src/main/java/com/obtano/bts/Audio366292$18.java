package com.obtano.bts;

final class Audio366292$18 implements Runnable {
    final Audio366292 outer;
    final AudioItem item;

    Audio366292$18(Audio366292 audio366292, AudioItem audioItem) {
        this.outer = audio366292;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio366292.access$5300(this.outer);
        Audio366292.access$5500(this.outer);
        // Used when no track info is available. Title and description come from the item, and
        // every other field is set to empty.
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio366292.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
