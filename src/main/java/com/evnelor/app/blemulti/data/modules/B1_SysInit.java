/*
 * Builds an 8-byte frame with the sensitivity at bytes 4–7, in the byte order that
 * ByteUtil.float2bytes produces.
 */
package com.evnelor.app.blemulti.data.modules;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.util.ByteUtil;

/**
 * Writes the sensor's sensitivity (modulus).
 */
public class B1_SysInit implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xC6;

    private final float sensorSensitivity;

    public B1_SysInit(float sensorSensitivity) {
        this.sensorSensitivity = sensorSensitivity;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        // The float is converted each time toBytes runs, not in the constructor.
        byte[] v = ByteUtil.float2bytes(sensorSensitivity);
        byte[] frame = {mstCmd, extCmd, 8, 8, v[0], v[1], v[2], v[3]};
        // The CRC replaces the length copy in byte 3 after covering the whole frame.
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }
}
