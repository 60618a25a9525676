/*
 * Builds a fixed 16-byte frame: the header in bytes 0–3, then the length, version and flag at
 * offsets 4, 8 and 12.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/**
 * Ends a transfer with the firmware's length, version and IAP flag, 4 bytes each.
 */
public class B1_IapStop implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xE4;

    private final byte[] length;
    private final byte[] version;
    private final byte[] iapflag;

    public B1_IapStop(byte[] length, byte[] version, byte[] iapflag) {
        this.length = length;
        this.version = version;
        this.iapflag = iapflag;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] frame = new byte[16];
        frame[0] = mstCmd;
        frame[1] = extCmd;
        // Byte 3 holds the length only until the CRC is taken over the whole frame.
        frame[2] = frame[3] = 16;
        // Each array needs at least 4 bytes, or arraycopy throws; bytes beyond 4 are ignored.
        System.arraycopy(length, 0, frame, 4, 4);
        System.arraycopy(version, 0, frame, 8, 4);
        System.arraycopy(iapflag, 0, frame, 12, 4);
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }
}
