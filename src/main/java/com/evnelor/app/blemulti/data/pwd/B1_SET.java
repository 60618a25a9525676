/*
 * Builds a frame of the header, the 6 password bytes, then the ssid bytes. The setters store the
 * given arrays and do not copy them.
 */
package com.evnelor.app.blemulti.data.pwd;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/**
 * Writes the 6-byte password and the Bluetooth name (ssid) in one frame.
 */
public class B1_SET implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xCC;

    /**
     * Defaults to six zero bytes; only the first six bytes of a longer array are sent, and a
     * shorter one throws.
     */
    private byte[] passwd = new byte[6];
    private byte[] ssid = new byte[0];

    public void setPasswd(byte[] passwd) {
        this.passwd = passwd;
    }

    public void setSsid(byte[] ssid) {
        this.ssid = ssid;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        // Example: an 8-byte ssid gives 4 + 6 + 8 = 18 bytes.
        byte[] frame = new byte[4 + 6 + ssid.length];
        frame[0] = mstCmd;
        frame[1] = extCmd;
        // The length byte is exact only for frames of up to 255 bytes, that is an ssid of up to
        // 245 bytes.
        frame[2] = frame[3] = (byte) frame.length;
        System.arraycopy(passwd, 0, frame, 4, 6);
        System.arraycopy(ssid, 0, frame, 10, ssid.length);
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }
}
