/*
 * Callback for one modulus value, or a failure with its BleException.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

public interface Modulus_CB {
    void onModulus_UI(float modulus);

    void onFail_UI(BleException e);
}
