/*
 * Callback that gets sampled AD data per axis, then completion, or a failure.
 */
package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

public interface AD_CB {
    void onDataX(float[] adFs);

    void onDataY(float[] adFs);

    void onDataZ(float[] adFs);

    void onCompleted();

    void onFail_UI(BleException e);
}
