/*
 * Checks the FFT and its inverse on a 64-point signal, and checks that a length which is not a
 * power of two is refused.
 */
package com.evnelor.app.blemulti.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFTTest {

    @Test
    public void aCosineLandsInItsBinsAndIfftGivesTheSignalBack() {
        int n = 64;
        Complex[] x = new Complex[n];
        for (int i = 0; i < n; i++) {
            x[i] = new Complex(3 * Math.cos(2 * Math.PI * 5 * i / n) + 1, 0);
        }
        Complex[] spectrum = FFT.fft(x);
        // The signal is 1 + 3·cos(2π·5i/64). Bin 0 holds the offset times n, which is 64, and bins
        // 5 and 59 each hold 3·64/2 = 96.
        assertEquals(n, spectrum[0].abs(), 1e-9);
        assertEquals(3 * n / 2.0, spectrum[5].abs(), 1e-9);
        assertEquals(3 * n / 2.0, spectrum[n - 5].abs(), 1e-9);
        // A neighbouring bin stays at 0, because exactly 5 cycles fit in 64 samples.
        assertEquals(0, spectrum[6].abs(), 1e-9);
        Complex[] back = FFT.ifft(spectrum);
        for (int i = 0; i < n; i++) {
            assertEquals(x[i].re(), back[i].re(), 1e-9);
            assertEquals(0, back[i].im(), 1e-9);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void lengthsThatAreNotAPowerOfTwoAreRefused() {
        FFT.fft(new Complex[]{new Complex(1, 0), new Complex(1, 0), new Complex(1, 0)});
    }
}
