package com.dalvitro.sdk.i2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class I2cCmdTest {
    private final I2cCmd cmd = I2cCmd.getInstance("/dev/i2c-0", 0x3c);

    /** A frame where every pixel has the same little-endian raw value. */
    private static byte[] frame(int width, int height, int raw) {
        byte[] data = new byte[width * height * 2];
        for (int i = 0; i < width * height; i++) {
            data[2 * i] = (byte) raw;
            data[2 * i + 1] = (byte) (raw >> 8);
        }
        return data;
    }

    @Test
    public void settersAreReadBackAndInfoComesFromTheModule() {
        assertEquals(0, cmd.setTempeDetectorParam(I2cCmd.TPD_PROP_EMS, (char) 120));
        assertEquals(120, cmd.getTempeDetectorParam(I2cCmd.TPD_PROP_EMS));
        assertEquals(0, cmd.setImageParams(I2cCmd.IMAGE_PROP_LEVEL_CONTRAST, (char) 77));
        assertEquals(77, cmd.getImageParams(I2cCmd.IMAGE_PROP_LEVEL_CONTRAST));
        // -1 comes back as 65535, so the shutter parameter is kept as an unsigned 16-bit value.
        cmd.setAutoShutterParameter(I2cCmd.SHUTTER_PROP_MAX_INTERVAL, -1);
        assertEquals(65535, cmd.getAutoShutterParameter(I2cCmd.SHUTTER_PROP_MAX_INTERVAL));
        assertEquals(0, cmd.setPseudoColor(0, I2cCmd.PSEUDO_COLOR_MODE_3));
        assertEquals(I2cCmd.PSEUDO_COLOR_MODE_3, cmd.getPseudoColor(0));
        assertEquals(-1, cmd.setPseudoColor(0, I2cCmd.PSEUDO_COLOR_MODE_GUARD));

        // Loading the image defaults puts contrast back to 128 but leaves TPD_PROP_EMS at 120, so
        // only the selected group is reset.
        assertEquals(0, cmd.loadDefaultParams(I2cCmd.PROP_SEL_IMAGE));
        assertEquals(128, cmd.getImageParams(I2cCmd.IMAGE_PROP_LEVEL_CONTRAST));
        assertEquals(120, cmd.getTempeDetectorParam(I2cCmd.TPD_PROP_EMS));

        assertEquals(0, cmd.addDeadPixel(3, 4));
        assertEquals(0, cmd.removeDeadPixel(3, 4));
        // Removing a pixel no longer listed, or stopping a preview already stopped, fails with -1.
        assertEquals(-1, cmd.removeDeadPixel(3, 4));
        assertEquals(0, cmd.startPreview(0, 0, 256, 192, 25, 0));
        assertEquals(0, cmd.stopPreview(0));
        assertEquals(-1, cmd.stopPreview(0));

        assertTrue(cmd.getIRSensorInfo(I2cCmd.DEV_INFO_GET_SN).startsWith("SN"));
        assertEquals("", cmd.getIRSensorInfo(99));
        // the stand-in scene's 80 °C spot, in whole kelvin after the shift
        assertEquals(353f, cmd.getCurrentFrameMaxTemperature(), 0);
        // 293 K is 20 °C with the fraction of 293.15 dropped, as for the 353 K maximum.
        assertEquals(293f, cmd.getPointTemperatureInfo(0, 0), 0);
    }

    @Test
    public void autoGainSwitchesAfterEnoughHotFramesThenWaits() {
        cmd.setTempeDetectorParam(I2cCmd.TPD_PROP_GAIN_SEL, (char) 1);
        I2cCmd.GainSwitch gs = new I2cCmd.GainSwitch();
        gs.frameWidth = 16;
        gs.frameHeight = 12;
        // 0x6500 is 25856 raw, which is 404 K, about 131 °C, in the times-64 encoding.
        gs.frameData = frame(16, 12, 0x6500);
        gs.switchFrameCnt = 2;
        gs.waitingFrameCnt = 3;
        // With switchFrameCnt 2, two hot frames only count up, and gain select stays 1.
        for (int i = 0; i < 2; i++) cmd.autoGainSwitch(gs);
        assertEquals(1, cmd.getTempeDetectorParam(I2cCmd.TPD_PROP_GAIN_SEL));
        cmd.autoGainSwitch(gs); // third hot frame: more than switchFrameCnt
        assertEquals(0, cmd.getTempeDetectorParam(I2cCmd.TPD_PROP_GAIN_SEL));

        gs.frameData = frame(16, 12, 0x5000); // cold from now on
        for (int i = 0; i < 4; i++) cmd.autoGainSwitch(gs); // waiting: nothing is detected
        // Counting starts again after the wait: two cold frames leave gain select at 0, and the
        // next one, the seventh since the switch, moves it to 1.
        for (int i = 0; i < 2; i++) cmd.autoGainSwitch(gs);
        assertEquals(0, cmd.getTempeDetectorParam(I2cCmd.TPD_PROP_GAIN_SEL));
        cmd.autoGainSwitch(gs);
        assertEquals(1, cmd.getTempeDetectorParam(I2cCmd.TPD_PROP_GAIN_SEL));

        gs.frameData = null;
        assertEquals(0, cmd.autoGainSwitch(gs)); // still waiting after the switch
    }

    @Test
    public void overTemperatureClosesTheShutterAndReopensItAfterFrameCloseCount() {
        cmd.setTempeDetectorParam(I2cCmd.TPD_PROP_GAIN_SEL, (char) 0);
        I2cCmd.TemperatureProtection p = new I2cCmd.TemperatureProtection();
        p.frameWidth = 16;
        p.frameHeight = 12;
        p.frameDetectCount = 0.5f;
        p.frameDetectLowTempterature = 100;
        p.frameDetectHighTempterature = 400;
        p.frameCloseCount = 25;
        p.switchFlag = true;
        // The sensor temperature with the shutter open, read before any hot frame, is the
        // reference for telling closed from open.
        int sensorOpen = cmd.getCurrentSensorTemperature();

        // (150 + 273.15) * 64 = 27081.6, cast down to 27081; 150 °C is above
        // frameDetectLowTempterature 100 while gain select is 0.
        p.frameData = frame(16, 12, (int) ((150 + 273.15) * 64)); // over the low-gain limit
        for (int i = 0; i < 10; i++) cmd.overTemperatureProtection(p);
        assertTrue(cmd.getCurrentSensorTemperature() != sensorOpen); // the shutter is closed

        p.frameData = frame(16, 12, (int) ((30 + 273.15) * 64));
        for (int i = 0; i < 10; i++) cmd.overTemperatureProtection(p); // count 20: not past 25 yet
        assertTrue(cmd.getCurrentSensorTemperature() != sensorOpen);
        // Thirty frames in all are past frameCloseCount 25, so the shutter reopens and the sensor
        // temperature returns to its open reading.
        for (int i = 0; i < 10; i++) cmd.overTemperatureProtection(p);
        assertEquals(sensorOpen, cmd.getCurrentSensorTemperature());
    }
}
