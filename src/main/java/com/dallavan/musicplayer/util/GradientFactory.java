package com.dallavan.musicplayer.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Placeholder backgrounds whose colours come from a title's hash, so a title always gets the same
 * colours: rounded rectangles with the given corner, or circles.
 */
public class GradientFactory {
    /**
     * Only one of corner and circle is set, by whichever constructor ran; the other stays 0 or
     * false.
     */
    private float corner;
    private boolean circle;

    public GradientFactory(Context context, int corner) {
        this.corner = corner;
    }

    public GradientFactory(Context context, boolean circle) {
        this.circle = circle;
    }

    public GradientDrawable createGradient(String title) {
        // String.valueOf turns a null title into "null", so null also gets one fixed gradient.
        int hash = String.valueOf(title).hashCode();
        // The low 16 bits are never negative, so the hue lies in 0..359: hash 0x12345 keeps 0x2345
        // = 9029, hue 29.
        float hue = (hash & 0xffff) % 360;
        int start = Color.HSVToColor(new float[]{hue, 0.6f, 0.8f});
        // The end colour is 60 degrees further round and darker; hue 330 ends at 30.
        int end = Color.HSVToColor(new float[]{(hue + 60) % 360, 0.7f, 0.5f});
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        if (circle) {
            drawable.setShape(GradientDrawable.OVAL);
        } else {
            drawable.setCornerRadius(corner);
        }
        return drawable;
    }
}
