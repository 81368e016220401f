/*
 * Static helpers that keep no state between calls: text and arithmetic for the seek display, edits
 * to the history string and to media store rows, system calls for ringtone, sharing, mail and the
 * keyboard, and picture handling. The app's own wallpaper is a single PNG in the private files
 * directory, written by saveWallpaper and read back by loadWallpaper, while decodeImage shrinks
 * large picked pictures toward screen size.
 */
package com.dallavan.musicplayer.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dallavan.musicplayer.model.Song;
import com.note9music.player.musicnote9.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Preferences, time arithmetic and the per-song actions that hand work to the system.
 */
public class PreferenceUtils {

    /**
     * Both wallpaper methods resolve this one name against getFilesDir(), so they always meet the
     * same file.
     */
    private static final String WALLPAPER_FILE = "wallpaper.png";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        // Integer division drops the spare milliseconds: 65999 gives 65 seconds, shown as "1:05".
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            // 3723000 ms is 3723 s, shown as "1:02:03"; minutes are taken modulo 60 here because
            // the hours hold the rest.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Position as a percentage 0..100 of the length; 0 while the length is unknown.
     */
    public static int getProgressPercentage(long current, long total) {
        // A zero or negative length would divide by zero or flip the sign, so it maps to 0.
        if (total <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps precision: 30000 of 120000 gives 3000000 / 120000 =
        // 25.
        return (int) (current * 100 / total);
    }

    /**
     * A percentage of the length back to a position in milliseconds.
     */
    public static int progressToPosition(int progress, int duration) {
        // The long cast stops progress times duration from overflowing int on long tracks; 50 of
        // 240000 ms is 12000000 / 100 = 120000.
        return (int) ((long) progress * duration / 100);
    }

    /**
     * Removes a whole "id," entry from "pref_list_history", as the service's saveHistory does.
     */
    public static void removeFromHistory(Context context, long songId) {
        SharedPreferences prefs = getPreferences(context);
        // The leading comma lets the first entry match ",id," as well, and the commas on both
        // sides stop id 1 matching inside 12: stored "3,1,2," becomes ",3,1,2,", removing 1 leaves
        // ",3,2,", and substring(1) stores "3,2,".
        String history = "," + prefs.getString("pref_list_history", "");
        prefs.edit().putString("pref_list_history", history.replace("," + songId + ",", ",").substring(1)).apply();
    }

    /**
     * Writes the song's title and path back to its media store row.
     */
    public static void saveSong(Context context, Song song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        // Only the row whose _ID equals the song's id is changed.
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(song.getId())});
    }

    public static void setRingtone(Context context, Song song) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        ToastUtils.show(context, R.string.msg_ringtone_set, Toast.LENGTH_SHORT);
    }

    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    public static void sendFeedback(Context context, String subject, String email) {
        // The mailto uri carries the address, and ACTION_SENDTO with it offers only apps that
        // handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback)));
    }

    /**
     * Brings up the soft keyboard for the input dialog that follows.
     */
    public static void prepareInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until something hides it explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Decodes the picture scaled down to about the screen's size.
     */
    public static Bitmap decodeImage(Context context, String path) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves both sides at least as
        // large as the screen: a 4320x7680 picture on a 1080x1920 screen goes 1, 2, 4 and stops
        // before 8, decoding at 1080x1920; a picture smaller than the screen stays at 1.
        while (options.outWidth / (options.inSampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (options.inSampleSize * 2) >= metrics.heightPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap loadWallpaper(Context context) {
        // decodeFile returns null when no wallpaper has been saved or the file cannot be decoded.
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), WALLPAPER_FILE).getPath());
    }

    /**
     * Saves the picture as the app's own wallpaper, read back by loadWallpaper.
     */
    public static void saveWallpaper(Context context, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), WALLPAPER_FILE));
        try {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The finally block closes the stream even when compress throws.
            out.close();
        }
    }
}
