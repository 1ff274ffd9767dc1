/*
 * Renders an on/off toggle whose knob slides and spins between the two ends, drawn with Canvas.
 * The boolean on is the target, and pos is the displayed position from 0 to 1. Each draw moves pos
 * 30% of the way toward the target and requests another frame until it arrives. A touch release,
 * Enter, D-pad center or gamepad A flips the state and notifies the listener, while setOn changes
 * it without notifying.
 */
package com.quavatra.mkarmageddon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/** Switch renderizado diretamente com Canvas. */
public class CombatSwitch extends View {
    public interface Listener { void onToggle(boolean on); }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();
    private final float density;
    private boolean on;
    /**
     * Animated position, 0 for off and 1 for on. The constructor sets it straight to the initial
     * value, so the first draw does not animate.
     */
    private float pos;
    private Listener listener;
    public CombatSwitch(Context context,boolean value) { super(context); on=value; pos=value?1:0; density=context.getResources().getDisplayMetrics().density; setFocusable(true); }
    public void setListener(Listener value){listener=value;} public void setOn(boolean value){if(value==on)return;on=value;invalidate();} public boolean isOn(){return on;}
    /**
     * Ignores the parent's constraints and always asks for 54 by 30 dp.
     */
    @Override protected void onMeasure(int widthSpec,int heightSpec){setMeasuredDimension(Math.round(54*density),Math.round(30*density));}
    /**
     * From 0 toward 1, pos goes 0.30, 0.51, 0.657 and so on. Once it is within 0.01 it snaps to
     * the target, which ends the animation.
     */
    @Override protected void onDraw(Canvas canvas){float target=on?1:0;pos+=(target-pos)*.30f;if(Math.abs(target-pos)<.01f)pos=target;float w=getWidth(),h=getHeight();r.set(2*density,h*.18f,w-2*density,h*.82f);float radius=r.height()/2;
        paint.setColor(CombatStyle.mix(0xff2a1c34,CombatStyle.ORANGE_DEEP,pos));canvas.drawRoundRect(r,radius,radius,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.3f*density);paint.setColor(isFocused()?CombatStyle.GOLD:CombatStyle.mix(0x66ffd9a0,0xffffc15a,pos));canvas.drawRoundRect(r,radius,radius,paint);paint.setStyle(Paint.Style.FILL);
        // The knob center travels from knob*1.05 to w - knob*1.05, turning 300 degrees over the
        // full travel. Track, outline and knob colors blend by the same pos.
        float knob=h*.40f,x=knob*1.05f+(w-knob*2.1f)*pos;canvas.save();canvas.rotate(pos*300f,x,h/2);paint.setColor(CombatStyle.mix(0xff635448,CombatStyle.GOLD,pos));canvas.drawCircle(x,h/2,knob*.82f,paint);canvas.restore();if(pos!=target)postInvalidateOnAnimation();}
    /**
     * Each flip redraws and reports the new state to the listener.
     */
    private void toggle(){on=!on;invalidate();if(listener!=null)listener.onToggle(on);} @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()==MotionEvent.ACTION_UP)toggle();return true;} @Override public boolean onKeyDown(int key,KeyEvent event){if(key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_BUTTON_A){toggle();return true;}return super.onKeyDown(key,event);} @Override protected void onFocusChanged(boolean focus,int direction,Rect previous){super.onFocusChanged(focus,direction,previous);invalidate();}
}
