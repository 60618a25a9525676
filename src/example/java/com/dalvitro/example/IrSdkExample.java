/*
 * Runs the IR SDK on frames it builds itself. It loads a Libirtemp with a 25 °C frame that has a
 * 60 °C centre square and prints point, line, rect and global samples, then repeats the line query
 * with a camera handle set. It then opens an I2cCmd on an I2C bus and address and prints the
 * module's info strings and the results of its preview, colour, detector and dead-pixel commands.
 * Last, it feeds repeated uniform frames to autoGainSwitch and overTemperatureProtection, printing
 * the gain after each call and the sensor temperature after each run.
 */
package com.dalvitro.example;

import android.graphics.Point;
import android.graphics.Rect;

import com.dalvitro.iruvc.sdkisp.Libirtemp;
import com.dalvitro.iruvc.usb.UVCCamera;
import com.dalvitro.iruvc.utils.Line;
import com.dalvitro.sdk.i2c.I2cCmd;

/**
 * The IR SDK's example: temperatures of a frame it builds, then the camera module's commands,
 * automatic gain switching across frames and over-temperature protection.
 */
public class IrSdkExample {
    /**
     * Frame size in pixels; every frame buffer is WIDTH * HEIGHT * 2 bytes, 98304 here, and the
     * GainSwitch and TemperatureProtection settings below repeat these sizes.
     */
    private static final int WIDTH = 256, HEIGHT = 192;

    public static void main(String[] args) {
        Libirtemp libirtemp = new Libirtemp(WIDTH, HEIGHT);
        // The samples below read this frame, so it has to be set first: 25 °C everywhere except
        // the 60 °C square at the centre.
        libirtemp.settempdata(frame(25, 60));
        print("point (128, 96)", libirtemp.getTemperatureOfPoint(new Point(128, 96)));
        print("line (0, 96)-(255, 96)", libirtemp.getTemperatureOfLine(new Line(new Point(0, 96), new Point(255, 96))));
        print("rect (100, 80)-(400, 300)", libirtemp.getTemperatureOfRect(new Rect(100, 80, 400, 300)));
        print("global", libirtemp.getTemperatureOfGlobal());
        UVCCamera camera = new UVCCamera();
        // A non-zero handle means an open camera, which Libirtemp reads to ask the device for the
        // line's temperatures.
        camera.nativePtr = 1;
        Libirtemp.uvcCamera = camera;
        print("camera line (0, 96)-(255, 96)", libirtemp.getTemperatureOfLine(new Line(new Point(0, 96), new Point(255, 96))));
        // Cleared again so that later Libirtemp queries, which share this static field, see no
        // open camera.
        Libirtemp.uvcCamera = null;

        I2cCmd cmd = I2cCmd.getInstance("/dev/i2c-0", 0x3c);
        System.out.println("chip id: " + cmd.getIRSensorInfo(I2cCmd.DEV_INFO_CHIP_ID).trim());
        System.out.println("ir info: " + cmd.getIRSensorInfo(I2cCmd.DEV_INFO_IR_INFO).trim());
        System.out.println("sn: " + cmd.getIRSensorInfo(I2cCmd.DEV_INFO_GET_SN).trim());
        System.out.println("startPreview: " + cmd.startPreview(0, 0, WIDTH, HEIGHT, 25, 0));
        System.out.println("setPseudoColor(0, 3): " + cmd.setPseudoColor(0, I2cCmd.PSEUDO_COLOR_MODE_3) + ", now " + cmd.getPseudoColor(0));
        System.out.println("setTempeDetectorParam(EMS, 120): " + cmd.setTempeDetectorParam(I2cCmd.TPD_PROP_EMS, (char) 120)
                + ", now " + cmd.getTempeDetectorParam(I2cCmd.TPD_PROP_EMS));
        System.out.println("addDeadPixel(3, 4): " + cmd.addDeadPixel(3, 4));
        System.out.println("point (128, 96) on the module: " + cmd.getPointTemperatureInfo(128, 96) + " K");
        System.out.println("frame min/max on the module: " + cmd.getCurrentFrameMinTemperature() + " / "
                + cmd.getCurrentFrameMaxTemperature() + " K");

        // The gain selection starts at 1 before the loop, so each printed value shows whether
        // autoGainSwitch has moved it from that start.
        cmd.setTempeDetectorParam(I2cCmd.TPD_PROP_GAIN_SEL, (char) 1);
        I2cCmd.GainSwitch gain = new I2cCmd.GainSwitch();
        gain.frameWidth = WIDTH;
        gain.frameHeight = HEIGHT;
        // A uniform 130 °C frame, where every pixel's raw value is (130 + 273.15) * 64 rounded,
        // 25802.
        gain.frameData = frame(130, 130);
        gain.switchFrameCnt = 3;
        gain.waitingFrameCnt = 5;
        // Five hot frames, one autoGainSwitch call each, with the gain printed after every call,
        // so the call at which it changes can be compared with switchFrameCnt 3 and
        // waitingFrameCnt 5.
        for (int i = 1; i <= 5; i++) {
            cmd.autoGainSwitch(gain);
            System.out.println("hot frame " + i + ": gain " + cmd.getTempeDetectorParam(I2cCmd.TPD_PROP_GAIN_SEL));
        }

        I2cCmd.TemperatureProtection protection = new I2cCmd.TemperatureProtection();
        protection.frameWidth = WIDTH;
        protection.frameHeight = HEIGHT;
        protection.frameDetectCount = 0.5f;
        protection.frameDetectLowTempterature = 100;
        protection.frameDetectHighTempterature = 400;
        protection.frameCloseCount = 20;
        protection.switchFlag = true;
        protection.frameData = frame(150, 150);
        // Ten calls on a uniform 150 °C frame, raw 27082 per pixel.
        for (int i = 0; i < 10; i++) cmd.overTemperatureProtection(protection);
        System.out.println("after 10 over-exposed frames, sensor " + cmd.getCurrentSensorTemperature());
        protection.frameData = frame(25, 25);
        // The same settings on a 25 °C frame, for exactly frameCloseCount (20) calls, before the
        // sensor temperature is printed again.
        for (int i = 0; i < 20; i++) cmd.overTemperatureProtection(protection);
        System.out.println("after 20 normal frames, sensor " + cmd.getCurrentSensorTemperature());
    }

    /** A frame at background °C with a hot 20 x 20 square at the centre. */
    private static byte[] frame(double background, double spot) {
        // Two bytes per pixel, row by row.
        byte[] data = new byte[WIDTH * HEIGHT * 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // A pixel is hot when it lies within 9 of the centre (128, 96) on both axes, so x
                // runs 119 to 137 and y runs 87 to 105, a square 19 pixels on a side.
                boolean hot = Math.abs(x - WIDTH / 2) < 10 && Math.abs(y - HEIGHT / 2) < 10;
                // The raw value is kelvin times 64: 25 °C gives (25 + 273.15) * 64 = 19081.6,
                // rounded to 19082.
                int raw = (int) Math.round(((hot ? spot : background) + 273.15) * 64);
                int i = 2 * (y * WIDTH + x);
                // Stored little-endian: 19082 is 0x4A8A, so byte i gets 0x8A and byte i + 1 gets
                // 0x4A.
                data[i] = (byte) raw;
                data[i + 1] = (byte) (raw >> 8);
            }
        }
        return data;
    }

    /**
     * Prints one sample's minimum and maximum with the pixels where they occur, and its average,
     * each to two decimals.
     */
    private static void print(String what, Libirtemp.TemperatureSampleResult r) {
        System.out.printf("%s: min %.2f °C at (%d, %d), max %.2f °C at (%d, %d), average %.2f °C%n", what,
                r.minTemperature, r.minTemperaturePixel.x, r.minTemperaturePixel.y,
                r.maxTemperature, r.maxTemperaturePixel.x, r.maxTemperaturePixel.y, r.averageTemperature);
    }
}
