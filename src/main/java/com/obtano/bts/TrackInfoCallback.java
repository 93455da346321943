/*
 * A single-method listener; the whole TrackInfo, or null, arrives in one call.
 */
package com.obtano.bts;

/**
 * Receives the tags of an AssetInfoTask or FileInfoTask on the main thread; info is null when
 * nothing could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
