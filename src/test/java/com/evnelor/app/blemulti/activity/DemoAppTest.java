package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.fragment.BleSettingFragment;
import com.evnelor.app.blemulti.util.FileUtils;
import com.evnelor.app.blemulti.testing.DemoUser;
import com.linheimx.app.library.charts.LineChart;
import com.suke.widget.SwitchButton;
import com.linheimx.app.library.data.Line;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DemoAppTest {

    /**
     * Opens the scan screen, taps the advertised sensor and goes back to the main activity once
     * the connection is up.
     */
    private static DemoUser connected() throws Exception {
        DemoUser user = new DemoUser();
        user.menu("扫描连接");
        user.tap("XMG-01");
        // Polls up to 20 times at 250 ms, 5 s in all, until a connection exists and no dialog is
        // left open.
        for (int i = 0; i < 20 && (!Rat.getInstance().haveAnyConneect() || user.dialog() != null); i++) user.idle(250);
        assertTrue(Rat.getInstance().haveAnyConneect());
        user.back();
        assertEquals("BledemoActivity", user.top().getClass().getSimpleName());
        return user;
    }

    private static List<LineChart> charts(DemoUser user) {
        // Finds the LineChart views under the top activity's window; the tests index them as
        // trend, spectrum and waveform.
        return DemoUser.all(user.top().getWindow().getDecorView(), LineChart.class);
    }

    /**
     * Counts a chart's points by adding the entries of all its lines, so an empty chart gives 0.
     */
    private static int points(LineChart chart) {
        int n = 0;
        for (Line line : chart.getlines().getLines()) n += line.getEntries().size();
        return n;
    }

    @Test
    public void thePointNameDialogRejectsAnEmptyNameAndTakesOne() throws Exception {
        // Three rounds of the same dialog: an empty name, a name with an underscore, then a valid
        // name. Each round is checked by the toast it leaves.
        DemoUser user = new DemoUser();
        user.menu("测点名称");
        user.tap("确定");
        assertEquals("测点名称不能为空，请重新输入！", ShadowToast.getTextOfLatestToast());
        user.menu("测点名称");
        user.type("P_1"); // "_" separates the saved files' name fields
        user.tap("确定");
        assertEquals("测点名称不能含有“_”，请重新输入！", ShadowToast.getTextOfLatestToast());
        user.menu("测点名称");
        user.type("P1");
        user.tap("确定");
        assertEquals("输入的测点名称为：P1", ShadowToast.getTextOfLatestToast());
    }

    /** Names the point and starts a capture on the connected sensor. */
    private static DemoUser capturing(String point) throws Exception {
        DemoUser user = connected();
        user.menu("测点名称");
        user.type(point);
        user.tap("确定");
        user.tap("采集");
        user.waitFor(() -> user.screen().contains("3.54"), 5000);
        return user;
    }

    @Test
    public void aCaptureTrendsValuesSavesTheBulkAndARestartReloadsIt() throws Exception {
        Locale.setDefault(Locale.GERMANY); // a phone that writes a decimal comma
        DemoUser user = capturing("P1");
        // Even under the German locale the value is written with a decimal point, and the unit
        // appears as m/s2 in the screen text.
        assertTrue(user.screen(), user.screen().contains("3.54 · m/s2"));
        assertTrue(points(charts(user).get(0)) > 1);
        user.tap("保存");
        // Saving runs in the background, so the test waits up to 10 s for a .dat file whose name
        // holds the point name between underscores.
        user.waitFor(() -> new File(BledemoActivity.BULK_DIR).list((d, n) -> n.contains("_P1_") && n.endsWith(".dat")).length > 0, 10000);
        File[] saved = new File(BledemoActivity.BULK_DIR).listFiles();
        // At least two files are written. The two checks below require both a .bin and a .dat
        // whose names hold the point name followed by 0.
        assertTrue(saved.length >= 2);
        assertTrue(new File(BledemoActivity.BULK_DIR).list((d, n) -> n.contains("_P1_0_") && n.endsWith(".bin")).length > 0);
        assertTrue(new File(BledemoActivity.BULK_DIR).list((d, n) -> n.contains("_P1_0_") && n.endsWith(".dat")).length > 0);
        user.tab("频谱");
        user.idle(300);
        assertEquals(3, charts(user).size()); // trend, spectrum, waveform pages
        // The spectrum, the second chart, holds more than 100 points once its tab is shown.
        assertTrue(points(charts(user).get(1)) > 100);

        // A new DemoUser starts the app again over the same files, so the value and the spectrum
        // it shows must be reloaded from the saved bulk.
        DemoUser restarted = new DemoUser();
        assertTrue(restarted.screen(), restarted.screen().contains("3.54"));
        restarted.tab("频谱");
        restarted.idle(300);
        assertTrue(points(charts(restarted).get(1)) > 100);
    }

    @Test
    public void eachMenuOpensItsScreen() throws Exception {
        DemoUser user = new DemoUser();
        // Each pair is a menu title and the simple class name of the activity that title must
        // bring to the top.
        String[][] menus = {{"扫描连接", "ScanBleActivity"}, {"多设备采集", "BleMultiActivity"}, {"依次连接", "BleSerialActivity"},
                {"设置", "BleSetActivity"}, {"采样参数", "SampleParamActivity"}};
        for (String[] m : menus) {
            user.menu(m[0]);
            assertEquals(m[1], user.top().getClass().getSimpleName());
            // Going back before the next menu makes each check start from the main screen.
            user.step("back");
        }
        // This last menu shows a dialog instead of opening a screen.
        user.menu("固件升级");
        assertNotNull(user.dialog());
    }

    @Test
    public void theScanScreenListsConnectsAndDisconnectsAndShowsHelp() throws Exception {
        DemoUser user = new DemoUser();
        user.menu("扫描连接");
        FragmentManager fm = ((ScanBleActivity) user.top()).getSupportFragmentManager();
        Fragment scan = fm.findFragmentById(R.id.content);
        fm.beginTransaction().detach(scan).commitNow(); // its view made again, its pages kept
        fm.beginTransaction().attach(scan).commitNow();
        // After the fragment's view is rebuilt, the list must fill again with the scanned sensor
        // within 5 s.
        user.waitFor(() -> user.screen().contains("XMG-01"), 5000);
        user.tap("XMG-01");
        user.idle(1000);
        // Connecting from this list reports through a toast as well as through Rat.
        assertEquals("连接建立完成！", ShadowToast.getTextOfLatestToast());
        assertTrue(Rat.getInstance().haveAnyConneect());
        user.tab("连接上的设备");
        user.idle(300);
        assertTrue(user.screen().contains(DemoUser.SENSOR));
        // Tapping the connected sensor and confirming the dialog disconnects it.
        user.tap(DemoUser.SENSOR);
        user.tap("确定");
        user.idle(300);
        assertFalse(Rat.getInstance().haveAnyConneect());
        user.tab("有疑问？");
        WebView help = DemoUser.all(user.top().getWindow().getDecorView(), WebView.class).get(0);
        // The help page is loaded as HTML data with a base URL, so the test reads the data of the
        // last such load.
        assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("<h1>有疑问？</h1>"));

        // The switch setting must outlive the screen: after leaving and reopening the scan screen,
        // the first switch is still off.
        DemoUser.all(user.top().getWindow().getDecorView(), SwitchButton.class).get(0).setChecked(false);
        user.back();
        user.menu("扫描连接");
        assertFalse(DemoUser.all(user.top().getWindow().getDecorView(), SwitchButton.class).get(0).isChecked());
    }

    @Test
    public void settingsShowBatteryRenameSleepVersionsFixEAndUpgrade() throws Exception {
        DemoUser user = connected();
        user.menu("设置");
        user.idle(500);
        assertTrue(user.screen(), user.screen().contains("88 %"));

        user.tap("改名");
        // These ten CJK characters take 30 bytes in UTF-8, and the rename is refused with a toast.
        user.type("蘑菇名字超过二十字节");
        user.tap("确认修改");
        assertEquals("name 字符过长！", ShadowToast.getTextOfLatestToast());
        user.tap("改名");
        user.type("XMG-02");
        user.tap("确认修改");
        user.idle(500);
        assertEquals("XMG-02", user.sensor.device.getName());

        user.tap("关于");
        user.idle(500);
        // The about dialog shows a code and two version numbers read from the sensor.
        assertTrue(user.screen(), user.screen().contains("dialog: 01020000 · 1.0.3 · 1.0.3"));
        user.back();

        user.tap("包络校准");
        user.idle(500);
        assertTrue(user.sensor.envelopeCalibrated);

        user.tap("休眠");
        user.idle(500);
        SeekBar sleep = DemoUser.all(user.top().getWindow().getDecorView(), SeekBar.class).get(0);
        assertEquals(5, sleep.getProgress()); // 300 s, in minutes
        // Progress 2 means 2 minutes, so the sensor should receive 120 seconds once the change is
        // confirmed.
        sleep.setProgress(2);
        user.tap("修改");
        user.idle(500);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(120, user.sensor.sleepSeconds);
    }

    @Test
    public void upgradeResetsBluetoothReconnectsAndSendsTheBundledFirmware() throws Exception {
        DemoUser user = connected();
        user.menu("设置");
        user.tap("升级");
        // Confirming resets Bluetooth. Afterwards the sensor and then its model have to be picked
        // again before the upgrade screen shows versions.
        user.tap("确定");
        user.idle(1500); // Bluetooth off and on again
        user.tap("XMG-01");
        user.idle(800);
        user.tap("SU-100A");
        user.idle(800);
        // The screen lists the model with the sensor's firmware version and the bundled one.
        assertTrue(user.screen(), user.screen().contains("型号：SU100A · 1.0.3 · 1.1.0"));
        user.tap("开始升级");
        // Polls up to 20 times at 500 ms, 10 s in all, for the success text.
        for (int i = 0; i < 20 && !user.screen().contains("升级成功！"); i++) user.idle(500);
        assertTrue(user.screen(), user.screen().contains("升级成功！"));
        assertEquals(300, user.sensor.firmware().length);
    }

    @Test
    public void theSampleFormSaves() throws Exception {
        DemoUser user = new DemoUser();
        user.menu("采样参数");
        // Typing a point name and saving shows a toast and returns to the main activity.
        user.type("P2");
        user.tap("保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("BledemoActivity", user.top().getClass().getSimpleName());
    }

    @Test
    public void theAdvanceButtonOpensTheChartPreview() throws Exception {
        DemoUser user = capturing("P3");
        user.tap("保存");
        // Saving first puts a bulk on disk for the spectrum tab. The enlarge button then opens a
        // preview dialog whose chart has a frequency axis in HZ.
        user.waitFor(() -> new File(BledemoActivity.BULK_DIR).list((d, n) -> n.contains("_P3_") && n.endsWith(".dat")).length > 0, 10000);
        user.tab("频谱");
        user.tap("放大");
        user.idle(300);
        assertTrue(user.screen(), user.screen().contains("dialog: 预览模式"));
        LineChart preview = DemoUser.all(user.dialog().getWindow().getDecorView(), LineChart.class).get(0);
        assertTrue(points(preview) > 100);
        assertEquals("HZ", preview.get_XAxis().get_unit());
    }

    @Test
    public void multiCollectsFromTwoSensorsAndShowsTheirSpectra() throws Exception {
        DemoUser user = connected();
        // Adds a second simulated sensor mid-test, given as address, name and model.
        user.step("sensor:4E:23:00:00:00:02,XMG-02,SU100A");
        Rat.getInstance().connectDevice_Normal(false, "4E:23:00:00:00:02", null); // the scan screen takes one; the app's JS side more
        user.idle(800);
        // Both sensors are connected before the multi-device screen opens.
        assertEquals(2, Rat.getInstance().getConnectedDevice().size());
        user.menu("多设备采集");
        user.tap("采集");
        user.idle(1500);
        user.tap("停止");
        // Polls up to 10 times at 500 ms for the dialog shown after stopping to close.
        for (int i = 0; i < 10 && user.dialog() != null; i++) user.idle(500);
        user.idle(1500);
        assertEquals(1, user.sensor.bulkReads); // one bulk a sensor, whatever the number of sensors
        List<TextView> values = DemoUser.all(user.top().getWindow().getDecorView(), TextView.class);
        // Keeps only the text views whose value starts with 3.5, one for each sensor.
        values.removeIf(v -> !v.getText().toString().startsWith("3.5"));
        assertEquals(2, values.size());
        // Tapping the second value opens a dialog holding a spectrum chart and a waveform chart.
        values.get(1).performClick();
        user.idle(1000);
        List<LineChart> dialogCharts = DemoUser.all(user.dialog().getWindow().getDecorView(), LineChart.class);
        assertEquals(2, dialogCharts.size()); // spectrum and waveform
        assertTrue(points(dialogCharts.get(0)) > 100);
    }

    @Test
    public void aFailedValueReadEndsTheMultiCapture() throws Exception {
        DemoUser user = connected();
        user.menu("多设备采集");
        user.tap("采集");
        user.idle(500);
        user.sensor.silent = true; // out of range
        // The capture is over once the stop label leaves the screen; the wait lasts up to 20 s.
        user.waitFor(() -> !user.screen().contains("停止"), 20000);
        assertTrue(user.screen(), user.screen().contains("采集"));
        assertFalse(user.screen(), user.screen().contains("停止"));
    }

    @Test
    public void serialConnectsEachMacOfItsListInTurn() throws Exception {
        DemoUser user = new DemoUser();
        // Three more sensors advertise, under the addresses the serial screen connects in turn.
        user.step("sensor:4E:16:04:00:00:5D,XMG-A,SU100A");
        user.step("sensor:8A:80:82:00:00:06,XMG-B,SU100A");
        user.step("sensor:4E:16:09:01:00:02,XMG-C,SU100A");
        user.menu("依次连接");
        user.tap("连接");
        // Polls up to 40 times at 500 ms, 20 s in all, for the toast naming the last address. The
        // two earlier toasts must have been shown along the way.
        for (int i = 0; i < 40 && !"ok 4E:16:09:01:00:02".equals(ShadowToast.getTextOfLatestToast()); i++) user.idle(500);
        assertEquals("ok 4E:16:09:01:00:02", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("ok 4E:16:04:00:00:5D"));
        assertTrue(ShadowToast.showedToast("ok 8A:80:82:00:00:06"));
    }

    @Test
    public void firmwareChosenInTheFileChooserIsSentToTheSensor() throws Exception {
        DemoUser user = connected();
        // Copies the bundled firmware asset into app storage, so the chooser callback gets a real
        // file.
        File firmware = new File(user.app.getFilesDir(), "1.1.0_su100a.bin");
        FileUtils.writeBytesToFile(user.app.getAssets().open("su100a/1.1.0_su100a.bin"), firmware);
        ((BledemoActivity) user.top()).onFileSelection(null, firmware);
        // The chooser's result method is called directly with no dialog, as if the file had been
        // picked. The upgrade then has 10 s to reach the success toast.
        for (int i = 0; i < 20 && !"升级成功！".equals(ShadowToast.getTextOfLatestToast()); i++) user.idle(500);
        assertEquals("升级成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(300, user.sensor.firmware().length);
    }

    @Test
    public void bleSettingIconsOpenScanAndSettings() throws Exception {
        DemoUser user = new DemoUser();
        user.menu("设置");
        // Replaces the settings screen's content with a BleSettingFragment, so its scan and
        // settings icons can be tapped.
        BleSettingFragment setting = new BleSettingFragment();
        ((BleSetActivity) user.top()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, setting).commitNow();
        user.tap("扫描连接");
        user.idle(800);
        // The scan page shows its three tabs, which the screen text joins with " · ".
        assertTrue(user.screen(), user.screen().contains("扫描蓝牙 · 连接上的设备 · 有疑问？"));
        // Popping the fragment's child back stack returns to the icons before the settings icon is
        // tapped.
        setting.getChildFragmentManager().popBackStack();
        user.idle(300);
        user.tap("设置");
        user.idle(800);
        assertTrue(user.screen(), user.screen().contains("改名 · 休眠 · 升级 · 关于 · 包络校准"));
    }
}
