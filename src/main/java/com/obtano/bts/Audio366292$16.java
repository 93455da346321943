package com.obtano.bts;

final class Audio366292$16 implements StreamInfoTask.PlaylistCallback {
    final Audio366292 outer;
    final AudioItem item;

    Audio366292$16(Audio366292 audio366292, AudioItem audioItem) {
        this.outer = audio366292;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int httpCode) {
        // Only error codes -3 and -1 store the returned html in lastBadHtml. Any other error code
        // is ignored here.
        if (httpCode == -3 || httpCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onPlaylistResult(PlaylistResult playlistResult) {
        Audio366292.access$3300(this.outer, this.item, playlistResult);
    }
}
