/*
 * Runs after BaseCheckHandler has validated a frame whose extended command matches this handler's
 * command. It dispatches on byte 1 to onInfo or onTransAck, which callers override. A reply to any
 * other command, such as start or stop, reaches neither hook.
 */
package com.evnelor.app.blemulti.handler;

import com.evnelor.app.blemulti.data.iap.B1_IapInfo;
import com.evnelor.app.blemulti.data.iap.B1_IapTrans;
import com.evnelor.app.blemulti.data.iap.BB_IapInfo_Ack;
import com.evnelor.app.blemulti.data.iap.BB_IapTransAck;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.handler.base.BaseCheckHandler;

/**
 * Replies of the IAP commands: the info of B1_IapInfo, the packet ack of B1_IapTrans.
 */
public class IapHandler extends BaseCheckHandler<B1> {

    public IapHandler(B1 cmd) {
        super(cmd);
    }

    @Override
    public void handleChecked(byte[] data) {
        // The base method is empty; calling it keeps any later behaviour there.
        super.handleChecked(data);
        // The length is not checked here: the info reply needs 12 bytes and the packet ack 8, or
        // bytes2Obj throws.
        if (data[1] == B1_IapInfo.extCmd) {
            BB_IapInfo_Ack info = new BB_IapInfo_Ack();
            info.bytes2Obj(data);
            onInfo(info);
        } else if (data[1] == B1_IapTrans.extCmd) {
            BB_IapTransAck transAck = new BB_IapTransAck();
            transAck.bytes2Obj(data);
            onTransAck(transAck);
        }
    }

    /**
     * Empty hooks, overridden by the caller.
     */
    public void onInfo(BB_IapInfo_Ack info) {
    }

    public void onTransAck(BB_IapTransAck transAck) {
    }
}
