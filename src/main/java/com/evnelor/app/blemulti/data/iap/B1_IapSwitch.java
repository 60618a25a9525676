package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1;

/**
 * Switches a sensor running its code into IAP, so that it takes a firmware.
 */
public class B1_IapSwitch implements B1 {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xE1;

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
}
