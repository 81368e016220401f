package com.dallavan.musicplayer.listener;

/**
 * Tap on an adapter row, reported by its adapter position.
 */
public interface OnItemClickListener {
    /**
     * position is the adapter position of the tapped row.
     */
    void onItemClick(int position);
}
