/*
 * toBytes builds a header-only request. bytes2Obj keeps the reply's four bytes after the header
 * raw, for the caller to decode as a float.
 */
package com.evnelor.app.blemulti.data.modules;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

/**
 * Reads the module settings; the reply carries the sensitivity as 4 float bytes.
 */
public class B1_SysInitGet implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xC7;

    private byte[] sensorSensitivity = new byte[4];

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] frame = {mstCmd, extCmd, 4, 4};
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // The reply must hold at least 8 bytes, or arraycopy throws.
        System.arraycopy(bytes, 4, sensorSensitivity, 0, 4);
    }

    /**
     * Returns the internal array itself, so a caller's changes affect this object.
     */
    public byte[] getSensorSensitivity() {
        return sensorSensitivity;
    }
}
