/*
 * toBytes builds a header-only request. bytes2Obj decodes two ints through ByteUtil.bytes2int from
 * bytes 4–7 and 8–11.
 */
package com.evnelor.app.blemulti.data.sleep;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;
import com.evnelor.app.blemulti.util.ByteUtil;

/**
 * Reads the sleep and shutdown times, in seconds, as two 4-byte ints.
 */
public class B1_SleepGet implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xCE;

    /**
     * Both times stay 0 until a reply is parsed.
     */
    private int intSleep;
    private int intDown;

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
        // A reply shorter than 12 bytes makes copyOfRange pad with zeros, so the missing bytes
        // read as zero.
        intSleep = ByteUtil.bytes2int(java.util.Arrays.copyOfRange(bytes, 4, 8));
        intDown = ByteUtil.bytes2int(java.util.Arrays.copyOfRange(bytes, 8, 12));
    }

    public int getIntSleep() {
        return intSleep;
    }

    public int getIntDown() {
        return intDown;
    }
}
