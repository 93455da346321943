/*
 * Runnable that opens Audio366292's track info dialog for one AudioItem when no details were
 * fetched. Title and description come from the item.
 */
package com.obtano.bts;

final class Audio366292_BasicTrackInfo implements Runnable {
    final Audio366292 outer;
    final AudioItem item;

    Audio366292_BasicTrackInfo(Audio366292 audio366292, AudioItem audioItem) {
        this.outer = audio366292;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog goes, and trackInfoTask and pendingItem are cleared, before the
        // fields are set. Audio366292_TrackInfoCallback clears pendingItem only after the fields.
        this.outer.removeDialog(Audio366292.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTask = null;
        this.outer.pendingItem = null;
        // Used when no track info is available. Title and description come from the item, and
        // every other field is set to empty.
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio366292.DIALOG_TRACK_INFO);
    }
}
