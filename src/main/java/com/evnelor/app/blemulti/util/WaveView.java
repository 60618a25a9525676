/*
 * The creator runnable, posted on the view's own queue, adds a timestamp to circles every duration
 * / 3 ms. onDraw turns each timestamp's age into a radius and an alpha, drops expired circles, and
 * keeps redrawing every 16 ms while running. Nothing appears until start is called;
 * stopImmediately clears the list, cancels the pending creator and redraws once, empty.
 */
package com.evnelor.app.blemulti.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan ripple: while running, a circle starts from the centre every duration / 3 ms and
 * grows to the edge over duration ms, fading as it grows.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Creation times in ms, oldest first.
     */
    private final List<Long> circles = new ArrayList<>();
    private long duration = 2000;
    private Interpolator interpolator = new LinearInterpolator();
    private boolean running;
    /**
     * Zero at first, so the first newCircle always adds a circle.
     */
    private long lastCreated;

    private final Runnable creator = new Runnable() {
        @Override
        public void run() {
            if (running) {
                newCircle();
                postDelayed(this, duration / 3);
            }
        }
    };

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (!running) {
            running = true;
            // Runs at once rather than posted, so the first circle appears immediately and the
            // runnable then schedules itself.
            creator.run();
        }
    }

    public void stopImmediately() {
        running = false;
        circles.clear();
        removeCallbacks(creator);
        invalidate();
    }

    private void newCircle() {
        long now = System.currentTimeMillis();
        // With duration 2000 the gap is 666 ms after integer division, so a restart soon after
        // stopImmediately adds no circle until that gap has passed.
        if (now - lastCreated >= duration / 3) {
            circles.add(now);
            lastCreated = now;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        long now = System.currentTimeMillis();
        int alpha = paint.getAlpha();
        // Walking backwards lets remove(i) drop expired circles without skipping the next one.
        for (int i = circles.size() - 1; i >= 0; i--) {
            // With duration 2000, a circle 500 ms old gives t = 0.25: under the linear
            // interpolator its radius is a quarter of maxRadius and its alpha is 255 * 0.75 = 191.
            float t = (now - circles.get(i)) / (float) duration;
            if (t >= 1) {
                circles.remove(i);
                continue;
            }
            float grown = interpolator.getInterpolation(t);
            paint.setAlpha((int) (255 * (1 - grown)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * grown, paint);
        }
        // Puts back the paint's own alpha so the per-circle values do not carry into the next
        // draw.
        paint.setAlpha(alpha);
        if (running) {
            postInvalidateDelayed(16);
        }
    }
}
