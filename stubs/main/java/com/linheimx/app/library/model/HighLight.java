/*
 * Replacement for the linheimx chart library, which is not served here: only the members the
 * demo screens call.
 */
package com.linheimx.app.library.model;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;

/** The label of the point nearest a touch, when enabled. */
public class HighLight {
    private boolean enable;
    private IValueAdapter xValueAdapter = new DefaultValueAdapter(1);
    private IValueAdapter yValueAdapter = new DefaultValueAdapter(1);

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public IValueAdapter getxValueAdapter() {
        return xValueAdapter;
    }

    public void setxValueAdapter(IValueAdapter xValueAdapter) {
        this.xValueAdapter = xValueAdapter;
    }

    public IValueAdapter getyValueAdapter() {
        return yValueAdapter;
    }

    public void setyValueAdapter(IValueAdapter yValueAdapter) {
        this.yValueAdapter = yValueAdapter;
    }
}
