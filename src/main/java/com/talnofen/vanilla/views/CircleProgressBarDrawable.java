/*
 * Keeps the level Fresco last set and redraws from it: each draw strokes the whole faint ring
 * around the centre, then the white arc over it for level/10000 of a turn. Alpha and colour filter
 * reach both paints.
 */
package com.talnofen.vanilla.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Fresco's progress image: the load progress as a white arc round a faint ring, in the middle of
 * the bounds. Fresco reports progress as the level, 0 to 10000; nothing is drawn at level 0.
 */
public class CircleProgressBarDrawable extends Drawable {
    /**
     * Top of the Drawable level range; at this level the arc closes the full circle.
     */
    private static final int MAX_LEVEL = 10000;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int level;

    public CircleProgressBarDrawable() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8);
        ringPaint.setColor(0x55FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8);
        arcPaint.setColor(Color.WHITE);
    }

    @Override
    protected boolean onLevelChange(int level) {
        this.level = level;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (level == 0) {
            return;
        }
        Rect bounds = getBounds();
        // Dividing by 8 gives a diameter of a quarter of the shorter side: bounds of 400×300 give
        // radius 37.5, so a 75-pixel circle at the centre.
        float radius = Math.min(bounds.width(), bounds.height()) / 8f;
        oval.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
        canvas.drawOval(oval, ringPaint);
        // A start of -90 degrees is the top; level 2500 sweeps 360 × 2500 / 10000 = 90 degrees, a
        // quarter turn clockwise.
        canvas.drawArc(oval, -90, 360f * level / MAX_LEVEL, false, arcPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Scales the ring's base alpha 0x55 (85) by the requested alpha in integer arithmetic: 255
        // keeps 85, and 128 gives 128 × 85 / 255 = 42.
        ringPaint.setAlpha(alpha * 0x55 / 255);
        arcPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
        arcPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
