/*
 * Holds one reading of a stream server's status page as final fields that never change after
 * construction. StreamInfoTask builds one for each page it parses. empty() hands out one shared
 * all-zero instance, so a caller can tell a failed lookup by identity and not by comparing every
 * field.
 */
package com.obtano.bts;

/**
 * What a stream server's status page tells about its stream: whether a source is on air, the
 * listener counts, the bitrate in kbit/s and the title now playing.
 */
public class PlaylistResult {
    /**
     * One instance for the whole process, with zero counts and an empty title; empty() always
     * returns this object, which is what makes the == test work.
     */
    private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Sits second, between the current and peak counts, because that is where the status page puts
     * it.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;

    /**
     * The arguments come in the order of the status page's fields.
     */
    public PlaylistResult(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    /**
     * The shared result that stands for "nothing known about the stream"; callers compare with ==.
     */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /**
     * The title now playing; "" when there is none, never null.
     */
    public String getTitle() {
        return title;
    }
}
