/*
 * Chart fragment that plots a float array as one line without point markers. The x value is the
 * sample index times fs on an axis labelled ms, and the y range is widened by a margin. The
 * advance button opens the plotted data in a preview dialog.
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

public class Boxing_ChartFragment extends BaseChartFragment {

    @Override
    public void setFragmentTitle() {
        set_title("波形");
    }

    Line waveLine;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // lineChart is assigned in the base onCreateView, so the chart can only be set up here,
        // after that has run.
        setupChart(lineChart);

    }

    private void setupChart(LineChart lineChart) {
        HighLight highLight = lineChart.get_HighLight();
        highLight.setEnable(true);
        highLight.setxValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double val) {
                return "X:" + val;
            }
        });
        highLight.setyValueAdapter(new IValueAdapter() {
            @Override
            public String value2String(double val) {
                // Rounds half up to three decimals, so 1.23456 shows as Y:1.235.
                return "Y:" + new BigDecimal(val).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        });

        XAxis xAxis = lineChart.get_XAxis();
        xAxis.set_unit("ms");
        xAxis.set_ValueAdapter(new DefaultValueAdapter(0));
        lineChart.get_YAxis().set_ValueAdapter(new DefaultValueAdapter(3));
        waveLine = new Line();
        waveLine.setDrawCircle(false);
        Lines lines = new Lines();
        lines.addLine(waveLine);
        lineChart.setLines(lines);
    }

    public void showBoxing(float[] waves,float fs){
        // Null or empty input clears the chart instead of plotting.
        if (waves == null || waves.length == 0) {
            clearData();
            return;
        }

        // The existing line is reused by clearing and refilling its entries, so the Lines set in
        // setupChart stays attached to the chart.
        List<Entry> entries = waveLine.getEntries();
        if(entries!=null)
            entries.clear();
        float counter = 0;
        for (float y : waves) {
            // fs is the x step per sample, so with fs 0.5 the points sit at 0, 0.5, 1.0 and so on.
            waveLine.addEntry(new Entry(counter*fs, y));
            counter++;
        }

        // 上下各留出 30% 的余量
        double ylimit_max = waveLine.getmYMax();
        double ylimit_min = waveLine.getmYMin();
        // With max 2 and min -1 the span is 3, ww is 0.9 and the limits become 2.9 and -1.9; a
        // flat wave has a span of 0 and gets no margin.
        double ww = Math.abs(ylimit_max - ylimit_min) * 0.3;
        waveLine.setmYMax(ylimit_max + ww);
        waveLine.setmYMin(ylimit_min - ww);

        waveLine.setDrawCircle(false);

        lineChart.notifyDataChanged();
        lineChart.invalidate();
    }
    public void clearData(){
        if(lineChart!=null){
            lineChart.clearData();
            // A fresh Line replaces waveLine, so a later showBoxing fills the line the chart now
            // holds.
            waveLine = new Line();
            Lines lines = new Lines();
            lines.addLine(waveLine);
            lineChart.setLines(lines);
        }
    }



    @Override
    public void btnAdvance() {
        ChartPreviewDialog dialog = ChartPreviewDialog.newInstance("预览模式");
        dialog.setStyle(DialogFragment.STYLE_NORMAL, 0);
        dialog.setCancelable(true);
        dialog.show(this.getChildFragmentManager(), null);
        // Hands the dialog the chart's current lines and both axis unit strings after it has been
        // shown.
        dialog.setChartData(lineChart.getlines(),
                lineChart.get_XAxis().get_unit(),
                lineChart.get_YAxis().get_unit());
    }
}
