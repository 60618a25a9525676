/*
 * Builds a fixed 4-byte command frame: two command bytes, payload in byte 2, and a CRC-8 in byte 3
 * that is computed while that byte still holds payload.
 */
package com.evnelor.app.blemulti.data.coief;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

public class FixE implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xDA;

    private byte payload = 4;
    private byte spare = 4;

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] frame = new byte[4];
        frame[0] = mstCmd;
        frame[1] = extCmd;
        frame[2] = frame[3] = payload;
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }
}
