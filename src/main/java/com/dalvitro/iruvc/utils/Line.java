package com.dalvitro.iruvc.utils;

import android.graphics.Point;

/**
 * A line on the frame, from start to end in pixel coordinates.
 */
public class Line {
    public Point start;
    public Point end;

    public Line(Point start, Point end) {
        this.start = start;
        this.end = end;
    }
}
