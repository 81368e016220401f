package com.dallavan.musicplayer.model;

/**
 * One audio row of the media store. Songs sort by the static sortBy (0 title, 1 date added) and
 * sortOrder (0 ascending, 1 descending), which apply to every comparison.
 */
public class Song implements Comparable<Song> {
    public static int sortBy = 0;
    public static int sortOrder = 0;

    private long id;
    private String title;
    private String artist;
    private String album;
    private long albumId;
    private String path;
    private long dateAdded;

    public Song(long id, String title, String artist, String album, long albumId, String path, long dateAdded) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.path = path;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    @Override
    public int compareTo(Song other) {
        // Titles compare ignoring case. Dates added compare as plain numbers of the media store.
        int result = sortBy == 0 ? title.compareToIgnoreCase(other.title)
                : Long.compare(dateAdded, other.dateAdded);
        // Descending only negates the result, so equal songs stay equal in either order.
        return sortOrder == 0 ? result : -result;
    }

    /**
     * Songs are the same when their ids are, so a copy loaded by another list is found in the queue.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        // This uses only the low 32 bits of the id. Equal ids always give equal hashes, as equals
        // requires.
        return (int) id;
    }
}
