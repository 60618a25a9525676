package com.evnelor.app.blemulti.interfaces;

import com.evnelor.app.blemulti.exception.BleException;

/**
 * Results of a bulk read, per axis: waveform (boxing), spectrum (pinpu), the spectrum's complex
 * bins and the RMS value.
 */
public interface MBP_CB {
    enum XYZ {x, y, z}

    void onBoxing_UI(float[] data, XYZ xyz);

    void onPinpu_UI(float[] data, XYZ xyz);

    void onPinpu_Complex_UI(byte[] data, XYZ xyz);

    void onMathValue_UI(float value, XYZ xyz);

    void onCompleted_UI();

    void onFail_UI(BleException e);
}
