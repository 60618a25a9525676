/*
 * Builds a 4-byte frame laid out like FixE's but with its own second byte. bytes2Obj reads the 11
 * bytes after a 4-byte header as the serial string and stores it in sn.
 */
package com.evnelor.app.blemulti.data.sn;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

public class B1_SnGet implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xCB;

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

    @Override
    public void bytes2Obj(byte[] bytes) {
        byte[] bytes1 = new byte[11];
        // bytes must hold at least 15 bytes, or arraycopy throws; the String is built with the
        // platform default charset.
        System.arraycopy(bytes,4,bytes1,0,11);
        sn = new String(bytes1); //get sn


    }

    String sn;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
