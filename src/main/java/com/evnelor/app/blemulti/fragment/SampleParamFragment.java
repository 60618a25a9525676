/*
 * A form with five text fields for sample parameters and save and cancel buttons. Save shows a
 * short "saved" toast and then finishes the host activity.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evnelor.app.blemulti.R;

public class SampleParamFragment extends Fragment {

    EditText sampleName, signalType, upperFrequency, lowerFrequency, dataType;
    Button saveButton, cancelButton;

    /**
     * Takes no arguments and returns a plain new instance.
     */
    public static SampleParamFragment newInstance() {

        return new SampleParamFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sample_param, container, false);

        sampleName = view.findViewById(R.id.sample_name);
        signalType = view.findViewById(R.id.signal_type);
        upperFrequency = view.findViewById(R.id.upper_frequency);
        lowerFrequency = view.findViewById(R.id.lower_frequency);
        dataType = view.findViewById(R.id.data_type);

        saveButton = view.findViewById(R.id.save_data);
        cancelButton = view.findViewById(R.id.cancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(getActivity(), "已保存", Toast.LENGTH_SHORT).show();
                // This closes the whole host activity, not just this fragment. getActivity is
                // non-null here because a click on this fragment's own view happens while the
                // fragment is attached.
                getActivity().finish();
            }
        });

        return view;
    }
}
