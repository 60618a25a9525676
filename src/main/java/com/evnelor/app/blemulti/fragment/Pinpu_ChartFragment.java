/*
 * Plots a spectrum as a single line on the base chart fragment's lineChart. initChart, called from
 * onViewCreated, sets up the highlight labels, the HZ unit on the X axis and one empty line with
 * no point markers. showPinpu replaces that line's points with one point per sample and pads the Y
 * range. Null or empty input clears the chart instead. btnAdvance opens a preview dialog that
 * receives the current lines and axis units.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.model.XAxis;
import com.evnelor.app.blemulti.chart.ChartPreviewDialog;

import java.math.BigDecimal;
import java.util.List;

public class Pinpu_ChartFragment extends BaseChartFragment {

    Line pinpuLine;

    @Override
    public void setFragmentTitle() {

        set_title("频谱");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initChart(lineChart);

    }

    private void initChart(LineChart chart) {


        HighLight highLight = chart.get_HighLight();
        highLight.setEnable(true);

        highLight.setxValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double value) {
                return "X:" + value;
            }
        });

        highLight.setyValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double value) {
                BigDecimal decimal = new BigDecimal(value);
                // Rounds the highlighted Y value to three decimals, half up, so 1.23456 is shown
                // as Y:1.235.
                decimal = decimal.setScale(3, BigDecimal.ROUND_HALF_UP);

                return "Y:" + decimal.doubleValue();
            }
        });


        XAxis x = chart.get_XAxis();
        x.set_unit("HZ");
        x.set_ValueAdapter(new DefaultValueAdapter(0));

        chart.get_YAxis().set_ValueAdapter(new DefaultValueAdapter(3));

        pinpuLine = new Line();
        pinpuLine.setDrawCircle(false);


        Lines temp = new Lines();


        temp.addLine(pinpuLine);
        chart.setLines(temp);

    }


    public void showPinpu(float[] data, float scale) {

        if (data == null || data.length == 0) {
            clearData();
            return;
        }

        // The points are cleared in place, so the same Line object stays attached to the chart.
        List<Entry> temp = pinpuLine.getEntries();
        if (temp != null) {
            temp.clear();
        }

        float currentBo = 0;
        for (float d : data) {
            // The X value is the sample index times scale; for example, a scale of 0.5 gives X
            // values 0, 0.5, 1.0 and so on.
            pinpuLine.addEntry(new Entry(currentBo * scale, d));
            currentBo++;
        }

        // set scaleY
        double yMax = pinpuLine.getmYMax();
        double yMin = pinpuLine.getmYMin();
        double diff = Math.abs(yMax - yMin);
        double constant = 0.3 * diff;
        pinpuLine.setmYMax(yMax + constant);
        pinpuLine.setmYMin(yMin - constant);

        pinpuLine.setDrawCircle(false);

        lineChart.notifyDataChanged();
        this.lineChart.invalidate();
    }

    public void clearData() {

        // Does nothing when there is no chart view. Otherwise it attaches a new empty line, so the
        // next showPinpu has a line to fill.
        if (lineChart != null) {

            lineChart.clearData();
            pinpuLine = new Line();
            Lines temp = new Lines();
            temp.addLine(pinpuLine);
            lineChart.setLines(temp);
        }
    }

    @Override
    public void btnAdvance() {
        ChartPreviewDialog previewDialog = ChartPreviewDialog.newInstance("预览模式");
        previewDialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        previewDialog.setCancelable(true);
        previewDialog.show(getChildFragmentManager(), null);
        // The preview gets the chart's current lines together with the units set on both axes.
        previewDialog.setChartData(lineChart.getlines(), lineChart.get_XAxis().get_unit(), lineChart.get_YAxis().get_unit());
    }
}
