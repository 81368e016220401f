/*
 * Immutable holder for one playlist's id, name and song count, all set once in the constructor;
 * getTitle returns the stored name.
 */
package com.dallavan.musicplayer.model;

public class Playlist {
    private long id;
    private String name;
    private int numberOfSongs;

    public Playlist(long id, String name, int numberOfSongs) {
        this.id = id;
        this.name = name;
        this.numberOfSongs = numberOfSongs;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return name;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }
}
