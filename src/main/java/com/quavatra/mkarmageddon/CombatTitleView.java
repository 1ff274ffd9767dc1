/*
 * Draws a fixed two-line title centered across the view in gold tones, at a fixed height of 94 dp.
 * Each line's text size is the smaller of a fraction of the width and a dp cap, so narrow views
 * shrink the text instead of clipping it.
 */
package com.quavatra.mkarmageddon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Título desenhado como texto em duas linhas. */
public class CombatTitleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public CombatTitleView(Context context) { super(context); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                (int) (94f * getResources().getDisplayMetrics().density));
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), density = getResources().getDisplayMetrics().density;
        paint.setTypeface(CombatStyle.black());
        paint.setTextAlign(Paint.Align.CENTER);
        // On a 270 px wide view at density 2, the first line uses min(27, 60) = 27 px.
        paint.setTextSize(Math.min(width / 10f, 30f * density));
        paint.setColor(0xffe7c172);
        canvas.drawText("MORTAL KOMBAT", width / 2f, 36f * density, paint);
        paint.setTextSize(Math.min(width / 9.0f, 32f * density));
        paint.setColor(0xffffe4b0);
        canvas.drawText("ARMAGEDDON", width / 2f, 72f * density, paint);
    }

    public void setRunning(boolean running) { }
}
