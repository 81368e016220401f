/*
 * Holds the latest waveform in a field that updateVisualizer may set from a capture thread;
 * postInvalidate queues a redraw on the UI thread, where onDraw joins the samples into line
 * segments spanning the full width.
 */
package com.dallavan.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest waveform capture (unsigned 8-bit samples, 128 is silence) as a line.
 */
public class VisualizerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] bytes;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * May be called from any thread; null clears the line.
     */
    public void updateVisualizer(byte[] bytes) {
        this.bytes = bytes;
        postInvalidate();
    }

    public void refresh() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A local copy keeps one array for the whole draw even if a new capture replaces the field
        // meanwhile.
        byte[] samples = bytes;
        if (samples == null || samples.length < 2) {
            return;
        }
        float middle = getHeight() / 2f;
        // Each segment takes four floats (start x, start y, end x, end y), and n samples make n -
        // 1 segments.
        float[] lines = new float[(samples.length - 1) * 4];
        for (int i = 0; i < samples.length - 1; i++) {
            lines[i * 4] = getWidth() * i / (float) (samples.length - 1);
            // Adding 128 and casting back to byte recentres the stored value at zero: stored -128
            // gives 0, the middle; stored -1 gives 127, near the bottom; stored 0 gives -128, the
            // top.
            lines[i * 4 + 1] = middle + (byte) (samples[i] + 128) * middle / 128;
            lines[i * 4 + 2] = getWidth() * (i + 1) / (float) (samples.length - 1);
            lines[i * 4 + 3] = middle + (byte) (samples[i + 1] + 128) * middle / 128;
        }
        canvas.drawLines(lines, paint);
    }
}
