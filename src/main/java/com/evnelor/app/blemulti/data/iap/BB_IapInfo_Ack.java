package com.evnelor.app.blemulti.data.iap;

import com.evnelor.app.blemulti.data.interfaces.BB;

/**
 * Reply to B1_IapInfo: the code version (major, minor, patch, build) and the 4-byte IAP flag.
 */
public class BB_IapInfo_Ack implements BB {
    private byte[] codever = new byte[4];
    private byte[] iapflag = new byte[4];

    @Override
    public void bytes2Obj(byte[] bytes) {
        System.arraycopy(bytes, 4, codever, 0, 4);
        System.arraycopy(bytes, 8, iapflag, 0, 4);
    }

    public byte[] getCodever() {
        return codever;
    }

    public byte[] getIapflag() {
        return iapflag;
    }

    /**
     * "1.2.3" for version bytes 1, 2, 3, the form firmware files are named with.
     */
    public String ver2pretty() {
        return (codever[0] & 0xFF) + "." + (codever[1] & 0xFF) + "." + (codever[2] & 0xFF);
    }

    /**
     * 10203 for 1.2.3, so that later versions compare greater.
     */
    public int ver2int() {
        return (codever[0] & 0xFF) * 10000 + (codever[1] & 0xFF) * 100 + (codever[2] & 0xFF);
    }
}
