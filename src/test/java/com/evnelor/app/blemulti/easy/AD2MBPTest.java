package com.evnelor.app.blemulti.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnelor.app.blemulti.BleTestSupport;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.MBP_CB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AD2MBPTest extends BleTestSupport {

    @Test
    public void bulkOfA100HzSineGivesItsSpectrumPeakWaveformAndRms() {
        sensor.signalHz = 100;
        sensor.amplitude = 5;
        List<Object> got = new ArrayList<>();
        float[][] spectrum = new float[1][], waveform = new float[1][];
        float[] rms = new float[1];
        Recipe.newInstance(connect()).getBulk_MbpByRaw((byte) 0, false, false, true, new MBP_CB() {
            @Override public void onBoxing_UI(float[] data, XYZ xyz) { waveform[0] = data; got.add(xyz); }
            @Override public void onPinpu_UI(float[] data, XYZ xyz) { spectrum[0] = data; }
            @Override public void onPinpu_Complex_UI(byte[] data, XYZ xyz) { got.add(data.length); }
            @Override public void onMathValue_UI(float value, XYZ xyz) { rms[0] = value; }
            @Override public void onCompleted_UI() { got.add("completed"); }
            @Override public void onFail_UI(BleException e) { got.add(e); }
        });
        await(() -> got.contains("completed"));

        assertEquals(MBP_CB.XYZ.z, got.get(0));
        assertEquals(2048 * 8, got.get(1));
        int peak = 0;
        for (int i = 1; i < spectrum[0].length; i++) {
            if (spectrum[0][i] > spectrum[0][peak]) peak = i;
        }
        assertEquals(100f, peak * 6.25f, 0); // SU100A acceleration: 6.25 Hz a line
        assertEquals(5f, spectrum[0][peak], 0.05);
        float max = 0;
        for (float v : waveform[0]) max = Math.max(max, v);
        assertEquals(5f, max, 0.05);
        assertEquals(5f, rms[0], 0.05); // acceleration is reported as the peak, √2 times the RMS
    }
}
