/*
 * Callback for the three per-axis AD modulus values, or a failure.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

public interface ADModulus_CB {
    void onXYZ(float adModulus_x, float adModulus_y, float adModulus_z);

    void onFail_UI(BleException e);
}
