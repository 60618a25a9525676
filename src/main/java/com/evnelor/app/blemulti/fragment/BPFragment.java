/*
 * Dialog fragment that places a Pinpu_ChartFragment and a Boxing_ChartFragment in two containers
 * of its layout and forwards chart data to them.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evnelor.app.blemulti.R;

public class BPFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bp,null);
    }

    Pinpu_ChartFragment pinpu_chartFragment;
    Boxing_ChartFragment boxing_chartFragment;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child charts exist only after the view is created, so showBoxing and showPinpu need
        // onViewCreated to have run.
        pinpu_chartFragment = new Pinpu_ChartFragment();
        boxing_chartFragment = new Boxing_ChartFragment();
        addChildFragment(pinpu_chartFragment,R.id.pinpu);
        addChildFragment(boxing_chartFragment,R.id.boxing);
    }

    private void addChildFragment(Fragment f,int id){
        // replace swaps out any fragment already in that container, so a recreated view still ends
        // up with one chart per container.
        getChildFragmentManager().beginTransaction().replace(id,f).commit();
    }

    public void showBoxing(float[]wave,float fs){
        boxing_chartFragment.showBoxing(wave,fs);
    }

    public void showPinpu(float[]amp,float fs){
        pinpu_chartFragment.showPinpu(amp,fs);
    }
}
