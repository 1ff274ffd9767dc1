/*
 * Shows a short burst of ten line segments flying outward from a point and fading over 0.65
 * seconds. play stores the center, effect kind and start time. onDraw derives everything from the
 * elapsed time and keeps requesting frames until the burst ends.
 */
package com.quavatra.mkarmageddon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class CombatFx extends View {
    public enum Fx { WUMPA, CRATE, AKU, TNT, BUBBLES, SWIRL, SMOKE, NITRO }
    private float x, y; private int kind; private long start; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    public CombatFx(Context c){super(c);}
    public void play(Fx fx,float cx,float cy){x=cx;y=cy;kind=fx.ordinal();start=System.nanoTime();invalidate();}
    /**
     * Spoke speed is 130 plus 9 per kind ordinal px/s, and each kind rotates the spokes by a
     * further 0.3 rad. For example, NITRO (7) moves at 193 px/s with spokes turned 2.1 rad, and
     * each segment is 14 px long.
     */
    @Override protected void onDraw(Canvas canvas){float t=(System.nanoTime()-start)/1e9f; if(t>.65f)return; paint.setColor(0xffdaa642);paint.setAlpha((int)(220*(1-t/.65f)));paint.setStrokeWidth(3);paint.setStyle(Paint.Style.STROKE); for(int i=0;i<10;++i){double a=i*Math.PI/5+kind*.3;float s=(130+kind*9)*t;float x0=x+(float)Math.cos(a)*s,y0=y+(float)Math.sin(a)*s;canvas.drawLine(x0,y0,x+(float)Math.cos(a)*(s+14),y+(float)Math.sin(a)*(s+14),paint);} postInvalidateOnAnimation(); }
}
