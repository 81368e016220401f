/*
 * Holds an album's id, title, artist and track count, all set once in the constructor and read
 * through getters; the class has no setters.
 */
package com.dallavan.musicplayer.model;

public class Album {
    private long id;
    private String title;
    private String artist;
    private int numberOfTracks;

    public Album(long id, String title, String artist, int numberOfTracks) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.numberOfTracks = numberOfTracks;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }
}
