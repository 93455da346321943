package com.obtano.bts;

final class Audio366239$17 implements TrackInfoCallback {
    final Audio366239 outer;
    final AudioItem item;

    Audio366239$17(Audio366239 audio366239, AudioItem audioItem) {
        this.outer = audio366239;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio366239.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the info view. Artist, album and year are set to empty
        // strings, so values from an earlier track never remain.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio366239.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio366239.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
