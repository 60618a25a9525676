/*
 * Draws a battery icon whose fill follows the fraction in value, using sizes from onMeasure and
 * painting in onDraw. onMeasure takes the shorter side as the bar thickness (viewSize) and 80% of
 * the longer side as the bar length. onDraw rotates or shifts the canvas, then draws the cap, the
 * outline, the fill and, when showNum is false, a bolt. drawLevel reads the fullRect that
 * drawOutline has just rebuilt, so that order is required. ValueAnimators drive value: setValue
 * runs one 500 ms ramp from 0, startAnim repeats a 0 to 1 sweep, and stopAnim cancels the current
 * one and empties the fill.
 */
package com.evnelor.app.blemulti.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class LBattery extends View {

    public enum BatteryOrientation {
        VERTICAL, HORIZONTAL
    }

    private Paint outlinePaint, symbolPaint;
    private Paint levelPaint;

    /**
     * Both are in pixels and set to 1 dp by initPaints; padding is the gap kept between the
     * outline and the fill on every side.
     */
    private float cornerRadius = 0f;
    private float padding = 0;
    private BatteryOrientation orientation = BatteryOrientation.VERTICAL;
    /**
     * drawOutline rebuilds it on each draw and drawLevel reads it, so it stays null until the
     * first onDraw.
     */
    RectF fullRect = null;
    RectF headRect = null;

    /**
     * A value of 0 gives an empty fill and 1 reaches the inner right edge; only the fill's right
     * edge is scaled by it.
     */
    private float value = 0f;
    private boolean showNum = true;//是否显示电量

    /**
     * Holds only the most recently started animator, which is the one stopAnim acts on.
     */
    private ValueAnimator animator;
    private float viewSize;
    private float barLength;
    private float capWidth;

    public LBattery(Context context) {
        this(context, null);
    }

    public LBattery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LBattery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a 200 x 50 view gives viewSize 50, barLength 160 and capWidth 16.67, so the
        // body ends at x = 143.3; a 50 x 200 view yields the same numbers.
        if (getMeasuredWidth() > getMeasuredHeight()) {
            viewSize = getMeasuredHeight();
            barLength = getMeasuredWidth() * 0.8f;
        } else {
            viewSize = getMeasuredWidth();
            barLength = getMeasuredHeight() * 0.8f;
        }
        capWidth = viewSize / 3;
    }

    private void drawHead(Canvas canvas) {
        // The cap is capWidth tall and half capWidth wide and starts where the body ends; with the
        // numbers above it spans x 143.3 to 151.7 and y 16.7 to 33.3.
        headRect = new RectF(barLength - capWidth, viewSize / 2 - capWidth / 2,
                barLength - capWidth / 2, viewSize / 2 + capWidth / 2);
        canvas.drawRoundRect(headRect, cornerRadius, cornerRadius, symbolPaint);
    }

    private void drawOutline(Canvas canvas) {
        fullRect = new RectF();
        fullRect.top = 0;
        fullRect.bottom = viewSize;
        fullRect.left = 0;
        // Stops capWidth short of barLength to leave room for the cap.
        fullRect.right = barLength - capWidth;
        canvas.drawRoundRect(fullRect, cornerRadius, cornerRadius, outlinePaint);
    }

    /**
     * Insets the body by padding, then scales only the right edge by value while the left stays at
     * padding; e.g. padded.right 140 and value 0.5 put the fill's edge at 70.
     */
    private void drawLevel(Canvas canvas) {
        RectF padded = new RectF();
        padded.top = fullRect.top + padding;
        padded.bottom = fullRect.bottom - padding;
        padded.left = padding;
        padded.right = fullRect.right - padding;

        RectF targetRect = new RectF();
        targetRect.top = padded.top;
        targetRect.bottom = padded.bottom;
        targetRect.left = padded.left;
        targetRect.right = padded.right * value;

        canvas.drawRoundRect(targetRect, cornerRadius, cornerRadius, levelPaint);
    }

    /**
     * Draws two filled triangles that are mirror images through the point (viewSize / 2, viewSize
     * / 2) and together form a bolt; each reaches barLength / 6 from that point.
     */
    private void drawBolt(Canvas canvas) {
        symbolPaint.setTextSize(barLength / 6);
        if (!showNum) {// 显示雷电
            Path lightningOutline = new Path();
            lightningOutline.moveTo(viewSize / 2 - (barLength / 6), viewSize / 2 - dip2px(1.5f));
            lightningOutline.lineTo(viewSize / 2 + dip2px(2), viewSize / 2 + (barLength / 12));
            lightningOutline.lineTo(viewSize / 2 + dip2px(1), viewSize / 2);
            lightningOutline.close();
            canvas.drawPath(lightningOutline, symbolPaint);

            Path lightningOutline2 = new Path();
            lightningOutline2.moveTo(viewSize / 2 - dip2px(2), viewSize / 2 - barLength / 12);
            lightningOutline2.lineTo(viewSize / 2 + (barLength / 6), viewSize / 2 + dip2px(1.5f));
            lightningOutline2.lineTo(viewSize / 2 - dip2px(1), viewSize / 2);
            lightningOutline2.close();
            canvas.drawPath(lightningOutline2, symbolPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rotating 270° about the centre of the barLength square turns the horizontal drawing
        // upright inside the view, the cap at the top. Horizontal mode instead centres the bar,
        // e.g. width 100 and bar 80 shift it by 10.
        if (orientation == BatteryOrientation.VERTICAL) {
            canvas.rotate(270f, barLength / 2, barLength / 2);
        } else {
            canvas.rotate(0f, viewSize / 2, viewSize / 2);
            canvas.translate(((getWidth() - barLength) / 2), 0);
        }
        // The transform is applied before save, so restore undoes only what the draw calls change.
        canvas.save();
        // drawOutline must come before drawLevel: on the first draw fullRect is still null, and
        // drawLevel would dereference it.
        drawHead(canvas);
        drawOutline(canvas);
        drawLevel(canvas);
        drawBolt(canvas);
        canvas.restore();
    }

    private void initPaints() {
        // For example, 1 dp at density 1.5 gives 1.5 + 0.5 = 2.0, so 2 px.
        cornerRadius = dip2px(1f);
        padding = dip2px(1f);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);

        symbolPaint = new Paint();
        symbolPaint.setAntiAlias(true);
        symbolPaint.setStyle(Paint.Style.FILL);
        symbolPaint.setColor(Color.WHITE);

        levelPaint = new Paint();
        levelPaint.setAntiAlias(true);
        levelPaint.setStyle(Paint.Style.FILL);
        levelPaint.setColor(Color.rgb(67, 213, 81));
    }

    /**
     * Sweeps from empty to full every 5000 ms without end, restarting at empty, until stopAnim or
     * setValue cancels it.
     */
    public void startAnim() {
        stopAnim();
        animateLoop(0f, 1f, 5000);
    }

    public void setValue(float value) {
        stopAnim();
        this.value = value;
        // Any running animation, the loop included, is stopped first. The fill always animates up
        // from empty over 500 ms; value is expected in 0..1.
        animateTo(0f, value);
    }

    public void setShowNum(boolean showNum) {
        this.showNum = showNum;
        invalidate();
    }

    public void setBatteryOrientation(BatteryOrientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    /**
     * Does nothing before the first animation, so value is then left unchanged. The field is never
     * cleared, so after any animation each call resets value to 0; postInvalidate, unlike
     * invalidate, may be called off the UI thread.
     */
    public void stopAnim() {
        if (animator != null) {
            this.clearAnimation();
            animator.setRepeatCount(0);
            animator.cancel();
            animator.end();
            value = 0f;
            postInvalidate();
        }
    }

    /**
     * Replaces the animator field with a linear 500 ms ramp; each frame copies the animated value
     * into value and invalidates, so onDraw sees every step.
     */
    private ValueAnimator animateTo(float start, float end) {
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(500);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }
        });
        if (!animator.isRunning()) animator.start();
        return animator;
    }

    /**
     * Like animateTo but with the caller's duration and an infinite RESTART repeat, so value jumps
     * back to start after each pass.
     */
    private ValueAnimator animateLoop(float start, float end, long duration) {
        animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }
        });
        if (!animator.isRunning()) animator.start();
        return animator;
    }

    /**
     * The 0.5 added before the int cast rounds non-negative results to the nearest pixel; e.g. 1.5
     * dp at density 2.75 gives 4.125 + 0.5 = 4.625, then 4.
     */
    public int dip2px(float dipValue) {
        float scale = this.getContext().getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Measures the tight bounding box of the drawn glyphs, which can differ from the advance
     * width; a null str throws on str.length().
     */
    public float getFontlength(Paint paint, String str) {
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect.width();
    }

    /**
     * Uses the same tight bounds and returns their height in pixels.
     */
    public float getFontHeight(Paint paint, String str) {
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect.height();
    }
}
