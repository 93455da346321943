/*
 * Receives fetched TrackInfo for one AudioItem and fills Audio366239's shared track info fields
 * from it and from the item, then opens the track info dialog. A null result opens the dialog as
 * well.
 */
package com.obtano.bts;

final class Audio366239_TrackInfoCallback implements TrackInfoCallback {
    final Audio366239 outer;
    final AudioItem item;

    Audio366239_TrackInfoCallback(Audio366239 audio366239, AudioItem audioItem) {
        this.outer = audio366239;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and trackInfoTask cleared before any field is written, on
        // both paths.
        this.outer.removeDialog(Audio366239.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTask = null;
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
        // Shoutcast is always blanked, and the scroll returns to 0 so the dialog opens at the top.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(Audio366239.DIALOG_TRACK_INFO);
    }
}
