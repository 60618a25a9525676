/*
 * Replacement for the linheimx chart library, which is not served here: only the members the
 * demo screens call.
 */
package com.linheimx.app.library.model;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;

/** An axis: its unit and how its labels are written. */
public class Axis {
    private String unit = "";
    private IValueAdapter valueAdapter = new DefaultValueAdapter(1);

    public String get_unit() {
        return unit;
    }

    public void set_unit(String unit) {
        this.unit = unit;
    }

    public IValueAdapter get_ValueAdapter() {
        return valueAdapter;
    }

    public void set_ValueAdapter(IValueAdapter valueAdapter) {
        this.valueAdapter = valueAdapter;
    }
}
