/*
 * toBytes builds a header-only request. bytes2Obj copies the four bytes after the reply's header
 * into hardwareVer.
 */
package com.evnelor.app.blemulti.data.factory;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

/**
 * Reads the system configuration; the reply starts with the 4-byte hardware version.
 */
public class B1_SysCFGGet implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xD0;

    private byte[] hardwareVer = new byte[4];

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
        System.arraycopy(bytes, 4, hardwareVer, 0, 4);
    }

    /**
     * Returns the internal array, so any change a caller makes to it changes this object.
     */
    public byte[] getHardwareVer() {
        return hardwareVer;
    }
}
