/*
 * Callback for one temperature value, or a failure as BleException.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

public interface Tmp_CB {
    void onValue_UI(float tmp);

    void onFail_UI(BleException e);
}
