package com.evnelor.app.blemulti.handler.base;

import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.BB_AckData;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.exception.DataWrongException;
import com.evnelor.app.blemulti.util.ByteUtil;

/**
 * Checks a reply frame (BB, extended command, length, CRC taken while byte 3 holds the length)
 * and hands it on: an acknowledgement to onAck, a reply of the command to handleChecked. Any other
 * frame is an error, retried as BaseHandler does.
 */
public class BaseCheckHandler<T extends B1> extends BaseHandler<T> {

    /**
     * Hides BaseHandler.cmd from subclasses, so that in a handler written inline, cmd names the
     * caller's own typed command.
     */
    private final T cmd;

    public BaseCheckHandler(T cmd) {
        super(cmd);
        this.cmd = cmd;
    }

    @Override
    public void handle(String ack) {
        byte[] data = ack.length() % 2 == 0 ? ByteUtil.hexString2Bytes(ack) : new byte[0];
        if (!isValid(data)) {
            onError(new DataWrongException());
        } else if (data[1] == BB_AckData.extCmd && data.length >= 6 && data[4] == cmd.getExtCmd()) {
            BB_AckData ackData = new BB_AckData();
            ackData.bytes2Obj(data);
            onAck(ackData);
        } else if (data[1] == cmd.getExtCmd()) {
            handleChecked(data);
        } else {
            onError(new DataWrongException());
        }
    }

    public static boolean isValid(byte[] data) {
        if (data.length < 4 || data[0] != (byte) 0xBB || (data[2] & 0xFF) != data.length) {
            return false;
        }
        byte[] copy = data.clone();
        copy[3] = copy[2];
        return Crc8.calcCrc8(copy) == data[3];
    }

    /**
     * A checked reply of the command, header included.
     */
    public void handleChecked(byte[] data) {
    }

    public void onAck(BB_AckData data) {
    }
}
