/*
 * Replacement for the linheimx chart library, which is not served here: only the members the
 * demo screens call.
 */
package com.linheimx.app.library.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of one line and their bounds. Adding a point widens the bounds to cover it; the Y
 * bounds can also be set, to leave room around the points.
 */
public class Line {
    private final List<Entry> entries = new ArrayList<>();
    private boolean drawCircle = true;
    private float circleR = 3;
    private double mXMin = Double.MAX_VALUE, mXMax = -Double.MAX_VALUE;
    private double mYMin = Double.MAX_VALUE, mYMax = -Double.MAX_VALUE;

    public void addEntry(Entry entry) {
        if (entries.isEmpty()) {
            mXMin = mXMax = entry.getX();
            mYMin = mYMax = entry.getY();
        }
        entries.add(entry);
        mXMin = Math.min(mXMin, entry.getX());
        mXMax = Math.max(mXMax, entry.getX());
        mYMin = Math.min(mYMin, entry.getY());
        mYMax = Math.max(mYMax, entry.getY());
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public boolean isDrawCircle() {
        return drawCircle;
    }

    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
    }

    public float getCircleR() {
        return circleR;
    }

    public void setCircleR(float circleR) {
        this.circleR = circleR;
    }

    public double getmXMin() {
        return mXMin;
    }

    public double getmXMax() {
        return mXMax;
    }

    public double getmYMin() {
        return mYMin;
    }

    public void setmYMin(double mYMin) {
        this.mYMin = mYMin;
    }

    public double getmYMax() {
        return mYMax;
    }

    public void setmYMax(double mYMax) {
        this.mYMax = mYMax;
    }
}
