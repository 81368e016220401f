/*
 * Stands in for the device's media scanner (test fixture, inside a Robolectric test only).
 *   MediaLibrary.install(folder)  registers MediaProvider as authority "media", scans the folder's
 *                                 audio files laid out Artist/Album/Title.wav into it and tells
 *                                 Robolectric's MediaPlayer each file's real duration;
 *   MediaLibrary.install()        the same for the bundled src/test/resources/music.
 * Songs get ids 1, 2, ... and increasing date_added in scan order (paths sorted by name).
 */
package com.dallavan.musicplayer.host;

import android.content.ContentValues;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class MediaLibrary {

    private MediaLibrary() {
    }

    /** Installs the bundled music folder (two artists, two albums, three songs). */
    public static void install() throws Exception {
        install(new File(MediaLibrary.class.getResource("/music").toURI()));
    }

    /** Installs the media provider and scans the audio files under folder into it. */
    public static void install(File folder) throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        List<File> files = new ArrayList<>();
        collect(folder, files);
        Map<String, Long> artistIds = new HashMap<>();
        Map<String, Long> albumIds = new HashMap<>();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            int duration;
            try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
                duration = (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
            }
            String title = file.getName().replaceFirst("\\.[^.]*$", "");
            String album = file.getParentFile().getName();
            String artist = file.getParentFile().getParentFile().getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.ARTIST, artist);
            values.put(MediaStore.Audio.Media.ARTIST_ID,
                    artistIds.computeIfAbsent(artist, k -> artistIds.size() + 1L));
            values.put(MediaStore.Audio.Media.ALBUM, album);
            values.put(MediaStore.Audio.Media.ALBUM_ID,
                    albumIds.computeIfAbsent(artist + "/" + album, k -> albumIds.size() + 1L));
            values.put(MediaStore.Audio.Media.DATA, file.getPath());
            values.put(MediaStore.Audio.Media.DURATION, duration);
            // date_added values are spaced one second apart and end one second before now: three
            // files get now-3, now-2 and now-1, rather than the time each was scanned.
            values.put(MediaStore.Audio.Media.DATE_ADDED, now - files.size() + i);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    private static void collect(File dir, List<File> files) {
        List<File> children = new ArrayList<>();
        Collections.addAll(children, dir.listFiles());
        Collections.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }
}
