package com.dallavan.musicplayer.util;

import com.dallavan.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The playback state shared by the screens and the service. songList and playOrder are filled and
 * cleared in place, never replaced.
 */
public class PlaybackState {

    public static final List<Song> songList = new ArrayList<>();
    /**
     * -1 while no song is chosen.
     */
    public static int currentPosition = -1;
    public static long currentSongId = -1;
    public static long playingListId = -1;
    public static int sourceType = 0;

    public static boolean shuffle = false;
    public static boolean repeatAll = false;
    public static boolean repeatOne = false;
    /**
     * Indices into songList still to be played in shuffle mode, next one first.
     */
    public static final List<Integer> playOrder = new ArrayList<>();

    public static boolean equalizerSupported = false;
    public static boolean isPlaying = false;
    /**
     * True while the loaded song is not playing; play() then resumes it unless it has completed.
     */
    public static boolean paused = true;
    public static boolean completed = false;

    /**
     * Drops the play order once it no longer fits the queue, since it holds indices.
     */
    public static void reset() {
        // One index past the end drops the whole order; an order that still fits is kept as it is.
        for (int index : playOrder) {
            if (index >= songList.size()) {
                playOrder.clear();
                return;
            }
        }
    }

    /**
     * Takes the index of a song leaving the queue out of playOrder; the later indices move down
     * one, as their songs do.
     */
    public static void removeFromOrder(int index) {
        // Integer.valueOf selects remove(Object), which removes the value index, not the element
        // at that position.
        playOrder.remove(Integer.valueOf(index));
        for (int i = 0; i < playOrder.size(); i++) {
            if (playOrder.get(i) > index) {
                // Order [4, 1, 2] with index 1 removed becomes [3, 1].
                playOrder.set(i, playOrder.get(i) - 1);
            }
        }
    }

    /**
     * A fresh shuffled order of every index in the queue.
     */
    public static void reshuffleOrder() {
        playOrder.clear();
        for (int i = 0; i < songList.size(); i++) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder);
    }

    /**
     * Called after the shuffle flag flips: shuffle on orders every other song, shuffle off needs
     * no order.
     */
    public static void updateShuffleOrder() {
        if (shuffle) {
            reshuffleOrder();
            // The current song is already playing, so it is left out; with currentPosition -1
            // nothing is removed.
            playOrder.remove(Integer.valueOf(currentPosition));
        } else {
            playOrder.clear();
        }
    }
}
