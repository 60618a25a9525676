package com.evnelor.app.blemulti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.testing.DemoUser;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Line;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DemoAppTest {

    private static DemoUser connected() throws Exception {
        DemoUser user = new DemoUser();
        user.menu("扫描连接");
        user.tap("XMG-01");
        user.idle(1000);
        assertTrue(Rat.getInstance().haveAnyConneect());
        user.step("back");
        return user;
    }

    private static List<LineChart> charts(DemoUser user) {
        return DemoUser.all(user.top().getWindow().getDecorView(), LineChart.class);
    }

    private static int points(LineChart chart) {
        int n = 0;
        for (Line line : chart.getlines().getLines()) n += line.getEntries().size();
        return n;
    }

    @Test
    public void thePointNameDialogRejectsAnEmptyNameAndTakesOne() throws Exception {
        DemoUser user = new DemoUser();
        user.menu("测点名称");
        user.tap("确定");
        assertEquals("测点名称不能为空，请重新输入！", ShadowToast.getTextOfLatestToast());
        user.menu("测点名称");
        user.type("P1");
        user.tap("确定");
        assertEquals("输入的测点名称为：P1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCaptureTrendsValuesSavesTheBulkAndARestartReloadsIt() throws Exception {
        DemoUser user = connected();
        user.menu("测点名称");
        user.type("P1");
        user.tap("确定");
        user.tap("采集");
        user.idle(1500);
        assertTrue(user.screen(), user.screen().contains("3.54 · m/s2"));
        assertTrue(points(charts(user).get(0)) > 1);
        user.tap("保存");
        user.idle(3000);
        File[] saved = new File(BledemoActivity.BULK_DIR).listFiles();
        assertTrue(saved.length >= 2);
        assertTrue(new File(BledemoActivity.BULK_DIR).list((d, n) -> n.contains("_P1_0_") && n.endsWith(".bin")).length > 0);
        assertTrue(new File(BledemoActivity.BULK_DIR).list((d, n) -> n.contains("_P1_0_") && n.endsWith(".dat")).length > 0);
        user.tab("频谱");
        user.idle(300);
        assertEquals(3, charts(user).size()); // trend, spectrum, waveform pages
        assertTrue(points(charts(user).get(1)) > 100);

        DemoUser restarted = new DemoUser();
        assertTrue(restarted.screen(), restarted.screen().contains("3.54"));
        restarted.tab("频谱");
        restarted.idle(300);
        assertTrue(points(charts(restarted).get(1)) > 100);
    }

    @Test
    public void eachMenuOpensItsScreen() throws Exception {
        DemoUser user = new DemoUser();
        String[][] menus = {{"扫描连接", "ScanBleActivity"}, {"多设备采集", "BleMultiActivity"}, {"依次连接", "BleSerialActivity"},
                {"设置", "BleSetActivity"}, {"采样参数", "SampleParamActivity"}};
        for (String[] m : menus) {
            user.menu(m[0]);
            assertEquals(m[1], user.top().getClass().getSimpleName());
            user.step("back");
        }
        user.menu("固件升级");
        assertNotNull(user.dialog());
    }

    @Test
    public void theScanScreenListsConnectsAndDisconnectsAndShowsHelp() throws Exception {
        DemoUser user = new DemoUser();
        user.menu("扫描连接");
        user.tap("XMG-01");
        user.idle(1000);
        assertEquals("连接建立完成！", ShadowToast.getTextOfLatestToast());
        assertTrue(Rat.getInstance().haveAnyConneect());
        user.tab("连接上的设备");
        user.idle(300);
        assertTrue(user.screen().contains(DemoUser.SENSOR));
        user.tap(DemoUser.SENSOR);
        user.tap("确定");
        user.idle(300);
        assertFalse(Rat.getInstance().haveAnyConneect());
        user.tab("有疑问？");
        WebView help = DemoUser.all(user.top().getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(help).getLastLoadDataWithBaseURL().data.contains("<h1>有疑问？</h1>"));
    }
}
