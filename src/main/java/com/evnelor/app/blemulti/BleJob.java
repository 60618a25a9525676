package com.evnelor.app.blemulti;

import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.handler.base.BaseHandler;
import com.evnelor.app.blemulti.util.ByteUtil;
import com.evnelor.app.blemulti.util.RatLog;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ScheduledFuture;

/**
 * One command on a device: writes the handler's command, gathers the reply notifications until the
 * reply is whole, and hands it to the handler as a hex string. Without a whole reply within
 * timeoutWrite ms, the handler's onError gets a BleException.
 */
public class BleJob {
    public static final int DEFAULT_TIMEOUT = 3000;

    private final BaseHandler handler;
    private final int timeoutWrite;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BleDevice device;
    private ScheduledFuture<?> timeout;
    private boolean finished;

    private BleJob(BaseHandler handler, int timeoutWrite) {
        this.handler = handler;
        this.timeoutWrite = timeoutWrite;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private BaseHandler handler;
        private int timeoutWrite = DEFAULT_TIMEOUT;

        public Builder handler(BaseHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder timeoutWrite(int timeoutWrite) {
            this.timeoutWrite = timeoutWrite;
            return this;
        }

        public BleJob build() {
            return new BleJob(handler, timeoutWrite);
        }
    }

    void start(BleDevice device) {
        this.device = device;
        handler.setBleDevice(device);
        synchronized (this) {
            timeout = RatExecutor.schedule(() -> fail(new BleException("超时")), timeoutWrite);
        }
        byte[] frame = handler.cmd.toBytes();
        RatLog.e("---> SEND:" + ByteUtil.bytesToHexString(frame));
        if (!device.write(frame)) {
            fail(new BleException("写入失败"));
        }
    }

    void onNotify(byte[] value) {
        String reply;
        synchronized (this) {
            if (finished) {
                return;
            }
            received.write(value, 0, value.length);
            byte[] all = received.toByteArray();
            if (!isWhole(all)) {
                return;
            }
            finished = true;
            timeout.cancel(false);
            reply = ByteUtil.bytesToHexString(all);
        }
        try {
            handler.handle(reply);
        } finally {
            device.onJobDone(this);
        }
    }

    private void fail(BleException e) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
            timeout.cancel(false);
        }
        device.onJobDone(this);
        handler.onError(e);
    }

    /**
     * Frames carry their length in byte 2. A bulk reply is a run of AD blocks (BB A0 ...), each
     * with its point count, and it is whole when the block count of its first header is in.
     */
    static boolean isWhole(byte[] buf) {
        int pos = 0, blocks = 0, blockCount = 0;
        while (pos < buf.length) {
            if (buf.length - pos < 3) {
                return false;
            }
            if (buf[pos] == (byte) 0xBB && buf[pos + 1] == (byte) 0xA0) {
                if (buf.length - pos < 14) {
                    return false;
                }
                if (blocks++ == 0) {
                    blockCount = buf[pos + 3] & 0xFF;
                }
                pos += 14 + 2 * ByteUtil.bytes2int(new byte[]{buf[pos + 4], buf[pos + 5], buf[pos + 6], buf[pos + 7]});
            } else {
                pos += Math.max(buf[pos + 2] & 0xFF, 1);
            }
        }
        return pos == buf.length && blocks >= blockCount;
    }
}
