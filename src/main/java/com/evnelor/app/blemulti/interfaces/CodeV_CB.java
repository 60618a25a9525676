/*
 * Callback for a firmware version string with an integer product code, or a failure.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

public interface CodeV_CB {
    void onVersionCode_UI(String codeVersion, int productCode);

    void onFail_UI(BleException e);
}
