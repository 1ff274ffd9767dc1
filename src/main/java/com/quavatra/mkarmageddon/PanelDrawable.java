/*
 * Draws a translucent dark rounded panel with a bronze outline whose corner radius, inset and
 * stroke width are all multiples of unit. setLit thickens the outline and redraws.
 */
package com.quavatra.mkarmageddon;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Fundo de painel arredondado com borda, produzido integralmente em código. */
public class PanelDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float unit;
    /**
     * Extra outline width in units, added to the base one unit; it is 0 by default.
     */
    private float lit;

    public PanelDrawable(float unit) { this.unit = unit; }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF rect = new RectF(bounds);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xe615100e);
        // Both the fill and the inset outline use a corner radius of 8 units.
        canvas.drawRoundRect(rect, unit * 8, unit * 8, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(unit * (1f + lit));
        paint.setColor(0xff967239);
        // Insetting by one unit keeps a stroke up to two units wide, which straddles the path,
        // inside the bounds.
        rect.inset(unit, unit);
        canvas.drawRoundRect(rect, unit * 8, unit * 8, paint);
    }

    /**
     * Returns six units; draw itself does not use this value.
     */
    public float frame() { return unit * 6f; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Reported as translucent because the fill color has partial alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    public void setLit(float value) { lit = value; invalidateSelf(); }
}
