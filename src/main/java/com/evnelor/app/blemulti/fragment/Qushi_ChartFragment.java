/*
 * Plots a running trend line with point markers on the base chart fragment's lineChart and hides
 * the base advance button. initChart, called from onViewCreated, sets the highlight labels and
 * axis formatting and attaches one empty line. addEntry appends a point, widens the stored Y range
 * around it and, once X passes 20, moves the viewport to the last 20 X units. clearData swaps in a
 * new empty line.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.view.View;

import com.linheimx.app.library.adapter.DefaultValueAdapter;
import com.linheimx.app.library.adapter.IValueAdapter;
import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Entry;
import com.linheimx.app.library.data.Line;
import com.linheimx.app.library.data.Lines;
import com.linheimx.app.library.model.HighLight;
import com.linheimx.app.library.utils.RectD;

public class Qushi_ChartFragment extends BaseChartFragment {

    Line qushiLine;

    @Override
    public void setFragmentTitle() {

        set_title("趋势");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btn_advance.setVisibility(View.GONE);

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
                return "Y:" + value;
            }
        });


        chart.get_XAxis().set_ValueAdapter(new DefaultValueAdapter(0));

        chart.get_YAxis().set_ValueAdapter(new DefaultValueAdapter(2));

        qushiLine = new Line();
        qushiLine.setDrawCircle(true);
        qushiLine.setCircleR(4);

        Lines temp = new Lines();


        temp.addLine(qushiLine);
        chart.setLines(temp);

    }


    public void addEntry(Entry entry) {

        // Points passed in while there is no chart are dropped, not queued.
        if (lineChart == null)
            return;

        qushiLine.addEntry(entry);

        // set scaleY
        double yMax = qushiLine.getmYMax();
        double yMin = qushiLine.getmYMin();
        double yCurrent = entry.getY();

        // Widens the stored Y range to cover the new value plus or minus 30% of its size, e.g. y 10
        // gives 7 to 13 and y -10 gives -13 to -7. The range only grows, and y 0 adds no padding.
        double constant = 0.3 * Math.abs(yCurrent);
        double yMaxCurrent = yCurrent + constant;
        double yMinCurrent = yCurrent - constant;

        if (yMaxCurrent > yMax) {
            yMax = yMaxCurrent;
        }

        if (yMinCurrent < yMin) {
            yMin = yMinCurrent;
        }

        qushiLine.setmYMax(yMax);
        qushiLine.setmYMin(yMin);

        // The chart is notified of the new data before the viewport is moved below.
        lineChart.notifyDataChanged();

        // set scaleX
        if (qushiLine.getmXMax() > 20) {
            RectD rectD = lineChart.get_currentViewPort();
            rectD.right = qushiLine.getmXMax();
            rectD.left = rectD.right - 20;
            lineChart.set_currentViewPort(rectD);
        }

        this.lineChart.invalidate();
    }

    public void clearData() {

        if (lineChart != null) {

            lineChart.clearData();
            // The new line is created with Line's defaults, without the circle settings made in
            // initChart.
            qushiLine = new Line();
            Lines temp = new Lines();
            temp.addLine(qushiLine);
            lineChart.setLines(temp);
        }
    }

}
