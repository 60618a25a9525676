/*
 * Callback for the sleep and shutdown times in seconds, or a failure.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

public interface Sleep_CB {
    void onSleepTime_UI(int second);

    void onShutDownTime_UI(int second);

    void onFail_UI(BleException e);
}
