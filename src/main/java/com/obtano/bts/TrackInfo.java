/*
 * Holds the three tag strings handed to TrackInfoCallback.onTrackInfo; the fields never change
 * after construction.
 */
package com.obtano.bts;

/**
 * The tags read from a track's file for the track-info dialog. A tag the file does not carry is
 * null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
