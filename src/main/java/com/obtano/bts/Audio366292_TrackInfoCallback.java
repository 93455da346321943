/*
 * Receives fetched TrackInfo for one AudioItem and copies artist, album and year into
 * Audio366292's track fields. Title and description come from the item, and then the track info
 * dialog opens.
 */
package com.obtano.bts;

final class Audio366292_TrackInfoCallback implements TrackInfoCallback {
    final Audio366292 outer;
    final AudioItem item;

    Audio366292_TrackInfoCallback(Audio366292 audio366292, AudioItem audioItem) {
        this.outer = audio366292;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and trackInfoTask cleared before any field is written, on
        // both paths.
        this.outer.removeDialog(Audio366292.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTask = null;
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
        // trackShoutcast is always blanked and the scroll reset to 0. pendingItem is cleared only
        // after every field is set.
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(Audio366292.DIALOG_TRACK_INFO);
    }
}
