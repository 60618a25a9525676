/*
 * Base for chart fragments. It inflates a layout holding a LineChart and an advance button, routes
 * button taps to btnAdvance, and lets subclasses set their title and axis units.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.linheimx.app.library.charts.LineChart;
import com.evnelor.app.blemulti.R;

/**
 * 图表Fragment的基类
 */

public abstract class BaseChartFragment extends Fragment {

    public BaseChartFragment() {
        // The abstract setFragmentTitle runs from this constructor, before any subclass field
        // initializers, so overrides should only touch base fields such as title.
        setFragmentTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view_content = inflater.inflate(R.layout.fragment_chart, container, false);
        // lineChart and btn_advance are looked up by id before ButterKnife binds, so subclasses
        // can use them once onCreateView has returned.
        lineChart = view_content.findViewById(R.id.linechart);

        btn_advance = view_content.findViewById(R.id.btn_advance);
        btn_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAdvance();
            }
        });

        unbinder = ButterKnife.bind(this, view_content);
        return view_content;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(unbinder!=null)
            unbinder.unbind();
    }

    public abstract void setFragmentTitle();

    LineChart lineChart;

    Button btn_advance;

    Unbinder unbinder;

    String title = "";

    public String get_title() {
        return title;
    }

    public void set_title(String title) {
        this.title = title;
    }

    public void setXUnit(String unit) {
        // Before onCreateView has run, lineChart is null and the unit is not applied; setYunit
        // behaves the same way.
        if (lineChart != null) {
            lineChart.get_XAxis().set_unit(unit);
            lineChart.invalidate();
        }
    }

    public void setYunit(String unit) {
        if (lineChart != null) {
            lineChart.get_YAxis().set_unit(unit);
            lineChart.invalidate();
        }
    }

    /**
     * Does nothing here; subclasses override it to react to the advance button.
     */
    public void btnAdvance() {

    }


}
