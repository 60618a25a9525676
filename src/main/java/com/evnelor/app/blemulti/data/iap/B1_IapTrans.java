/*
 * Builds a frame of variable length: 6 header bytes, then the packet data. getPkgIndex returns the
 * index array as it was given.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/**
 * One firmware packet: its 2-byte index, then its data.
 */
public class B1_IapTrans implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xE3;

    private final byte[] pkgIndex;
    private final byte[] pkgData;

    public B1_IapTrans(byte[] pkgIndex, byte[] pkgData) {
        this.pkgIndex = pkgIndex;
        this.pkgData = pkgData;
    }

    public byte[] getPkgIndex() {
        return pkgIndex;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        // Example: 20 data bytes give a frame of 26 bytes.
        byte[] frame = new byte[6 + pkgData.length];
        frame[0] = mstCmd;
        frame[1] = extCmd;
        // The length field is one byte, so it is exact only when the data has at most 249 bytes;
        // larger frames wrap modulo 256.
        frame[2] = frame[3] = (byte) frame.length;
        frame[4] = pkgIndex[0];
        frame[5] = pkgIndex[1];
        System.arraycopy(pkgData, 0, frame, 6, pkgData.length);
        // The CRC covers the index and data, taken while byte 3 holds the length.
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }
}
