package com.evnelor.app.blemulti.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.fragment.ScanFragment;

/**
 * The scan screen the main menu opens: ScanFragment (scan, connected and help tabs) in the content
 * container of activity_ble_set.
 */
public class ScanBleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_set);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, ScanFragment.newInstance(false))
                .commit();
    }
}
