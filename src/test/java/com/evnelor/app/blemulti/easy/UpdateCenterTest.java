/*
 * Builds firmware files laid out as UpdateCenter reads them and runs an update against the
 * simulated sensor. update() collects the Update_CB events as strings and blocks until success or
 * an "update failed" message arrives. The tests then check the progress and end events, and
 * whether the sensor now holds the new firmware, version and run flag.
 */
package com.evnelor.app.blemulti.easy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evnelor.app.blemulti.BleTestSupport;
import com.evnelor.app.blemulti.interfaces.Update_CB;
import com.evnelor.app.blemulti.testing.SensorStandIn;
import com.evnelor.app.blemulti.util.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class UpdateCenterTest extends BleTestSupport {

    /** CRC32 of the rest, version, IAP flag, the 44-byte header, then the firmware. */
    static File firmwareFile(byte[] firmware, boolean goodCrc) throws Exception {
        // Bytes 0–3 hold the CRC, 4–7 the version and 8–11 the flag; bytes 12–43 stay zero, and
        // the firmware starts at 44.
        byte[] file = new byte[44 + firmware.length];
        System.arraycopy(new byte[]{1, 1, 0, 0}, 0, file, 4, 4);
        System.arraycopy(ByteUtil.hexString2Bytes(SensorStandIn.RUN_CODE_FLAG), 0, file, 8, 4);
        System.arraycopy(firmware, 0, file, 44, firmware.length);
        CRC32 crc = new CRC32();
        // The CRC covers everything from byte 4 on, so the checksum field does not cover itself.
        crc.update(file, 4, file.length - 4);
        // A bad file stores the CRC plus one, so the check fails by exactly one.
        System.arraycopy(ByteUtil.int2bytes((int) crc.getValue() + (goodCrc ? 0 : 1)), 0, file, 0, 4);
        File f = File.createTempFile("firmware", ".bin");
        Files.write(f.toPath(), file);
        return f;
    }

    private List<String> update(File file) {
        // The callbacks can arrive on another thread while await reads the list, so the list must
        // tolerate concurrent reads and writes.
        List<String> events = new CopyOnWriteArrayList<>();
        new UpdateCenter(app, Recipe.newInstance(connect())).go(file.getPath(), new Update_CB() {
            @Override public void onProgress(int total, int current) { events.add(current + "/" + total); }
            @Override public void onSuccess() { events.add("success"); }
            @Override public void onFail(String error) { events.add(error); }
        });
        // Progress events alone never end the wait; only success or a message starting with 升级失败
        // ("update failed") does.
        await(() -> events.contains("success") || events.stream().anyMatch(e -> e.startsWith("升级失败")));
        return events;
    }

    @Test
    public void firmwareIsSentPacketByPacketAndTheSensorRunsTheNewVersion() throws Exception {
        byte[] firmware = new byte[300];
        // A varying byte pattern makes dropped or reordered packets show up in the array
        // comparison.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        List<String> events = update(firmwareFile(firmware, true));
        // 300 bytes give three progress events before success.
        assertEquals(List.of("1/3", "2/3", "3/3", "success"), events);
        assertArrayEquals(firmware, sensor.firmware());
        // The version bytes written at offset 4 become the sensor's code version.
        assertArrayEquals(new byte[]{1, 1, 0, 0}, sensor.codever);
        assertEquals(SensorStandIn.RUN_CODE_FLAG, sensor.iapFlag);
    }

    @Test
    public void aFileWithABadCrcIsRefused() throws Exception {
        assertEquals(List.of("升级失败：文件校验失败"), update(firmwareFile(new byte[100], false)));
    }

    @Test
    public void aLowBatteryDuringTheTransferFailsTheUpdate() throws Exception {
        sensor.battery = 0.05f;
        // The only event is the low-battery failure; no progress is reported first.
        assertEquals(List.of("升级失败：电量低"), update(firmwareFile(new byte[100], true)));
    }
}
