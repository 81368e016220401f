/*
 * Paints a blurred translucent circle, cached in a bitmap, behind its children; the bitmap is
 * built on the first draw with a nonzero size and reused until release().
 */
package com.dallavan.musicplayer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout drawing a soft round shadow behind its content; release() frees the shadow's
 * bitmap.
 */
public class ShadowLayout extends FrameLayout {
    private Bitmap shadow;

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so without this the shadow would never be drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shadow == null && getWidth() > 0 && getHeight() > 0) {
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            shadow = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0x40000000);
            // For a 200x200 layout the radius is 100, the circle 85 and the blur 10, so the soft
            // edge stays inside the bitmap.
            paint.setMaskFilter(new BlurMaskFilter(radius / 10, BlurMaskFilter.Blur.NORMAL));
            new Canvas(shadow).drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.85f, paint);
        }
        if (shadow != null) {
            // onDraw runs before the children are drawn, so they cover the shadow.
            canvas.drawBitmap(shadow, 0, 0, null);
        }
    }

    public void release() {
        if (shadow != null) {
            shadow.recycle();
            // Once the field is null, the next draw builds a new bitmap.
            shadow = null;
        }
    }
}
