/*
 * Builds a fixed 12-byte frame: the header, then the sleep and shutdown seconds in the byte order
 * that ByteUtil.int2bytes produces, at offsets 4 and 8.
 */
package com.evnelor.app.blemulti.data.sleep;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.util.ByteUtil;

/**
 * Writes the sleep and shutdown times, in seconds.
 */
public class B1_SleepSet implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xCD;

    private final int sleep;
    private final int down;

    public B1_SleepSet(int sleep, int down) {
        this.sleep = sleep;
        this.down = down;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] frame = new byte[12];
        frame[0] = mstCmd;
        frame[1] = extCmd;
        // Byte 3 holds the length 12 only until the CRC replaces it.
        frame[2] = frame[3] = 12;
        // int2bytes must return at least 4 bytes; only the first four are copied.
        System.arraycopy(ByteUtil.int2bytes(sleep), 0, frame, 4, 4);
        System.arraycopy(ByteUtil.int2bytes(down), 0, frame, 8, 4);
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }
}
