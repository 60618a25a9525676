package com.evnelor.app.blemulti.data;

import com.evnelor.app.blemulti.data.interfaces.BB;

/**
 * The sensor's acknowledgement of a command: BB AA len crc, the acknowledged extended command,
 * then the state (0 = success).
 */
public class BB_AckData implements BB {
    public static final byte extCmd = (byte) 0xAA;

    private byte ackCmd;
    private byte state;

    @Override
    public void bytes2Obj(byte[] bytes) {
        ackCmd = bytes[4];
        state = bytes[5];
    }

    public byte getAckCmd() {
        return ackCmd;
    }

    public byte getState() {
        return state;
    }
}
