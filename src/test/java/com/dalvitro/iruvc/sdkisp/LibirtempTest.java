/*
 * Checks Libirtemp's readings from an 8 × 6 frame of raw values, each the temperature in kelvin
 * times 64, stored as little-endian 16-bit pairs: a point, lines, rectangles and the whole frame,
 * then a line read through a camera. setUp feeds the frame through settempdata before any query.
 * The static uvcCamera set by the last test is cleared after every test, so the other tests read
 * the frame.
 */
package com.dalvitro.iruvc.sdkisp;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.Rect;

import com.dalvitro.iruvc.usb.UVCCamera;
import com.dalvitro.iruvc.utils.Line;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibirtempTest {
    private static final int W = 8, H = 6;
    private Libirtemp libirtemp;

    /** 20 °C everywhere (raw 293.15 * 64), with a 100 °C pixel at (5, 2) and a 0 °C pixel at (1, 4). */
    @Before
    public void setUp() {
        // The index is row * W + column, so raw[2 * W + 5] is the pixel at x 5, y 2.
        int[] raw = new int[W * H];
        java.util.Arrays.fill(raw, kelvin64(20));
        raw[2 * W + 5] = kelvin64(100);
        raw[4 * W + 1] = kelvin64(0);
        byte[] frame = new byte[W * H * 2];
        for (int i = 0; i < raw.length; i++) {
            frame[2 * i] = (byte) raw[i];
            frame[2 * i + 1] = (byte) (raw[i] >> 8);
        }
        libirtemp = new Libirtemp(W, H);
        libirtemp.settempdata(frame);
    }

    @After
    public void noCamera() {
        Libirtemp.uvcCamera = null;
    }

    /**
     * 20 °C gives round(293.15 * 64) = round(18761.6) = 18762; one raw step is 1/64 K, about
     * 0.016, which is inside the 0.02 tolerance.
     */
    private static int kelvin64(double celsius) {
        return (int) Math.round((celsius + 273.15) * 64);
    }

    @Test
    public void pointReadsThePixelInCelsius() {
        Libirtemp.TemperatureSampleResult r = libirtemp.getTemperatureOfPoint(new Point(5, 2));
        assertEquals(100, r.maxTemperature, 0.02);
        assertEquals(Libirtemp.TYPE_POINT, r.type);
    }

    @Test
    public void lineVisitsEveryPixelAndReportsTheExtremes() {
        Libirtemp.TemperatureSampleResult r = libirtemp.getTemperatureOfLine(new Line(new Point(0, 2), new Point(7, 2)));
        assertEquals(100, r.maxTemperature, 0.02);
        assertEquals(20, r.minTemperature, 0.02);
        assertEquals(new Point(5, 2), r.maxTemperaturePixel);
        // Both ends of the row are 20 °C, and the assertion expects the tie to go to (0, 2); the
        // average is (7 * 20 + 100) / 8 = 30.
        assertEquals(new Point(0, 2), r.minTemperaturePixel);
        assertEquals((7 * 20 + 100) / 8.0, r.averageTemperature, 0.02);

        // This 45° line passes clear of both the hot pixel at (5, 2) and the cold one at (1, 4).
        Libirtemp.TemperatureSampleResult diagonal = libirtemp.getTemperatureOfLine(new Line(new Point(3, 0), new Point(0, 3)));
        assertEquals(20, diagonal.maxTemperature, 0.02);
    }

    @Test
    public void rectIsClampedToTheFrameAndGlobalCoversIt() {
        // Rect (0, 0, 4, 5) reaches row 4, and so the 0 °C pixel at (1, 4), but stops short of
        // column 5, where the 100 °C pixel lies.
        Libirtemp.TemperatureSampleResult inside = libirtemp.getTemperatureOfRect(new Rect(0, 0, 4, 5));
        assertEquals(20, inside.maxTemperature, 0.02);
        assertEquals(0, inside.minTemperature, 0.02);
        assertEquals(new Point(1, 4), inside.minTemperaturePixel);

        // Edges beyond the frame are cut to it, leaving rows 3 to 5 across every column; these
        // hold the 0 °C pixel but not the hot one in row 2.
        Libirtemp.TemperatureSampleResult clamped = libirtemp.getTemperatureOfRect(new Rect(-3, 3, 300, 300));
        assertEquals(0, clamped.minTemperature, 0.02);
        assertEquals(20, clamped.maxTemperature, 0.02);

        Libirtemp.TemperatureSampleResult global = libirtemp.getTemperatureOfGlobal();
        assertEquals(100, global.maxTemperature, 0.02);
        assertEquals(new Point(5, 2), global.maxTemperaturePixel);
        assertEquals(0, global.minTemperature, 0.02);
        // 46 pixels at 20, one at 100 and one at 0 give 1020 / 48 = 21.25.
        assertEquals((46 * 20 + 100) / 48.0, global.averageTemperature, 0.02);
    }

    @Test
    public void lineThroughACameraAsksTheDevice() {
        UVCCamera camera = new UVCCamera();
        camera.nativePtr = 1;
        Libirtemp.uvcCamera = camera;
        // Row 96 and x up to 255 lie far outside the 8 × 6 frame, so these extremes can only come
        // from the camera set above.
        Libirtemp.TemperatureSampleResult r = libirtemp.getTemperatureOfLine(new Line(new Point(0, 96), new Point(255, 96)));
        // the stand-in camera's scene: 20 °C rising 1/16 K a column, an 80 °C spot at the centre
        assertEquals(80, r.maxTemperature, 0.1);
        assertEquals(20, r.minTemperature, 0.1);
        assertEquals(new Point(124, 96), r.maxTemperaturePixel);
        assertEquals(new Point(0, 96), r.minTemperaturePixel);
    }
}
