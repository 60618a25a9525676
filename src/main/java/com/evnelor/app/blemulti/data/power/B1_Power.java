/*
 * Builds a 5-byte request whose payload is the code of the chosen type. bytes2Obj copies the
 * reply's four bytes after the header into power, left raw for the caller to decode.
 */
package com.evnelor.app.blemulti.data.power;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

/**
 * Reads the battery; the reply carries the charge, 0 to 1, as 4 float bytes.
 */
public class B1_Power implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xC8;

    /**
     * TYPE_1, with code 1, is the only type.
     */
    public enum TYPE {
        TYPE_1((byte) 1);

        final byte code;

        TYPE(byte code) {
            this.code = code;
        }
    }

    private final TYPE type;
    private byte[] power = new byte[4];

    public B1_Power(TYPE type) {
        this.type = type;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        // The type's code becomes byte 4, and the CRC is taken while byte 3 holds the length 5.
        byte[] frame = {mstCmd, extCmd, 5, 5, type.code};
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }

    @Override
    public void bytes2Obj(byte[] bytes) {
        // The reply must hold at least 8 bytes, or arraycopy throws.
        System.arraycopy(bytes, 4, power, 0, 4);
    }

    public byte[] getPower() {
        return power;
    }
}
