package com.evnelor.app.blemulti.handler.run;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.exception.DataWrongException;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Decodes one axis block of AD samples, as hex: the 14-byte header BB A0, axis, block count,
 * point count (4 bytes), signal type, length code, rate code, CRC-8 of the samples, BB A5; then
 * the points as signed 16-bit values.
 */
public class ProcessOneBlock implements Callable<float[]> {
    public static final int HEADER_LENGTH = 14;

    private final String block;
    private final BleDevice device;
    private final boolean checkCrc;

    public ProcessOneBlock(String block, BleDevice device, boolean checkCrc) {
        this.block = block;
        this.device = device;
        this.checkCrc = checkCrc;
    }

    @Override
    public float[] call() throws Exception {
        byte[] bytes = ByteUtil.hexString2Bytes(block);
        if (bytes.length < HEADER_LENGTH || bytes[0] != (byte) 0xBB || bytes[1] != (byte) 0xA0
                || bytes[12] != (byte) 0xBB || bytes[13] != (byte) 0xA5) {
            throw new DataWrongException();
        }
        int points = ByteUtil.bytes2int(Arrays.copyOfRange(bytes, 4, 8));
        if (bytes.length != HEADER_LENGTH + points * 2) {
            throw new DataWrongException();
        }
        byte[] samples = Arrays.copyOfRange(bytes, HEADER_LENGTH, bytes.length);
        if (checkCrc && Crc8.calcCrc8(samples) != bytes[11]) {
            throw new DataWrongException();
        }
        float[] values = new float[points];
        for (int i = 0; i < points; i++) {
            values[i] = (short) ((samples[2 * i] & 0xFF) | (samples[2 * i + 1] << 8));
        }
        RatLog.e("block of " + points + " points from " + (device == null ? "" : device.get_macAddress()));
        return values;
    }
}
