/*
 * Draws a row of equal-width pill-shaped choices with one highlighted, and selects one by touch or
 * by the left and right D-pad keys. Drawing, touch hit-testing and chipCenterX share the same
 * geometry: n chips with 5 dp gaps splitting the view width. Every user choice goes through pick.
 * It ignores out-of-range indexes, records the time of a change to run a 260 ms pop animation on
 * the selected chip, and reports the index to the listener.
 */
package com.quavatra.mkarmageddon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class ChipGroup extends View {
    public interface Listener { void onChoose(int index); }
    private final String[] names;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final float density;
    private int selected;
    private Listener listener;
    /**
     * Time of the last selection change. It is zero until then, so no pop animation runs on the
     * first draw.
     */
    private long pickedAt;
    public ChipGroup(Context context, String[] names, int selected) {
        super(context); this.names=names; this.selected=selected;
        density=context.getResources().getDisplayMetrics().density;
        text.setTypeface(CombatStyle.black()); text.setTextAlign(Paint.Align.CENTER); setFocusable(true); setMinimumHeight(Math.round(34*density));
    }
    public void setListener(Listener value) { listener=value; }
    /**
     * Changes the highlight without the pop animation and without calling the listener.
     */
    public void setSelected(int value) { selected=value; invalidate(); }
    public int selected() { return selected; }
    /**
     * Center x of chip i in view pixels. For example, width 300 with 3 chips at density 1 gives a
     * chip width of (300-10)/3 ≈ 96.7 and centers of about 48.3, 150 and 251.7.
     */
    public float chipCenterX(int i) {
        float gap=5f*density, width=(getWidth()-gap*(names.length-1))/names.length;
        return i*(width+gap)+width/2f;
    }
    /**
     * Takes whatever width the parent offers and fixes the height at 34 dp.
     */
    @Override protected void onMeasure(int widthSpec,int heightSpec) { setMeasuredDimension(MeasureSpec.getSize(widthSpec), Math.round(34*density)); }
    @Override protected void onDraw(Canvas canvas) {
        int n=names.length; float gap=5f*density,h=getHeight(),w=(getWidth()-gap*(n-1))/n;
        // t falls linearly from 1 right after a pick to 0 at 260 ms. sin(t*PI) then makes the
        // selected chip swell by up to 7% and settle back.
        float t=Math.max(0,1-(System.currentTimeMillis()-pickedAt)/260f);
        for(int i=0;i<n;++i) {
            float left=i*(w+gap);boolean active=i==selected;
            float lift=active?1+0.07f*(float)Math.sin(t*Math.PI):1f;float cx=left+w/2f,cy=h/2f;
            // The rectangle is scaled around the chip center and then inset by one dp at top and
            // bottom. A radius of half its height gives fully round ends.
            r.set(cx-w/2f*lift,cy-h/2f*lift+density,cx+w/2f*lift,cy+h/2f*lift-density);float radius=r.height()/2f;
            // The selected chip gets an orange vertical gradient, a dark outline and a translucent
            // white highlight over its upper 42%. The others get a dark fill with an outline that
            // turns gold while the view has focus.
            if(active){paint.setColor(0xffffffff);paint.setShader(new LinearGradient(0,r.top,0,r.bottom,new int[]{CombatStyle.ORANGE_LIGHT,CombatStyle.ORANGE,CombatStyle.ORANGE_DEEP},null,Shader.TileMode.CLAMP));canvas.drawRoundRect(r,radius,radius,paint);paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f*density);paint.setColor(0xff7a2a00);canvas.drawRoundRect(r,radius,radius,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(0x55ffffff);canvas.drawRoundRect(r.left+radius*.5f,r.top+2*density,r.right-radius*.5f,r.top+r.height()*.42f,radius,radius,paint);} else{paint.setColor(0xcc1c1028);canvas.drawRoundRect(r,radius,radius,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.2f*density);paint.setColor(isFocused()?CombatStyle.GOLD:0x55ffd9a0);canvas.drawRoundRect(r,radius,radius,paint);paint.setStyle(Paint.Style.FILL);}
            // Labels wider than the chip minus 10 dp of padding are shrunk in proportion. The
            // baseline offset centers the text vertically.
            text.setTextSize(12*density);float tw=text.measureText(names[i]);if(tw>w-10*density)text.setTextSize(12*density*((w-10*density)/tw));text.setColor(active?CombatStyle.INK:CombatStyle.TEXT_DIM);canvas.drawText(names[i],cx,cy-(text.descent()+text.ascent())/2f,text);
        }
        // Keeps requesting frames only while the pop animation is still running.
        if(t>0)postInvalidateOnAnimation();
    }
    /**
     * Out-of-range values are dropped silently. The listener is still called when the already
     * selected chip is picked again.
     */
    private void pick(int value){if(value<0||value>=names.length)return;if(value!=selected){selected=value;pickedAt=System.currentTimeMillis();invalidate();}if(listener!=null)listener.onChoose(value);}
    /**
     * Maps the release x to a chip by the stride w+gap, so a release in a gap counts as the chip
     * on its left. The min clamps releases past the right edge to the last chip.
     */
    @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()==MotionEvent.ACTION_UP){float gap=5*density,w=(getWidth()-gap*(names.length-1))/names.length;pick(Math.min(names.length-1,(int)(e.getX()/(w+gap))));}return true;}
    /**
     * Left and right move one chip and consume the key. At either end the key falls through to the
     * default handling.
     */
    @Override public boolean onKeyDown(int key,KeyEvent event){if(key==KeyEvent.KEYCODE_DPAD_LEFT&&selected>0){pick(selected-1);return true;}if(key==KeyEvent.KEYCODE_DPAD_RIGHT&&selected<names.length-1){pick(selected+1);return true;}return super.onKeyDown(key,event);}
    /**
     * Redraws so the unselected outlines switch to or from gold.
     */
    @Override protected void onFocusChanged(boolean focus,int direction,Rect previous){super.onFocusChanged(focus,direction,previous);invalidate();}
}
