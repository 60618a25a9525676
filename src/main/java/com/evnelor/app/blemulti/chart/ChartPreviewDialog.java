/*
 * Builds its layout in code: the title from the arguments above a LineChart that takes the
 * remaining height. setChartData stores the lines and units, and applyData pushes them into the
 * chart only when both chart and lines exist. onCreateView and setChartData each call applyData,
 * so whichever runs second draws the chart. onStart then stretches the dialog window to the full
 * screen.
 */
package com.evnelor.app.blemulti.chart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.linheimx.app.library.charts.LineChart;
import com.linheimx.app.library.data.Lines;

/**
 * A chart's lines shown large, with its title and axis units; the data may come before or after
 * the view exists.
 */
public class ChartPreviewDialog extends DialogFragment {
    /**
     * Null until onCreateView runs; applyData skips the chart until then.
     */
    private LineChart chart;
    private Lines lines;
    private String xUnit = "";
    private String yUnit = "";

    public static ChartPreviewDialog newInstance(String title) {
        ChartPreviewDialog dialog = new ChartPreviewDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        // getArguments returns null unless the dialog was made through newInstance, so this line
        // needs newInstance.
        title.setText(getArguments().getString("title"));
        title.setTextSize(18);
        chart = new LineChart(getContext());
        root.addView(title);
        // Height 0 with weight 1 gives the chart all the height the title leaves.
        root.addView(chart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.setMinimumHeight(900);
        applyData();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is set here and not in onCreateView because Android creates the dialog window
        // before onStart, not before onCreateView; the checks cover a fragment with no dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void setChartData(Lines lines, String xUnit, String yUnit) {
        this.lines = lines;
        this.xUnit = xUnit;
        this.yUnit = yUnit;
        applyData();
    }

    private void applyData() {
        if (chart != null && lines != null) {
            chart.get_XAxis().set_unit(xUnit);
            chart.get_YAxis().set_unit(yUnit);
            chart.setLines(lines);
        }
    }
}
