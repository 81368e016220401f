package com.dallavan.musicplayer.visualizer;

import android.media.AudioManager;
import android.media.audiofx.Visualizer;

/**
 * Feeds the waveform of the player's audio session to the VisualizerView shown at the moment.
 */
public class VisualizerManager {
    private static VisualizerManager instance;

    private Visualizer visualizer;
    private int sessionId;
    private VisualizerView view;

    /**
     * synchronized so two threads cannot each create an instance.
     */
    public static synchronized VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    /**
     * Starts a capture only when none runs; a running capture is kept even for another session.
     */
    public void setup(AudioManager audioManager, int sessionId) {
        if (visualizer == null) {
            setAudioSessionId(sessionId);
        }
    }

    /**
     * Captures the given session from now on; the same session keeps its capture. A session the
     * device refuses to capture is shown as a flat line.
     */
    public void setAudioSessionId(int sessionId) {
        if (visualizer != null && this.sessionId == sessionId) {
            return;
        }
        // The old capture is released before a new one opens.
        release();
        this.sessionId = sessionId;
        try {
            visualizer = new Visualizer(sessionId);
        } catch (RuntimeException e) {
            // visualizer stays null, so the next setup or setAudioSessionId call tries again.
            return;
        }
        // The largest capture size the device allows; setCaptureSize has to come before
        // setEnabled(true).
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                if (view != null) {
                    // Runs on the capture thread; updateVisualizer posts the redraw.
                    view.updateVisualizer(bytes);
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    public void setVisualizerView(VisualizerView view) {
        this.view = view;
    }

    /**
     * The line goes flat between songs.
     */
    public void onSongCompleted() {
        if (view != null) {
            view.updateVisualizer(null);
        }
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }
}
