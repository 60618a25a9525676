/*
 * Hosts a SettingFragment, created with newInstance(true), in the content container of the
 * activity_ble_set layout; the activity does nothing beyond placing that fragment.
 */
package com.evnelor.app.blemulti.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.fragment.SettingFragment;

public class BleSetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_set);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, SettingFragment.newInstance(true))
                .commit();
    }
}
