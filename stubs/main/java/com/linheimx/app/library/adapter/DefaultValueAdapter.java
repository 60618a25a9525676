/*
 * Replacement for the linheimx chart library, which is not served here: only the members the
 * demo screens call.
 */
package com.linheimx.app.library.adapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** A label with a fixed number of decimals, rounded half up: 2 digits turn 1.005 into "1.01". */
public class DefaultValueAdapter implements IValueAdapter {
    private final int digits;

    public DefaultValueAdapter(int digits) {
        this.digits = digits;
    }

    @Override
    public String value2String(double value) {
        return new BigDecimal(Double.toString(value)).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }
}
