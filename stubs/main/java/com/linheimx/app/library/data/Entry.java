/*
 * Replacement for the linheimx chart library, which is not served here: only the members the
 * demo screens call.
 */
package com.linheimx.app.library.data;

/** One point of a line. */
public class Entry {
    private final double x;
    private final double y;

    public Entry(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
