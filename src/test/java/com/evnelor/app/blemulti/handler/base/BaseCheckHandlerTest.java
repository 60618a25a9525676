/*
 * Tests BaseCheckHandler through a Recording subclass that logs each callback into seen.
 * Well-formed replies to its command reach handleChecked, ack frames reach onAck, and corrupt or
 * foreign frames end in onErrorUI. The second test runs the handler as a BleJob on a connected
 * device and checks that a time-out is retried through onError until the last try, when it goes to
 * onErrorUI.
 */
package com.evnelor.app.blemulti.handler.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.BleJob;
import com.evnelor.app.blemulti.BleTestSupport;
import com.evnelor.app.blemulti.component.Crc8;
import com.evnelor.app.blemulti.data.BB_AckData;
import com.evnelor.app.blemulti.data.speed.B1_Speed;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.util.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseCheckHandlerTest extends BleTestSupport {
    /**
     * Callbacks may come from another thread while await polls, so the list is synchronized.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    private class Recording extends BaseCheckHandler<B1_Speed> {
        Recording() {
            // The handler is tied to the B1_Speed command, so only that command's replies pass.
            super(new B1_Speed());
        }

        @Override public void handleChecked(byte[] data) { seen.add("reply " + data.length); }
        @Override public void onAck(BB_AckData data) { seen.add("ack " + data.getState()); }
        @Override public void onErrorUI(BleException ex) { seen.add("errorUI " + ex.getMessage()); }
    }

    /**
     * Builds a hex frame: 0xBB, the ext byte, the total length in byte 2, then the payload. The
     * CRC is computed while byte 3 still holds the length and is then written over it. For
     * example, four payload bytes give an 8-byte frame.
     */
    private static String frame(int ext, int... payload) {
        byte[] f = new byte[4 + payload.length];
        f[0] = (byte) 0xBB;
        f[1] = (byte) ext;
        f[2] = f[3] = (byte) f.length;
        for (int i = 0; i < payload.length; i++) f[4 + i] = (byte) payload[i];
        f[3] = Crc8.calcCrc8(f);
        return ByteUtil.bytesToHexString(f);
    }

    @Test
    public void repliesAreCheckedAndDispatchedByKind() {
        Recording handler = new Recording();
        // With no retries, a bad frame goes straight to onErrorUI.
        handler.maxRetries = 0;
        handler.handle(frame(0xC5, 0, 0, 0x80, 0x3f));
        // An ack frame has ext 0xAA; its payload names the acked command, 0xC5, and the state, 3.
        handler.handle(frame(0xAA, 0xC5, 3));
        // 8 is the reply length: 4 header bytes plus 4 payload bytes.
        assertEquals(List.of("reply 8", "ack 3"), seen);

        String good = frame(0xC5, 0, 0, 0x80, 0x3f);
        assertTrue(BaseCheckHandler.isValid(ByteUtil.hexString2Bytes(good)));
        // Changing the last hex digit turns 0x3f into 0x3e, so the CRC no longer matches.
        String corrupt = good.substring(0, good.length() - 1) + "e";
        assertFalse(BaseCheckHandler.isValid(ByteUtil.hexString2Bytes(corrupt)));
        // One trailing byte makes the frame disagree with the length in byte 2, so it is invalid
        // even with a correct CRC.
        assertFalse(BaseCheckHandler.isValid(ByteUtil.hexString2Bytes(good + "00")));
        handler.handle(corrupt);
        await(() -> seen.size() == 3);
        assertEquals("errorUI 数据错误", seen.get(2));
        // The retry count is reset so that this bad reply is judged the same way as the one
        // before.
        handler.retryCount = 0;
        // This frame passes the CRC check but carries another command's ext byte, so it is
        // rejected as a data error.
        handler.handle(frame(0xC9, 0x41)); // another command's reply
        await(() -> seen.size() == 4);
        assertEquals("errorUI 数据错误", seen.get(3));
    }

    @Test
    public void aTimedOutJobIsRetriedAndReachesOnErrorUiOnlyAfterTheLastTry() {
        BleDevice device = connect();
        sensor.silent = true;
        Recording handler = new Recording() {
            @Override
            public void onError(BleException error) {
                seen.add("error " + error.getMessage());
                // The sensor is unmuted only on the first time-out, so the retry gets a reply:
                // there is one error entry and no errorUI entry.
                if (retryCount == 0) sensor.silent = false; // back in range for the retry
                super.onError(error);
            }
        };
        device.addJob(BleJob.builder().handler(handler).timeoutWrite(100).build());
        await(() -> seen.contains("reply 8"));
        assertEquals(List.of("error 超时", "reply 8"), seen);

        seen.clear();
        sensor.silent = true;
        Recording lastTry = new Recording();
        lastTry.maxRetries = 1;
        // retryCount already equals maxRetries, so this time-out is the last try and goes directly
        // to onErrorUI.
        lastTry.retryCount = 1;
        device.addJob(BleJob.builder().handler(lastTry).timeoutWrite(100).build());
        await(() -> !seen.isEmpty());
        assertEquals(List.of("errorUI 超时"), seen);
    }
}
