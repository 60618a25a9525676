/*
 * Callback for three axis values plus a temperature, or a failure.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

public interface Value_Tmp_CB {
    void onValue_UI(float x, float y, float z, float tmp);

    void onFail_UI(BleException e);
}
