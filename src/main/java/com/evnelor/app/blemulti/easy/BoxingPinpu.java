package com.evnelor.app.blemulti.easy;

import java.io.Serializable;

/**
 * One bulk read of a signal: waveform (boxing), spectrum (pinpu) and the spectrum's complex bins.
 */
public class BoxingPinpu implements Serializable {
    private static final long serialVersionUID = 1L;
    public float[] boxing;
    public float[] pinpu;
    public byte[] pinpu_cx;
}
