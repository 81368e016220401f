/*
 * Stands in for the device's media provider (authority "media", android.provider.MediaStore.Audio):
 * audio media, albums, artists, playlists and playlist members of any volume ("external"), kept in
 * SQLite. Albums and artists are views over the media table. Registered by MediaLibrary.
 */
package com.dallavan.musicplayer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class MediaProvider extends ContentProvider {

    private static final String[] PATHS = {"audio/media", "audio/albums", "audio/artists",
            "audio/playlists", "audio/playlists/#/members"};
    private static final String[] TABLES = {"audio", "albums", "artists", "playlists", "members"};
    private static final int MEMBERS = 4;
    private static final String AUDIO_COLUMNS = "title, artist, artist_id, album, album_id, _data, "
            + "duration, date_added, is_music";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Even codes: the whole table; odd codes: one row by id.
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI("media", "*/" + PATHS[i], 2 * i);
            MATCHER.addURI("media", "*/" + PATHS[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory SQLite database, so everything inserted is lost with this
        // provider instance, whereas a device keeps its media database on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                        + "artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, _data TEXT, "
                        + "duration INTEGER, date_added INTEGER, is_music INTEGER DEFAULT 1)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, "
                        + "artist_id, COUNT(*) AS numsongs FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, "
                        + "COUNT(*) AS number_of_tracks, COUNT(DISTINCT album_id) AS number_of_albums "
                        + "FROM audio GROUP BY artist_id");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                        + "_data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW members_audio AS SELECT members.*, " + AUDIO_COLUMNS
                        + " FROM members JOIN audio ON audio._id = members.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Returns the match code of the uri, or fails on a uri this provider does not answer. */
    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return code;
    }

    /** Adds the row id and the playlist id the uri names to the caller's selection. */
    private static String where(Uri uri, int code, String selection) {
        if (code / 2 == MEMBERS) {
            selection = DatabaseUtils.concatenateWhere(selection, "playlist_id = ?");
        }
        return code % 2 == 1 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
        if (code / 2 == MEMBERS) {
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{uri.getPathSegments().get(3)});
        }
        return code % 2 == 1 ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = match(uri);
        String table = code / 2 == MEMBERS ? "members_audio" : TABLES[code / 2];
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, code, selection),
                whereArgs(uri, code, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        values = new ContentValues(values);
        if (code / 2 == MEMBERS) {
            values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        long id = helper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().update(TABLES[code / 2], values,
                where(uri, code, selection), whereArgs(uri, code, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.delete(TABLES[code / 2], where(uri, code, selection), whereArgs(uri, code, selectionArgs));
        // As on a device, a deleted playlist takes its members along.
        db.delete("members", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub reports no MIME type for any uri, where the platform's media provider returns
        // one for the audio uris it serves.
        return null;
    }
}
