/*
 * Lays out its first child at the full available width. When that child is taller than the space,
 * it shrinks the child with a scale transform instead of cutting it off. Measuring finds the scale
 * and re-measures the child wider by the inverse factor, so that once scaled it still spans the
 * width. Layout then applies the scale from the top-left corner and centers the child vertically.
 */
package com.quavatra.mkarmageddon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Mantém a composição inteira visível, reduzindo a escala até caber. */
public class FitLayout extends ViewGroup {
    /**
     * Computed in onMeasure and applied in onLayout, so layout depends on a preceding measure
     * pass.
     */
    private float scale = 1f;
    public FitLayout(Context context) { super(context); setClipChildren(false); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        View child = getChildAt(0);
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        int availableWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int availableHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        if (child == null || child.getVisibility() == GONE) {
            setMeasuredDimension(width, height);
            return;
        }
        // An unspecified height lets the child report its natural height.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), unspecified);
        int measuredHeight = child.getMeasuredHeight();
        scale = 1f;
        // Up to four passes are needed because widening the child can change its height, and the 1
        // px slack avoids refitting over rounding. For example, a child 1200 tall in 800 of space
        // gives scale 0.667 and a width of 1.5 times the available width.
        for (int pass = 0; pass < 4 && availableHeight > 0
                && measuredHeight * scale > availableHeight + 1; ++pass) {
            // Scale never drops below one half, so a very tall child can still overflow.
            scale = Math.max(0.50f, availableHeight / (float) measuredHeight);
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.round(availableWidth / scale),
                            MeasureSpec.EXACTLY),
                    unspecified);
            measuredHeight = child.getMeasuredHeight();
        }
        setMeasuredDimension(width,
                height <= 0
                        ? Math.round(child.getMeasuredHeight() * scale)
                        : height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View child = getChildAt(0);
        if (child == null) return;
        int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
        child.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + width, getPaddingTop() + height);
        child.setPivotX(0f);
        child.setPivotY(0f);
        child.setScaleX(scale);
        child.setScaleY(scale);
        // Leftover height after scaling is split evenly above and below. Nothing is added when the
        // child still overflows.
        float freeHeight = bottom - top - getPaddingTop() - getPaddingBottom() - height * scale;
        child.setTranslationY(Math.max(0, freeHeight / 2f));
    }
}
