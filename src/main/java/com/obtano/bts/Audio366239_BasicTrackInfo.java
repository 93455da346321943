/*
 * Runnable that opens Audio366239's track info dialog for one AudioItem when no details were
 * fetched. It closes the progress dialog, drops the pending request and sets every shared track
 * info field before calling showDialog.
 */
package com.obtano.bts;

final class Audio366239_BasicTrackInfo implements Runnable {
    final Audio366239 outer;
    final AudioItem item;

    Audio366239_BasicTrackInfo(Audio366239 audio366239, AudioItem audioItem) {
        this.outer = audio366239;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // pendingTrackInfoItem is cleared here, before the fields are written.
        // Audio366239_TrackInfoCallback clears it last, but both finish before showDialog.
        this.outer.removeDialog(Audio366239.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        // Used when no track info is available. Title and description come from the item, and
        // every other field is set to empty.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio366239.DIALOG_TRACK_INFO);
    }
}
