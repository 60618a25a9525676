/*
 * Callback for a battery reading as a float, or a failure.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

public interface Battery_CB {
    void onBattery_UI(float battery);

    void onFail_UI(BleException e);
}
