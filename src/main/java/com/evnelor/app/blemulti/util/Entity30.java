package com.evnelor.app.blemulti.util;

/**
 * One trend value and when it was taken; saved as JSON.
 */
public class Entity30 {
    private long date;
    private float f;

    public Entity30(long date, float f) {
        this.date = date;
        this.f = f;
    }

    public long getDate() {
        return date;
    }

    public float getF() {
        return f;
    }
}
