/*
 * Checks, under Robolectric, the rules the player keeps in static fields of Song and
 * PlaybackState: song ordering, the play history kept in preferences, time and progress
 * arithmetic, and how play-next, add-to-queue and shuffle rewrite the queue and its play order.
 * That state outlives each test, so setUp rebuilds one four-song queue that every expectation
 * starts from.
 */
package com.dallavan.musicplayer.util;

import android.app.Application;

import com.dallavan.musicplayer.host.MediaLibrary;
import com.dallavan.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Song a = song(1, "alpha", 30), b = song(2, "Beta", 10), c = song(3, "gamma", 20),
            d = song(4, "Delta", 40), e = song(5, "epsilon", 50);

    private static Song song(long id, String title, long date) {
        return new Song(id, title, "artist", "album", 1, "/music/" + title + ".wav", date);
    }

    @Before
    public void setUp() {
        // Queue a, b, c, d with b playing at index 1; the play order lists the other three songs
        // by index (d, a, c).
        PlaybackState.songList.clear();
        PlaybackState.songList.addAll(Arrays.asList(a, b, c, d));
        PlaybackState.currentPosition = 1;
        PlaybackState.currentSongId = b.getId();
        PlaybackState.playOrder.clear();
        PlaybackState.playOrder.addAll(Arrays.asList(3, 0, 2));
        Song.sortBy = 0;
        Song.sortOrder = 0;
    }

    @Test
    public void songsSortByTitleIgnoringCaseOrByDate() {
        List<Song> songs = new ArrayList<>(Arrays.asList(c, a, d, b));
        Collections.sort(songs);
        assertEquals(Arrays.asList(a, b, d, c), songs);
        // sortOrder 1 reverses the case-insensitive title order (gamma, Delta, Beta, alpha);
        // sortBy 1 below compares dates instead, giving 40, 30, 20, 10 while the order is still
        // reversed.
        Song.sortOrder = 1;
        Collections.sort(songs);
        assertEquals(Arrays.asList(c, d, b, a), songs);
        Song.sortBy = 1;
        Collections.sort(songs);
        assertEquals(Arrays.asList(d, a, c, b), songs);
        Song.sortOrder = 0;
        Collections.sort(songs);
        assertEquals(Arrays.asList(b, c, a, d), songs);
    }

    @Test
    public void historyKeepsWholeIdsNewestFirstUpToTheLimit() throws Exception {
        MediaLibrary.install();
        PreferenceUtils.getPreferences(app).edit().putString("pref_list_history", "13,3,1,2,")
                .putInt("pref_num_of_song_history", 3).apply();
        // 13 sits beside 3 and 1 in the stored list, so removal must match whole comma-separated
        // ids and leave "3" and "1" in place.
        PreferenceUtils.removeFromHistory(app, 13);
        assertEquals("3,1,2,", PreferenceUtils.getPreferences(app).getString("pref_list_history", ""));
        List<Long> ids = new ArrayList<>();
        for (Song song : AlbumArtUtils.loadHistory(app)) {
            ids.add(song.getId());
        }
        assertEquals(Arrays.asList(3L, 1L, 2L), ids);
        PreferenceUtils.getPreferences(app).edit().putInt("pref_num_of_song_history", 2).apply();
        assertEquals(2, AlbumArtUtils.loadHistory(app).size());
    }

    @Test
    public void durationAndProgressArithmetic() {
        // Times are cut to whole seconds, so 999 ms shows 0:00; 3723000 ms is 1 h 2 min 3 s and is
        // the only case here that gets an hour field.
        assertEquals("0:00", PreferenceUtils.formatDuration(999));
        assertEquals("1:05", PreferenceUtils.formatDuration(65000));
        assertEquals("1:02:03", PreferenceUtils.formatDuration(3723000));
        assertEquals(25, PreferenceUtils.getProgressPercentage(50000, 200000));
        // A zero total gives 0 rather than a division error.
        assertEquals(0, PreferenceUtils.getProgressPercentage(50000, 0));
        assertEquals(100000, PreferenceUtils.progressToPosition(50, 200000));
        // 100 × 30000000 is past the int range, so the position must be worked out without int
        // overflow to come back as 30000000.
        assertEquals(30000000, PreferenceUtils.progressToPosition(100, 30000000));
    }

    @Test
    public void playNextAndAddToQueueUpdateThePlayOrder() {
        // d moves from the end to right after the current song b and plays next.
        AlbumArtUtils.playNext(app, Arrays.asList(d, b));
        // b is playing and is skipped; d moves from index 3 to index 2, and the old order (d, a,
        // c) is remapped to the new indices as [2, 0, 3].
        assertEquals(Arrays.asList(a, b, d, c), PlaybackState.songList);
        assertEquals(Arrays.asList(2, 0, 3), PlaybackState.playOrder);
        assertEquals(1, PlaybackState.currentPosition);

        // A list played next keeps its order; a song before the current one moves the current index.
        AlbumArtUtils.playNext(app, Arrays.asList(c, a));
        // From [a, b, d, c], c and a follow b in the order given; a left index 0, so b's index
        // drops to 0 and c, a take the first two play-order slots.
        assertEquals(Arrays.asList(b, c, a, d), PlaybackState.songList);
        assertEquals(0, PlaybackState.currentPosition);
        assertEquals(Arrays.asList(1, 2), PlaybackState.playOrder.subList(0, 2));

        // Only songs neither playing nor queued are appended, each with its new index.
        AlbumArtUtils.addToQueue(app, Arrays.asList(e, a, b));
        // a is already queued and b is playing, so only e is appended, at index 4, and the play
        // order grows from 3 to 4 entries.
        assertEquals(Arrays.asList(b, c, a, d, e), PlaybackState.songList);
        assertEquals(Integer.valueOf(4), PlaybackState.playOrder.get(PlaybackState.playOrder.size() - 1));
        assertEquals(4, PlaybackState.playOrder.size());
    }

    @Test
    public void shuffleOrderFitsTheQueue() {
        PlaybackState.reset();
        // The order survives reset while all its indices fit the queue; once d is removed, index 3
        // no longer exists and the order is emptied rather than patched.
        assertEquals(Arrays.asList(3, 0, 2), PlaybackState.playOrder);
        PlaybackState.songList.remove(d);
        PlaybackState.reset();
        assertTrue(PlaybackState.playOrder.isEmpty());

        PlaybackState.shuffle = true;
        // With shuffle on, the order here holds 0 and 2, every index but the playing 1, in any
        // order, hence the sort before comparing.
        PlaybackState.updateShuffleOrder();
        List<Integer> order = new ArrayList<>(PlaybackState.playOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 2), order);
        // setUp does not reset the shuffle flag, so the test turns it off again itself.
        PlaybackState.shuffle = false;
        PlaybackState.updateShuffleOrder();
        assertTrue(PlaybackState.playOrder.isEmpty());
    }
}
