/*
 * Builds an 8-byte frame from the two 2-byte fields the caller gives, in the byte order the caller
 * chose.
 */
package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/**
 * Starts a transfer: the packet size and the index of the last packet, 2 bytes each.
 */
public class B1_IapStart implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xE2;

    private final byte[] blockSize;
    private final byte[] lastPkgIndex;

    public B1_IapStart(byte[] blockSize, byte[] lastPkgIndex) {
        this.blockSize = blockSize;
        this.lastPkgIndex = lastPkgIndex;
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        // Only the first two bytes of each array are sent; a shorter array throws.
        byte[] frame = {mstCmd, extCmd, 8, 8, blockSize[0], blockSize[1], lastPkgIndex[0], lastPkgIndex[1]};
        // The CRC is taken while byte 3 still holds the length 8 and then replaces it.
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }
}
