/*
 * Pulses a translucent red rectangle over a target view on an overlay, holding both weakly so
 * neither is kept alive. run() takes the target's visible rectangle in overlay coordinates, sets
 * the next colour and invalidates that area. It then reposts itself every 200 ms through d.a().
 * a(Canvas) paints the stored rectangle, and a(View) switches the target.
 */
package com.tealium.library;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;

final class y implements Runnable {

    // overlay that the highlight is drawn on
    private final WeakReference<I> a;
    // view being highlighted
    private WeakReference<View> f;
    private final Paint b;
    // highlight bounds relative to the overlay
    private final Rect c = new Rect();
    // on-screen location of the overlay
    private final int[] e = new int[]{0, 0};
    private final int[] d_3;
    private int g;

    y(I overlay, View target) {
        a = new WeakReference<>(overlay);
        f = new WeakReference<>(target);
        b = new Paint();

        // generate collection of colours to fade red in and out
        d_3 = new int[17];
        // Alpha climbs from 0x00 to 0x38 in steps of 8 (8 entries), then falls from 0x40 to 0x08
        // (8 entries). The seventeenth slot keeps its default 0, a fully transparent colour.
        int i = 0;
        int alpha = 0x00;
        
        while(alpha < 0x40) {
            d_3[i++] = Color.argb(alpha, 0xff, 0x00, 0x00);
            alpha += 0x08;
        }
        while(alpha > 0x00) {
            d_3[i++] = Color.argb(alpha, 0xff, 0x00, 0x00);
            alpha -= 0x08;
        }
        g = 0;

        // Starts the loop at once, so the first frame comes without the 200 ms wait.
        run();
    }

    final void a(Canvas canvas) {
        canvas.drawRect(c, b);
    }

    final void a(View target) {
        final I overlay = a.get();
        if (overlay == null) {
            return;
        }

        overlay.invalidate();

        f = new WeakReference<>(target);

        // bounds
        c.set(c);
        // start run loop
        d.a().removeCallbacks(this);
        d.a().postDelayed(this, 200);
    }

    @Override
    public final void run() {
        final I overlay = a.get();
        if (overlay == null) {
            return;
        }

        final View target = f.get();
        // When the target is gone or detached, the old area is repainted transparent and the loop
        // ends by not reposting.
        if (target == null || target.getParent() == null) {
            b.setColor(Color.TRANSPARENT);
            overlay.invalidate(c);
            return;
        }

        overlay.getLocationOnScreen(e);
        target.getGlobalVisibleRect(c);
        c.left -= e[0];
        c.right -= e[0];
        c.top -= e[1];
        c.bottom -= e[1];

        // color
        b.setColor(d_3[g]);

        // The index wraps, so 17 ticks at 200 ms give one full fade of about 3.4 s.
        g = ++g % d_3.length;

        overlay.invalidate(c);

        // loop run
        d.a().postDelayed(this, 200);
    }
}
