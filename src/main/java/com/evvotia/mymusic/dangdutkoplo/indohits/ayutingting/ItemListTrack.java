/*
 * Holds the id, name, url and lyrics strings of one playlist entry. They are fixed at construction
 * and read back only through getters, and a whole ArrayList of these goes into the SONGS extra
 * that starts the player service.
 */
package com.evvotia.mymusic.dangdutkoplo.indohits.ayutingting;

import java.io.Serializable;

/**
 * One track of the playlist that PlayerService plays. It travels in the start intent, so it is
 * Serializable.
 */
public class ItemListTrack implements Serializable {

    private String trackId;
    private String trackName;
    private String trackUrl;
    private String trackLyrics;

    /**
     * No value is checked, so any field may be null.
     */
    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
