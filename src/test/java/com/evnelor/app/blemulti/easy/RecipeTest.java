/*
 * Checks Recipe against the simulated sensor from BleTestSupport. Each Recipe call hands its
 * result to a Got, and the test reads it with take() or takeList() before making the next call, so
 * results are matched strictly in call order. One test reads the device settings and checks that
 * each accepted setter changes the next read, while bad input yields a message that starts with
 * "FAIL ". The others cover sampled values per signal type, the temperature coefficient, the
 * SU100T channel setup and the static peak/RMS conversion.
 */
package com.evnelor.app.blemulti.easy;

import static org.junit.Assert.assertEquals;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.BleTestSupport;
import com.evnelor.app.blemulti.Got;
import com.evnelor.app.blemulti.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecipeTest extends BleTestSupport {
    /**
     * Ratio of RMS to peak for a sine wave, about 0.7071: a peak of 2 gives an RMS of about 1.414.
     */
    private static final double RMS = 1 / Math.sqrt(2);

    @Test
    public void deviceInfoIsReadAndEachSetterChangesTheNextRead() {
        BleDevice device = connect();
        Recipe recipe = Recipe.newInstance(device);
        Got got = new Got();

        // The serial read back here is the sensor's default; later reads reflect only the setters
        // that reported success.
        recipe.getSN(got);
        assertEquals("SN000000001", got.take());
        // A serial of eleven zero bytes is refused with the set-failed message, while eleven ASCII
        // characters are accepted and read back.
        recipe.setSN(new byte[11], got);
        assertEquals("FAIL 设置失败！", got.take());
        recipe.setSN("SN123456789".getBytes(), got);
        assertEquals("设置成功！", got.take());
        recipe.getSN(got);
        assertEquals("SN123456789", got.take());

        recipe.getModulus(got);
        assertEquals(1000f, got.take());
        // A modulus of 0 is refused with the write-failed message; 500 is accepted and the next
        // read returns it.
        recipe.setModulus(0f, got);
        assertEquals("FAIL 写入失败！", got.take());
        recipe.setModulus(500f, got);
        assertEquals("写入成功！", got.take());
        recipe.getModulus(got);
        assertEquals(500f, got.take());

        recipe.setBleName("XMG-02", got);
        assertEquals("名字写入成功！", got.take());
        // A name that was written successfully also becomes the name the BleDevice reports.
        assertEquals("XMG-02", device.getDeviceName());
        // This name is 25 bytes long, so the write is refused.
        recipe.setBleName("NAME-LONGER-THAN-20-BYTES", got);
        assertEquals("FAIL 名字写入失败！", got.take());

        recipe.getSleepTime(got);
        // Sleep times come back as a two-element list of integers: the defaults first, then the
        // pair that was just set.
        assertEquals(Arrays.asList(300, 1800), got.take());
        recipe.setSleepTime(60, 600, got);
        assertEquals("设置成功！", got.take());
        recipe.getSleepTime(got);
        assertEquals(Arrays.asList(60, 600), got.take());

        recipe.getSpeed(got);
        assertEquals(1480f, got.take());
        recipe.getBattery(got);
        assertEquals(0.875f, got.take());
        recipe.getProductId(got);
        assertEquals(Product.SU100A, got.take());
        recipe.getSolidVersion(got);
        assertEquals("1.0.3", got.take());
        recipe.getCodeVersion(got);
        // The code version is reported both as text and as a number.
        assertEquals(Arrays.asList("1.0.3", 10003), got.take());
        recipe.getHardVersion(got);
        assertEquals("01020000", got.take());
        recipe.Fix_E(got);
        assertEquals("state: 0", got.take());
    }

    @Test
    public void sampledValuesFollowTheSignalTypeAndTemperatureTakesItsCoefficient() {
        Recipe recipe = Recipe.newInstance(connect());
        Got got = new Got();
        // a is the amplitude of the simulated signal and w is its angular frequency, 2π times
        // signalHz.
        double a = sensor.amplitude, w = 2 * Math.PI * sensor.signalHz;
        // Expected value per type index: 0 is the RMS of a; 1 is a/w scaled by 1000, taken at RMS;
        // 2 is twice a/w² scaled by 1e6; 3 is a quarter of type 0.
        double[] expected = {a * RMS, a / w * 1000 * RMS, 2 * a / (w * w) * 1e6, a * RMS / 4};
        for (byte type = 0; type < 4; type++) {
            recipe.getValue_Z(type, false, got);
            List<Object> xyz = got.takeList();
            // getValue_Z leaves slot 0 at 0; slot 2 carries Z, checked with a relative tolerance
            // of 1e-4.
            assertEquals(0f, xyz.get(0));
            assertEquals(expected[type], (Float) xyz.get(2), expected[type] * 1e-4);
        }

        recipe.getTmp(got);
        assertEquals(36.5f, (Float) got.take(), 1e-4);
        // setTempCoef takes no callback, and later temperature reads are scaled by it: 36.5 × 0.9
        // = 32.85.
        recipe.setTempCoef(0.9f);
        // Type -60 makes slot 2 carry the scaled temperature instead of a vibration value.
        recipe.getValue_Z((byte) -60, false, got);
        assertEquals(36.5f * 0.9f, (Float) got.takeList().get(2), 1e-4);
        recipe.getTmp(got);
        assertEquals(36.5f * 0.9f, (Float) got.take(), 1e-4);

        // getValue_Z_Tmp returns Z in slot 2 and the scaled temperature in slot 3.
        recipe.getValue_Z_Tmp((byte) 0, false, got);
        List<Object> zTmp = got.takeList();
        assertEquals(a * RMS, (Float) zTmp.get(2), 1e-4);
        assertEquals(36.5f * 0.9f, (Float) zTmp.get(3), 1e-4);
    }

    @Test
    public void su100tSetsTheChannelsBeforeSamplingXyz() {
        // The product name must be set before connect(), because the device reports SU100T only
        // after it connects.
        sensor.productName = "SU100T";
        BleDevice device = connect();
        assertEquals(Product.SU100T, device.getProduct());
        Got got = new Got();
        double a = sensor.amplitude * RMS;

        Recipe.newInstance(device).SU100T_getValue_XYZ((byte) 0, true, true, true, true, got);
        List<Object> xyz = got.takeList();
        // The simulated sensor gives X 0.3 and Y 0.6 of the Z value, so each axis lands in its own
        // slot.
        assertEquals(0.3 * a, (Float) xyz.get(0), 1e-4);
        assertEquals(0.6 * a, (Float) xyz.get(1), 1e-4);
        assertEquals(a, (Float) xyz.get(2), 1e-4);
        // The mask 7, binary 111, shows that three channels were switched on before sampling.
        assertEquals(7, sensor.channelMask);

        Recipe.newInstance(device).SU100T_getValue_XYZ_Tmp((byte) 0, true, false, false, false, got);
        // With only the first flag set, the call reports an Exception whose message is "fail"
        // instead of a list.
        assertEquals("fail", ((Exception) got.take()).getMessage());
    }

    @Test
    public void characterValuesConvertBetweenPeakPeakToPeakAndRms() {
        // Worked conversions: source 0 acts as a peak (2 → peak-to-peak 4), source 1 as RMS (1 →
        // peak √2, peak-to-peak 2√2), and sources 2 and 3 as peak-to-peak (2 → peak 1, RMS 1/√2).
        assertEquals(4f, Recipe.Cal_CharacterValue(Recipe.TYPE_PeakPeak, (byte) 0, 2f), 1e-6);
        assertEquals(Math.sqrt(2), Recipe.Cal_CharacterValue(Recipe.TYPE_Peak, (byte) 1, 1f), 1e-6);
        assertEquals(2 * Math.sqrt(2), Recipe.Cal_CharacterValue(Recipe.TYPE_PeakPeak, (byte) 1, 1f), 1e-5);
        assertEquals(1f, Recipe.Cal_CharacterValue(Recipe.TYPE_Peak, (byte) 2, 2f), 1e-6);
        assertEquals(1 / Math.sqrt(2), Recipe.Cal_CharacterValue(Recipe.TYPE_Virtual, (byte) 3, 2f), 1e-6);
        // An unknown source type (5) or target type (7) gives negative infinity.
        assertEquals(Float.NEGATIVE_INFINITY, Recipe.Cal_CharacterValue(Recipe.TYPE_Peak, (byte) 5, 2f), 0);
        assertEquals(Float.NEGATIVE_INFINITY, Recipe.Cal_CharacterValue(7, (byte) 0, 2f), 0);
    }
}
