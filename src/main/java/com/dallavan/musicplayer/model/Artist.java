/*
 * Immutable holder for one artist's id, name and track count, all set once in the constructor;
 * getTitle returns the stored name.
 */
package com.dallavan.musicplayer.model;

public class Artist {
    private long id;
    private String name;
    private int numberOfTracks;

    public Artist(long id, String name, int numberOfTracks) {
        this.id = id;
        this.name = name;
        this.numberOfTracks = numberOfTracks;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }
}
