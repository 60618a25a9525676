/*
 * Encodes the temperature request as 8 bytes: 0xB1, 0xC4, length 8, a CRC byte, then the four
 * bytes ByteUtil.float2bytes gives for emissivity (default 1).
 */
package com.evnelor.app.blemulti.data;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.util.ByteUtil;

public class B1_SampleData_Tmp implements B1 {

    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xc4;
    public static final byte cmdLen = 8;

    private byte reserved = 0x00;
    public float emissivity = 1;

    @Override
    public byte[] toBytes() {
        byte[] eBts = ByteUtil.float2bytes(emissivity);
        byte[] bytes = new byte[]{mstCmd, extCmd, cmdLen, 8,
                eBts[0], eBts[1], eBts[2], eBts[3]};
        // The CRC is computed while index 3 still holds 8 and then written over it.
        int crc = Crc8.calcCrc8(bytes);
        bytes[3] = (byte) crc;
        return bytes;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

}
