/*
 * Shows the latest reading as text above a trend chart, which is a child Qushi_ChartFragment
 * placed into chart_content. Each addEntry call displays the value and appends it to the chart at
 * an x index that counts up from 0. The caller stores waveform and spectrum arrays through
 * setData_Boxing and setData_Pinpu. Tapping the value opens a BPFragment dialog and hands those
 * arrays to it half a second later.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.linheimx.app.library.data.Entry;
import com.evnelor.app.blemulti.R;

public class OneFragment extends Fragment implements View.OnClickListener
{

    Qushi_ChartFragment qushiChart;
    TextView tvValue;
    FrameLayout chartContent;
    Unbinder unbinder;

    /**
     * The x position of the next point. It increases by one on every addEntry call and is never
     * reset in this code.
     */
    int entryIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_one, container, false);
        tvValue = view.findViewById(R.id.tv);
        chartContent = view.findViewById(R.id.chart_content);

        tvValue.setOnClickListener(this);

        unbinder = ButterKnife.bind(this, view);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // qushiChart exists only from this point, so addEntry must not be called before
        // onViewCreated.
        qushiChart = new Qushi_ChartFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.chart_content, qushiChart).commit();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unbinder.unbind();
    }

    public void addEntry(float value)
    {
        tvValue.setText(value + "");
        // The post-increment means the first value is plotted at x 0, the second at x 1, and so
        // on.
        qushiChart.addEntry(new Entry(entryIndex++, value));
    }


    @Override
    public void onClick(View v)
    {
        showBpDialog();
    }

    void showBpDialog()
    {
        BPFragment bpFragment = new BPFragment();
        bpFragment.show(getChildFragmentManager(), null);
        // The 500 ms delay lets the dialog build its views before the data is pushed. The arrays
        // read are whatever the setters last stored, and they are null until the matching setter
        // has run.
        tvValue.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                bpFragment.showPinpu(pinpuData, pinpuScale);
                bpFragment.showBoxing(boxingData, boxingScale);
            }
        }, 500);
    }


    float[] boxingData;
    float[] pinpuData;

    float boxingScale;
    float pinpuScale;

    /**
     * Only the reference is kept, and it is used the next time the dialog is opened.
     */
    public void setData_Boxing(float[] data, float scale)
    {
        boxingData = data;
        boxingScale = scale;
    }


    public void setData_Pinpu(float[] data, float scale)
    {
        pinpuData = data;
        pinpuScale = scale;
    }

}
