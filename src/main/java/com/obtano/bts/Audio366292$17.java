package com.obtano.bts;

final class Audio366292$17 implements TrackInfoCallback {
    final Audio366292 outer;
    final AudioItem item;

    Audio366292$17(Audio366292 audio366292, AudioItem audioItem) {
        this.outer = audio366292;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio366292.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null trackInfo still opens the info view. Artist, album and year are set to empty
        // strings, so no values from an earlier track remain.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio366292.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio366292.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
