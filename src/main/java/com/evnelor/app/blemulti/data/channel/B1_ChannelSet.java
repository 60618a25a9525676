/*
 * Builds the channel-select frame: header B1 C2, length 5, the CRC slot, then the axis mask.
 */
package com.evnelor.app.blemulti.data.channel;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/**
 * Selects the axes the sensor samples: bit 0 x, bit 1 y, bit 2 z.
 */
public class B1_ChannelSet implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xC2;

    private final byte mask;

    public B1_ChannelSet(boolean isX, boolean isY, boolean isZ) {
        // Example: x and z give 1|4 = 5.
        mask = (byte) ((isX ? 1 : 0) | (isY ? 2 : 0) | (isZ ? 4 : 0));
    }

    @Override
    public byte getExtCmd() {
        return extCmd;
    }

    @Override
    public byte[] toBytes() {
        byte[] frame = {mstCmd, extCmd, 5, 5, mask};
        // The CRC is taken while byte 3 still holds the length. BaseCheckHandler.isValid checks
        // replies in the same form.
        frame[3] = Crc8.calcCrc8(frame);
        return frame;
    }
}
