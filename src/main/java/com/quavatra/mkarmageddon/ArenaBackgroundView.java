/*
 * Paints a diagonal gradient over the whole view, then 38 small dots that drift upward and wrap
 * around. While running is true, it redraws itself every 40 ms. Each frame places the dots from
 * the system clock alone, so no per-dot state is kept, and a paused view resumes at positions
 * matching the current time.
 */
package com.quavatra.mkarmageddon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/** Fundo animado com gradiente e partículas subindo. */
public class ArenaBackgroundView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Starts true, so the first draw already begins the self-rescheduling loop.
     */
    private boolean running = true;

    public ArenaBackgroundView(Context context) {
        super(context);
    }

    public void setRunning(boolean running) {
        this.running = running;
        // Only a restart needs invalidate. Stopping just lets any pending redraw run once without
        // posting another.
        if (running) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        paint.setShader(new LinearGradient(0, 0, width, height,
                new int[] {0xFF080606, 0xFF35130B, 0xFF090605}, null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        float time = System.nanoTime() / 1_000_000_000f;
        for (int i = 0; i < 38; ++i) {
            // Each dot rises at 14 to 20 px per second depending on i % 7 and starts offset by
            // i*71. The modulo wraps it back to the bottom, so i=1 at time 0 sits at height - 71.
            float y = height - ((i * 71 + time * (14 + i % 7)) % height);
            paint.setColor(0x88EBA744);
            canvas.drawCircle((i * 137.2f) % width, y, 1 + i % 3, paint);
        }
        if (running) {
            postInvalidateDelayed(40);
        }
    }
}
