/*
 * Builds a 15-byte frame: the two command bytes, payload in byte 2, the 11 given serial bytes from
 * byte 4, and a CRC-8 in byte 3 that is computed while that byte still holds payload.
 */
package com.evnelor.app.blemulti.data.sn;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

public class B1_SnSet implements B1 {

    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xCA;


    private byte payload = 21;
    private byte spare = 21;
    private byte[] sn = new byte[11];

    public B1_SnSet(byte[] sn){
        // A null array fails on sn.length before this check runs.
        if (sn.length!=11)
            throw new IllegalArgumentException("sn's length must =11");
        this.sn = sn;
    }
    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] frame = new byte[15];
        frame[0] = mstCmd;
        frame[1] = extCmd;
        frame[2] = frame[3] = payload;

        System.arraycopy(sn, 0, frame, 4, sn.length);
        frame[3] = Crc8.calcCrc8(frame);
        return frame;

    }

}
