/*
 * Each read turns content-resolver cursors over the media store's audio tables into model objects
 * and closes every cursor it gets; lists loaded by id keep the order of the ids. Playlists are
 * written with insert, update and delete on the playlist and members tables. The queue methods
 * edit the static PlaybackState: songList holds the songs, playOrder holds indexes into songList,
 * and currentPosition indexes the current song, so any insert or removal must shift these indexes
 * together. loadLastPlaylist rebuilds that state from preferences, and playShuffled hands a new
 * list to PlaybackController.
 */
package com.dallavan.musicplayer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.model.Album;
import com.dallavan.musicplayer.model.Artist;
import com.dallavan.musicplayer.model.Playlist;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.service.PlaybackController;
import com.note9music.player.musicnote9.pro.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads songs, albums, artists and playlists from the media store, writes playlists, and puts
 * lists of songs into the shared queue.
 */
public class AlbumArtUtils {

    /**
     * Base of the per-album cover URIs; getAlbumArtUri appends the album id as the last path
     * segment.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * The column order is fixed: querySongs reads indexes 0 to 6 in the order of Song's
     * constructor, so the two must change together.
     */
    private static final String[] SONG_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED};

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    public static List<Song> querySongs(Context context, String selection) {
        // The public form binds no arguments and sorts by title.
        return querySongs(context, selection, null, MediaStore.Audio.Media.TITLE);
    }

    private static List<Song> querySongs(Context context, String selection, String[] args, String sortOrder) {
        List<Song> songs = new ArrayList<>();
        // A null cursor gives an empty list rather than an error.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_COLUMNS, selection, args, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getString(5), cursor.getLong(6)));
            }
            cursor.close();
        }
        return songs;
    }

    /**
     * The songs with the given ids, in the order of the ids; ids without a song are skipped.
     */
    private static List<Song> querySongsByIds(Context context, List<String> ids) {
        List<Song> songs = new ArrayList<>();
        if (ids.isEmpty()) {
            return songs;
        }
        // One placeholder per id, with the ids bound as arguments; for example, three ids give
        // "_id IN (?,?,?)".
        String selection = MediaStore.Audio.Media._ID + " IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        Map<String, Song> found = new HashMap<>();
        // No sort order is asked for, because the order of the ids is rebuilt below.
        for (Song song : querySongs(context, selection, ids.toArray(new String[0]), null)) {
            // Keyed by the id's decimal string, so the keys compare equal to the string ids passed
            // in.
            found.put(String.valueOf(song.getId()), song);
        }
        // Walking the requested ids sets the output order. An id given twice yields its song
        // twice, and ids with no song are dropped.
        for (String id : ids) {
            if (found.containsKey(id)) {
                songs.add(found.get(id));
            }
        }
        return songs;
    }

    /**
     * Every song, newest first.
     */
    public static List<Song> loadRecentlyAdded(Context context) {
        return querySongs(context, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    /**
     * The songs of "pref_list_history" ("id,id,", newest first), at most
     * "pref_num_of_song_history" of them.
     */
    public static List<Song> loadHistory(Context context) {
        SharedPreferences prefs = PreferenceUtils.getPreferences(context);
        // The cap defaults to 50 when the preference is unset.
        int numOfSong = prefs.getInt("pref_num_of_song_history", 50);
        List<String> ids = new ArrayList<>();
        // An unset preference splits into one empty string, which is skipped. For example, "12,7,"
        // with a cap of 1 keeps only "12".
        for (String id : prefs.getString("pref_list_history", "").split(",")) {
            if (!id.isEmpty() && ids.size() < numOfSong) {
                ids.add(id);
            }
        }
        return querySongsByIds(context, ids);
    }

    public static List<Song> loadPlaylistSongs(Context context, long playlistId) {
        List<String> ids = new ArrayList<>();
        // Member audio ids are read in play order, then resolved to songs, so the list keeps that
        // order.
        Cursor cursor = context.getContentResolver().query(membersUri(playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            cursor.close();
        }
        return querySongsByIds(context, ids);
    }

    public static List<Album> getAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS}, null, null, MediaStore.Audio.Albums.ALBUM);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
            }
            cursor.close();
        }
        return albums;
    }

    public static List<Artist> getArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
                null, null, MediaStore.Audio.Artists.ARTIST);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                artists.add(new Artist(cursor.getLong(0), cursor.getString(1), cursor.getInt(2)));
            }
            cursor.close();
        }
        return artists;
    }

    public static List<Playlist> getPlaylists(Context context) {
        List<Playlist> playlists = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // An extra members query per playlist supplies its song count; a null cursor
                // counts as 0.
                Cursor members = resolver.query(membersUri(id), new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                        null, null, null);
                playlists.add(new Playlist(id, cursor.getString(1), members == null ? 0 : members.getCount()));
                if (members != null) {
                    members.close();
                }
            }
            cursor.close();
        }
        return playlists;
    }

    private static Uri membersUri(long playlistId) {
        return MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
    }

    /**
     * Adds the song at the end of the playlist with this name (in any case, as PlaylistChooserDialog
     * matches names), creating the playlist if there is none yet.
     */
    public static void addSongToPlaylist(Context context, String name, long songId) {
        ContentResolver resolver = context.getContentResolver();
        // -1 marks that no playlist of this name has been found yet.
        long playlistId = -1;
        // COLLATE NOCASE makes "Rock" match "rock"; only the first matching row is used.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = ? COLLATE NOCASE",
                new String[]{name}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                playlistId = cursor.getLong(0);
            }
            cursor.close();
        }
        if (playlistId == -1) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            // parseId reads the new playlist's id from the last segment of the URI that insert
            // returns.
            playlistId = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        // The play order is the member count plus one; for example, a playlist of 4 songs gives
        // the new song order 5. The count comes from loadPlaylistSongs, so members whose song no
        // longer exists are not counted.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, loadPlaylistSongs(context, playlistId).size() + 1);
        resolver.insert(membersUri(playlistId), values);
    }

    public static void createPlaylist(Context context, String name, long firstSongId) {
        // Same path as adding: it creates the playlist when no playlist has that name, and
        // otherwise appends to the existing one.
        addSongToPlaylist(context, name, firstSongId);
    }

    public static void clearPlaylist(Context context, long playlistId) {
        context.getContentResolver().delete(membersUri(playlistId), null, null);
    }

    public static void deletePlaylist(Context context, long playlistId) {
        // Members are deleted before the playlist row itself.
        clearPlaylist(context, playlistId);
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(playlistId)});
    }

    public static void renamePlaylist(Context context, long playlistId, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + " = ?", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Restores the queue saved by the service ("song_list_id", "song_type", "song_pos",
     * "song_id"), with the list types of SongListFragment. True when the queue was filled; the
     * restored song is then loaded afresh by the next play.
     */
    public static boolean loadLastPlaylist(Context context) {
        SharedPreferences prefs = PreferenceUtils.getPreferences(context);
        long listId = prefs.getLong("song_list_id", 0);
        // Defaults are list id 0 and type 7. Type 7 matches no case below, so it loads all songs;
        // song id -1 matches no song.
        int type = prefs.getInt("song_type", 7);
        long songId = prefs.getLong("song_id", -1);
        // Bound only by the artist and album queries.
        String[] args = {String.valueOf(listId)};
        List<Song> songs;
        switch (type) {
            case 1:
                songs = loadRecentlyAdded(context);
                break;
            case 2:
                songs = loadHistory(context);
                break;
            case 3:
                songs = loadPlaylistSongs(context, listId);
                break;
            case 4:
                songs = querySongs(context, MediaStore.Audio.Media.ARTIST_ID + " = ?", args, MediaStore.Audio.Media.TITLE);
                break;
            case 5:
                songs = querySongs(context, MediaStore.Audio.Media.ALBUM_ID + " = ?", args, MediaStore.Audio.Media.TITLE);
                break;
            default:
                songs = querySongs(context, null);
                break;
        }
        if (songs.isEmpty()) {
            return false;
        }
        // The saved id wins over the saved position, which may be stale once the list changed.
        int position = prefs.getInt("song_pos", 0);
        // For example, a saved position of 3 with the saved id now at index 1 gives position 1.
        // With no id match, the saved position is kept.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == songId) {
                position = i;
            }
        }
        // A position out of range, such as 10 in a list of 6, falls back to 0.
        if (position < 0 || position >= songs.size()) {
            position = 0;
        }
        PlaybackState.songList.clear();
        PlaybackState.songList.addAll(songs);
        // playOrder is emptied here, not rebuilt from the restored list.
        PlaybackState.playOrder.clear();
        PlaybackState.currentPosition = position;
        PlaybackState.currentSongId = songs.get(position).getId();
        PlaybackState.playingListId = listId;
        PlaybackState.sourceType = type;
        PlaybackState.completed = true;
        return true;
    }

    /**
     * Same as SongListFragment's shuffle button, for the songs of an album (type 5) or an artist
     * (type 4).
     */
    public static void playShuffled(Context context, List<Song> songs, long listId, int type) {
        // Both the in-memory flag and the stored preference are set, so the widget, which reads
        // pref_shuffle, shows shuffle on.
        PlaybackState.shuffle = true;
        PreferenceUtils.getPreferences(context).edit().putBoolean("pref_shuffle", true).apply();
        PlaybackState.songList.clear();
        PlaybackState.songList.addAll(songs);
        // The queue and its source type are replaced before playList is called with the list id.
        PlaybackState.sourceType = type;
        PlaybackController.playList(context, listId);
        // Only a MainActivity context expands the player panel; any other context just starts
        // playback.
        if (context instanceof MainActivity) {
            ((MainActivity) context).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Puts the song right after the current one, for the song list's and search's onPlayNext and for
     * playNext.
     */
    public static void insertNext(Song song) {
        // If the song is already queued, it is removed first. currentPosition is shifted down when
        // the removed entry was before it, so the current song stays current.
        for (int i = 0; i < PlaybackState.songList.size(); i++) {
            if (PlaybackState.songList.get(i).getId() == song.getId()) {
                if (i < PlaybackState.currentPosition) {
                    PlaybackState.currentPosition--;
                }
                // The order entry is dropped while index i still names this song in songList.
                PlaybackState.removeFromOrder(i);
                PlaybackState.songList.remove(i);
            }
        }
        // Inserts directly after the current song. For example, with currentPosition 2 it goes in
        // at index 3.
        PlaybackState.songList.add(PlaybackState.currentPosition + 1, song);

        // Every order entry after the current index moves up by one to follow the insert. With
        // currentPosition 2, entries 3 and 4 become 4 and 5; index 3 is then put first in playOrder
        // so it plays next.
        for (int i = 0; i < PlaybackState.playOrder.size(); i++) {
            Integer order = PlaybackState.playOrder.get(i);
            if (order > PlaybackState.currentPosition) {
                PlaybackState.playOrder.set(i, order + 1);
            }
        }
        PlaybackState.playOrder.add(0, PlaybackState.currentPosition + 1);
    }

    /**
     * Puts the songs right after the current one, in their order, through insertNext; the current
     * song itself is skipped.
     */
    public static void playNext(Context context, List<Song> songs) {
        // Going from last to first keeps the given order. Each insert lands right after the
        // current song and pushes earlier inserts back; for example, [A, B] inserts B and then A,
        // giving current, A, B.
        for (int s = songs.size() - 1; s >= 0; s--) {
            Song song = songs.get(s);
            // Songs are skipped by id, so queuing the playing song never moves it.
            if (song.getId() == PlaybackState.currentSongId) {
                continue;
            }
            insertNext(song);
        }
        queueChanged(context, R.string.msg_play_next);
    }

    /**
     * Appends the songs that are neither playing nor queued yet, as SongListFragment.onAddToQueue.
     */
    public static void addToQueue(Context context, List<Song> songs) {
        for (Song song : songs) {
            // contains relies on Song.equals comparing ids, so a copy loaded by another list
            // counts as already queued.
            if (song.getId() != PlaybackState.currentSongId && !PlaybackState.songList.contains(song)) {
                PlaybackState.songList.add(song);
                // The new song's index, which is the last one in songList, goes to the end of
                // playOrder.
                PlaybackState.playOrder.add(PlaybackState.songList.size() - 1);
            }
        }
        queueChanged(context, R.string.msg_add_to_queue);
    }

    private static void queueChanged(Context context, int message) {
        // Only MainActivity refreshes its queue view; the toast is shown for any context.
        if (context instanceof MainActivity) {
            ((MainActivity) context).updateQueue();
        }
        ToastUtils.show(context, message, Toast.LENGTH_SHORT);
    }
}
