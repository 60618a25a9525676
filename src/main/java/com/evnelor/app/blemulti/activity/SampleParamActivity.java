/*
 * Places a SampleParamFragment in the content container, reusing the activity_ble_set layout of
 * the settings screen, so a change to that layout's content id affects both activities.
 */
package com.evnelor.app.blemulti.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.fragment.SampleParamFragment;

public class SampleParamActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_set);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, SampleParamFragment.newInstance())
                .commit();

    }
}
