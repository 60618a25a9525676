/*
 * toBytes builds a header-only request. bytes2Obj takes the name from the reply.
 */
package com.evnelor.app.blemulti.data.productId;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.interfaces.B1_BB;

/**
 * Reads the product name, e.g. "SU100A", as ASCII after the header.
 */
public class B1_ProductId implements B1_BB {
    public static final byte mstCmd = (byte) 0xB1;
    public static final byte extCmd = (byte) 0xC9;

    /**
     * Empty until a reply is parsed.
     */
    private String name = "";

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

    @Override
    public void bytes2Obj(byte[] bytes) {
        // trim removes characters up to U+0020, NUL padding included. A reply of exactly 4 bytes
        // gives an empty name.
        name = new String(bytes, 4, bytes.length - 4, java.nio.charset.StandardCharsets.US_ASCII).trim();
    }

    public String getName() {
        return name;
    }
}
