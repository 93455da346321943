/*
 * Holds one track's cache record as public fields that callers read and set directly. CacheState
 * lists the download and playback stages an item can be in.
 */
package com.obtano.bts;

/**
 * What the download cache knows of one track: the name of its file in the cache folder, whether
 * that file is complete (cached), where its download or playback stands (state), the download
 * progress in percent and the stored playback position in ms.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;
    public int position;

    /**
     * A fresh item for a track the cache does not hold; never null.
     */
    public static CacheItem empty() {
        // Each call gives a new object, so a caller may change its fields without touching another
        // item.
        return new CacheItem();
    }
}
