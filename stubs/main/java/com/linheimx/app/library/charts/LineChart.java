/*
 * Replacement for the linheimx chart library, which is not served here: only the members the
 * demo screens call.
 */
package com.linheimx.app.library.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.model.XAxis;
import com.linheimx.app.library.model.YAxis;
import com.linheimx.app.library.utils.RectD;

/**
 * A line chart: axes with labels and units, the lines inside the current viewport (the data's
 * bounds unless set), circles on the points of lines that ask for them, and, when the highlight
 * is enabled, the label of the point nearest a touch.
 */
public class LineChart extends View {
    private static final int PAD = 60;
    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final HighLight highLight = new HighLight();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Lines lines = new Lines();
    private RectD viewPort = new RectD(0, 1, 1, 0);
    private Entry highlighted;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis get_XAxis() {
        return xAxis;
    }

    public YAxis get_YAxis() {
        return yAxis;
    }

    public HighLight get_HighLight() {
        return highLight;
    }

    public void setLines(Lines lines) {
        this.lines = lines;
        notifyDataChanged();
    }

    public Lines getlines() {
        return lines;
    }

    public void clearData() {
        lines = new Lines();
        highlighted = null;
        notifyDataChanged();
    }

    /** Fits the viewport to the bounds of every line. */
    public void notifyDataChanged() {
        double l = Double.MAX_VALUE, r = -Double.MAX_VALUE, b = Double.MAX_VALUE, t = -Double.MAX_VALUE;
        for (Line line : lines.getLines()) {
            if (line.getEntries().isEmpty()) continue;
            l = Math.min(l, line.getmXMin());
            r = Math.max(r, line.getmXMax());
            b = Math.min(b, line.getmYMin());
            t = Math.max(t, line.getmYMax());
        }
        viewPort = l > r ? new RectD(0, 1, 1, 0) : new RectD(l, t == b ? t + 1 : t, r == l ? l + 1 : r, b);
        invalidate();
    }

    public RectD get_currentViewPort() {
        return new RectD(viewPort.left, viewPort.top, viewPort.right, viewPort.bottom);
    }

    public void set_currentViewPort(RectD rect) {
        viewPort = rect;
        invalidate();
    }

    private float px(double x) {
        return (float) (PAD + (x - viewPort.left) / (viewPort.right - viewPort.left) * (getWidth() - 2 * PAD));
    }

    private float py(double y) {
        return (float) (getHeight() - PAD - (y - viewPort.bottom) / (viewPort.top - viewPort.bottom) * (getHeight() - 2 * PAD));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(PAD, PAD, PAD, getHeight() - PAD, paint);
        canvas.drawLine(PAD, getHeight() - PAD, getWidth() - PAD, getHeight() - PAD, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(20);
        for (int i = 0; i <= 4; i++) {
            double x = viewPort.left + (viewPort.right - viewPort.left) * i / 4;
            double y = viewPort.bottom + (viewPort.top - viewPort.bottom) * i / 4;
            canvas.drawText(xAxis.get_ValueAdapter().value2String(x), px(x) - 15, getHeight() - PAD + 25, paint);
            canvas.drawText(yAxis.get_ValueAdapter().value2String(y), 2, py(y), paint);
        }
        canvas.drawText(xAxis.get_unit(), getWidth() - PAD, getHeight() - 10, paint);
        canvas.drawText(yAxis.get_unit(), 2, PAD - 20, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        for (Line line : lines.getLines()) {
            Path path = new Path();
            boolean first = true;
            for (Entry e : line.getEntries()) {
                if (e.getX() < viewPort.left || e.getX() > viewPort.right) continue;
                if (first) path.moveTo(px(e.getX()), py(e.getY()));
                else path.lineTo(px(e.getX()), py(e.getY()));
                first = false;
                if (line.isDrawCircle()) canvas.drawCircle(px(e.getX()), py(e.getY()), line.getCircleR(), paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (highLight.isEnable() && highlighted != null) {
            paint.setColor(Color.RED);
            canvas.drawText(highLight.getxValueAdapter().value2String(highlighted.getX()) + " "
                    + highLight.getyValueAdapter().value2String(highlighted.getY()), PAD + 10, PAD, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highLight.isEnable()) return false;
        double best = Double.MAX_VALUE;
        for (Line line : lines.getLines()) {
            for (Entry e : line.getEntries()) {
                double d = Math.abs(px(e.getX()) - event.getX());
                if (d < best) {
                    best = d;
                    highlighted = e;
                }
            }
        }
        invalidate();
        return true;
    }
}
