package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.data.interfaces.BB;

/**
 * Reply to one packet: the state (00 00 accepted, 01 00 battery low) and the packet's index.
 */
public class BB_IapTransAck implements BB {
    private byte[] state = new byte[2];
    private byte[] pkgIndex = new byte[2];

    @Override
    public void bytes2Obj(byte[] bytes) {
        System.arraycopy(bytes, 4, state, 0, 2);
        System.arraycopy(bytes, 6, pkgIndex, 0, 2);
    }

    public byte[] getState() {
        return state;
    }

    public byte[] getPkgIndex() {
        return pkgIndex;
    }
}
