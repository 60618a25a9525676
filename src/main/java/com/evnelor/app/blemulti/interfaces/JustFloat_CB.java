/*
 * Callback for one float result, or a failure as BleException.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

public interface JustFloat_CB {
    void onValue_UI(float value);

    void onFail_UI(BleException e);
}
