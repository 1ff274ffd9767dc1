/*
 * Holds shared ARGB color constants plus static helpers for typefaces, dp conversion and color
 * blending used by the custom views. The private constructor prevents instances.
 */
package com.quavatra.mkarmageddon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

/** Paleta e tipografia centralizadas da interface Android nativa. */
final class CombatStyle {
    static final int WOOD = 0xFF684523;
    static final int WOOD_LIGHT = 0xFFB68F59;
    static final int WOOD_DARK = 0xFF211610;
    static final int GOLD = 0xFFFFC93C;
    static final int ORANGE = 0xFFC99136;
    static final int ORANGE_DEEP = 0xFF7D421F;
    static final int ORANGE_LIGHT = 0xFFE6C079;
    static final int WUMPA = 0xFFE8331C;
    static final int NEON_PURPLE = 0xFFA43CFF;
    static final int NEON_PINK = 0xFFFF2E7E;
    static final int DUSK = 0xFF4A1D5E;
    static final int SEA = 0xFF0E5FA8;
    static final int NIGHT = 0xFF120A24;
    static final int TEXT = 0xFFFFF4E2;
    static final int TEXT_DIM = 0xFFD9C3A5;
    static final int INK = 0xFF1B0E06;
    static final int SUNSET = 0xFFFF7A3C;
    /**
     * The only palette entry with partial alpha, so anything filled with it lets the background
     * show through.
     */
    static final int PANEL = 0xD9140B1C;

    private CombatStyle() { }

    static Typeface black() { return Typeface.create("sans-serif-black", Typeface.BOLD); }
    static Typeface bold() { return Typeface.create("sans-serif", Typeface.BOLD); }
    static Typeface medium() { return Typeface.create("sans-serif-medium", Typeface.NORMAL); }
    static float dp(Context context, float value) { return value * context.getResources().getDisplayMetrics().density; }
    /**
     * Scales only the alpha channel and expects amount in 0..1. For example, an opaque color with
     * amount 0.5 gets alpha round(127.5) = 128.
     */
    static int fade(int color, float amount) { return (color & 0x00ffffff) | Math.round(Color.alpha(color) * amount) << 24; }
    /**
     * Interpolates each of the four channels separately with rounding. Amount 0 returns from, and
     * 1 returns to. At 0.5, 0xff2a1c34 and 0xff7d421f give 0xff542f2a.
     */
    static int mix(int from, int to, float amount) {
        // Alpha uses >>> so the sign bit of an opaque color stays out; the other channels are
        // masked with 255.
        int red = from >> 16 & 255, green = from >> 8 & 255, blue = from & 255, alpha = from >>> 24;
        return Math.round(alpha + ((to >>> 24) - alpha) * amount) << 24
                | Math.round(red + ((to >> 16 & 255) - red) * amount) << 16
                | Math.round(green + ((to >> 8 & 255) - green) * amount) << 8
                | Math.round(blue + ((to & 255) - blue) * amount);
    }
}
