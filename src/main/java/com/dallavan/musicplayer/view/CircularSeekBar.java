/*
 * Keeps one progress value clamped to 0..100, draws it as a white arc over a faint full ring, and
 * turns touches into progress through moveTo. A touch reports onStartTrackingTouch on down,
 * onProgressChanged with fromUser true on down and on every move, and onStopTrackingTouch on up or
 * cancel; setProgress called from code only redraws and reports nothing.
 */
package com.dallavan.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar around a circle: progress 0..100 runs clockwise from the top. Touching a point on
 * the ring moves the progress there.
 */
public class CircularSeekBar extends View {

    public interface OnDurationChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private OnDurationChangeListener listener;
    private int progress = 0;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels; onDraw also insets the ring by this width.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x40FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(OnDurationChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Out-of-range input is clamped before redrawing: 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth();
        // The stroke is centred on the oval's edge, so insetting by the whole stroke width keeps
        // it inside the view.
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(ring, trackPaint);
        // Canvas angles start at three o'clock and run clockwise, so -90 is the top; progress 25
        // sweeps 90 degrees, ending at three o'clock.
        canvas.drawArc(ring, -90, progress * 3.6f, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Progress moves before onStartTrackingTouch, so the listener hears the first
                // change before the start.
                moveTo(event);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        // Other actions are reported as not handled.
        return false;
    }

    /**
     * The touched angle, clockwise from the top, as progress.
     */
    private void moveTo(MotionEvent event) {
        // With atan2 given the x offset first and the upward offset second, the angle runs
        // clockwise from the top: a touch right of centre gives 90, one left of centre gives -90.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        // Adding 360 and taking the remainder moves negatives into 0..360, so -90 becomes 270 and
        // progress 75; truncation means a touch gives at most 99.
        setProgress((int) ((angle + 360) % 360 / 3.6));
        if (listener != null) {
            listener.onProgressChanged(this, progress, true);
        }
    }
}
