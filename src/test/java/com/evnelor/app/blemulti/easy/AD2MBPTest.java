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
    /**
     * Holds events in arrival order. The tests index it as an axis, then a length, for each block,
     * followed by "completed".
     */
    private final List<Object> got = new ArrayList<>();
    private float[] spectrum, waveform;
    private float rms;

    /** A bulk of the given signal type and axes, as the demo's spectrum tab asks it. */
    private void bulk(byte type, boolean y, boolean z) {
        Recipe.newInstance(connect()).getBulk_MbpByRaw(type, false, y, z, new MBP_CB() {
            @Override public void onBoxing_UI(float[] data, XYZ xyz) { waveform = data; got.add(xyz); }
            @Override public void onPinpu_UI(float[] data, XYZ xyz) { spectrum = data; }
            @Override public void onPinpu_Complex_UI(byte[] data, XYZ xyz) { got.add(data.length); }
            @Override public void onMathValue_UI(float value, XYZ xyz) { rms = value; }
            @Override public void onCompleted_UI() { got.add("completed"); }
            @Override public void onFail_UI(BleException e) { got.add(e); }
        });
        await(() -> got.contains("completed") || got.stream().anyMatch(o -> o instanceof BleException));
    }

    /**
     * Largest sample of the last waveform. It starts at 0, so a waveform whose values are all
     * negative gives 0.
     */
    private float waveformPeak() {
        float max = 0;
        for (float v : waveform) max = Math.max(max, v);
        return max;
    }

    @Test
    public void bulkOfA100HzSineGivesItsSpectrumPeakWaveformAndRms() {
        sensor.signalHz = 100;
        sensor.amplitude = 5;
        bulk((byte) 0, false, true);

        assertEquals(MBP_CB.XYZ.z, got.get(0));
        // The second event is the byte length of the complex spectrum.
        assertEquals(2048 * 8, got.get(1));
        int peak = 0;
        for (int i = 1; i < spectrum.length; i++) {
            if (spectrum[i] > spectrum[peak]) peak = i;
        }
        assertEquals(100f, peak * 6.25f, 0); // SU100A acceleration: 6.25 Hz a line
        assertEquals(5f, spectrum[peak], 0.05);
        assertEquals(5f, waveformPeak(), 0.05);
        assertEquals(5f, rms, 0.05); // acceleration is reported as the peak, √2 times the RMS
    }

    @Test
    public void velocityIsTheRmsOfItsSpectrumAndKeepsA10HzWaveWhole() {
        sensor.signalHz = 100;
        sensor.amplitude = 5;
        bulk((byte) 1, false, true);
        // 5 / (2π·100) · 1000 ≈ 7.96, the peak of the integrated sine. Its RMS is about 5.63.
        double peak = 5 / (2 * Math.PI * 100) * 1000; // mm/s
        assertEquals(peak, waveformPeak(), 0.01);
        assertEquals(peak / Math.sqrt(2), rms, 0.01);

        got.clear();
        sensor.signalHz = 10; // the lowest line kept
        bulk((byte) 1, false, true);
        // At 10 Hz the expected peak is ten times larger, about 79.6.
        assertEquals(5 / (2 * Math.PI * 10) * 1000, waveformPeak(), 0.01);
    }

    @Test
    public void yAndZWithoutXEachTakeTheirOwnBlock() {
        sensor.channelMask = 6; // the sensor sends Y and Z
        bulk((byte) 0, true, true);
        // With X off, Y's block comes first and Z's second, each adding an axis and a length. That
        // makes "completed" the fifth event.
        assertEquals(MBP_CB.XYZ.y, got.get(0));
        assertEquals(MBP_CB.XYZ.z, got.get(2));
        assertEquals("completed", got.get(4));
        assertEquals(5f, waveformPeak(), 0.05); // Z's, after Y's 3
    }

    @Test
    public void su100tScalesBothHalvesOfTheSpectrumAlike() {
        sensor.productName = "SU100T";
        sensor.signalHz = 200;
        sensor.amplitude = 5;
        bulk((byte) 0, false, true);
        assertEquals(5 * 1.01488f, rms, 0.001); // Z's table entry for 200 Hz
        assertEquals(5 * 1.01488f, waveformPeak(), 0.001);
    }
}
