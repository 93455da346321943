/*
 * Hands a playlist lookup's result for one AudioItem to Audio366292.showTrackInfo together with
 * that item. Two error codes also keep the failing URL in lastBadHtml.
 */
package com.obtano.bts;

final class Audio366292_StreamInfoCallback implements StreamInfoTask.PlaylistCallback {
    final Audio366292 outer;
    final AudioItem item;

    Audio366292_StreamInfoCallback(Audio366292 audio366292, AudioItem audioItem) {
        this.outer = audio366292;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_NOT_A_STATUS_PAGE and ERROR_NO_ANSWER store the URL in lastBadHtml. Any other
        // error code is ignored here.
        if (errorCode == StreamInfoTask.ERROR_NOT_A_STATUS_PAGE
                || errorCode == StreamInfoTask.ERROR_NO_ANSWER) {
            this.outer.lastBadHtml = url;
        }
    }

    @Override
    public final void onPlaylistResult(PlaylistResult playlistResult) {
        // The item given at construction goes with the result, so each result stays matched to its
        // own item.
        this.outer.showTrackInfo(this.item, playlistResult);
    }
}
