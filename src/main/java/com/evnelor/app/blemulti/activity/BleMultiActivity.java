/*
 * Shows one chart per connected BLE device and runs a two-phase capture from a single button.
 * Pressing start sets the flags and begins a loop for each device: each returned value is plotted,
 * then requested again at once. Pressing stop only raises a flag and shows a blocking progress
 * dialog. The next value callback then starts a bulk read for every device, and the waveform and
 * spectrum results go into the matching charts. The fragments list and the connected-device list
 * share indexes, and a bulk completion or failure closes the dialog.
 */
package com.evnelor.app.blemulti.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.fragment.OneFragment;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.interfaces.Value_CB;

import java.util.ArrayList;
import java.util.List;

public class BleMultiActivity extends AppCompatActivity implements View.OnClickListener {

    Button collectButton;
    @Override
    public void onClick(View view) {
        toggleCollect();
    }

    // Unbinder.
    Unbinder unbinder;
    LinearLayout container;

    /**
     * Filled in onCreate in the same order as connectedDevices, so index i in both lists refers to
     * one device and its chart.
     */
    List<OneFragment> fragments = new ArrayList<>();
    List<BleDevice> connectedDevices;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_multi);

        collectButton = findViewById(R.id.btn_caiji);
        collectButton.setOnClickListener(this);

        container = findViewById(R.id.ll);

        unbinder = ButterKnife.bind(this);

        // Each device in this list gets one fragment below, and both the start path and the stop
        // path index this list with the fragment index.
        connectedDevices = Rat.getInstance().getConnectedDevice();

        for (int i = 0; i < connectedDevices.size(); i++) {
            // Add a FrameLayout to container.
            FrameLayout frameLayout = new FrameLayout(this);
            // Each container needs its own view id for the fragment transaction; with three
            // devices the ids are 10086, 10087 and 10088.
            frameLayout.setId(10086 + i);
            // Width fills the parent and height is a fixed 300 pixels.
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            300);
            frameLayout.setLayoutParams(params);

            container.addView(frameLayout);

            OneFragment fragment = new OneFragment();
            fragments.add(fragment);

            // replace targets the container just added, so each fragment lands in its own slot.
            getSupportFragmentManager().beginTransaction()
                    .replace(frameLayout.getId(), fragment)
                    .commit();
        }
    }
    /**
     * collecting gates every value callback, and onDestroy clears it so pending callbacks end the
     * loop. stopping makes the next value callback switch to bulk reads.
     */
    boolean collecting = false;
    boolean stopping = false;

    public void toggleCollect() {
        // The button label doubles as the capture state: one label means idle, the other means
        // running, and any other text makes a press do nothing.
        String collectTitle = collectButton.getText().toString();

        if (TextUtils.equals(collectTitle, "采集")) {
            collecting = true;
            stopping = false;
            collectButton.setText("停止");

            // Loops over fragments, not devices; the two lists have the same length because
            // onCreate built one fragment per device.
            for (int i = 0; i < fragments.size(); i++) {
                BleDevice device = connectedDevices.get(i);
                OneFragment chartFragment =
                        fragments.get(i);

                collectValue(device, true, chartFragment);
            }
        } else if (TextUtils.equals(collectTitle, "停止")) {
            // No read is started here; the non-cancelable dialog stays up until a bulk completion
            // or failure, or a value failure while collecting, cancels it.
            stopping = true;
            collectButton.setText("采集");
            // Created on the first stop and reused on every later one.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("提示");
            progressDialog.setMessage("正在采集波形频谱数据，请稍等...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        collecting = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * first is passed unchanged to every re-request in the loop, so it stays true for the whole
     * capture begun by toggleCollect.
     */
    private void collectValue(final BleDevice device, final boolean first,
                               final OneFragment chartFragment) {
        if (!collecting) return;

        // Collect Value data, calculate and display.
        Recipe.newInstance(device).getValue_Z((byte) 0, first, new Value_CB() {
            @Override
            public void onValue_UI(float orig, float v, float fft_mg) {
                if (!collecting) return;

                // Once stopping is set, this device is not re-requested, and bulk reads start for
                // every device in list order. Clearing collecting makes this the only callback
                // that starts them; the other devices' pending values then end their loops.
                if (stopping) {
                    for (int i = 0; i < fragments.size(); i++) {
                        BleDevice myDevice = connectedDevices.get(i);
                        OneFragment myChartFragment =
                                fragments.get(i);

                        collectBulk(myDevice, myChartFragment);
                    }
                    collecting = false;
                } else {
                    // Plotting and re-requesting share one try block, so an exception while
                    // plotting also skips the next request and ends this device's loop.
                    try {
                        plotValue(fft_mg, chartFragment);
                        collectValue(device, first, chartFragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail_UI(BleException error) {
                String msg = error == null ? "" : error.getMessage();
                showToast(msg);
                // A failed read ends this device's loop. While capturing it ends the capture, so a
                // stop never waits for a value that will not come.
                if (collecting) {
                    collecting = false;
                    collectButton.setText("采集");
                    if (progressDialog != null) progressDialog.cancel();
                }
            }
        });
    }

    private void plotValue(float fft_mg, OneFragment chartFragment) {
        chartFragment.addEntry(fft_mg);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void collectBulk(final BleDevice device, final OneFragment chartFragment) {
        boolean leveling = true;
        // Channel 0 and the two false flags are passed for every device, and leveling is fixed at
        // true; results arrive through the callbacks below, each writing into the chart given for
        // this device.
        Recipe.newInstance(device).getBulk_MbpByRaw((byte) 0, false, false, leveling, new MBP_CB() {

            // Maps a spacing setting of 0 to 6.25 and any other value to 2.5; it is only called
            // with 0 here, so spectra are drawn with 6.25.
            private float getPinpuSpacing(float pinpu_spacing) {
                if (pinpu_spacing == 0.0F) {
                    return 6.25F;
                }
                return 2.5F;
            }

            @Override
            public void onBoxing_UI(float[] data_raw, XYZ xyz) {
                // With an interval of 0 this yields 0.078125 as the x step between waveform
                // samples.
                float delta_X_boxing = getDeltaX_Boxing(0);
                chartFragment.setData_Boxing(data_raw, delta_X_boxing);
            }

            @Override
            public void onPinpu_Complex_UI(byte[] data_raw, XYZ xyz) {

            }

            @Override
            public void onPinpu_UI(float[] data_x1024, XYZ xyz) {
                float spacing = getPinpuSpacing(0);
                chartFragment.setData_Pinpu(data_x1024, spacing);
            }

            @Override
            public void onMathValue_UI(float math_value, XYZ xyz) {

            }

            @Override
            public void onCompleted_UI() {
                // progressDialog is shared by all devices, so the first device to complete or fail
                // closes it while other bulk reads may still be running.
                progressDialog.cancel();
            }

            @Override
            public void onFail_UI(BleException error) {
                String msg = error == null ? "" : error.getMessage();
                showToast("bp:" + msg);
                progressDialog.cancel();
            }
        });
    }

    /**
     * Returns the x step for the waveform: an interval of 0 gives 0.078125, and any other
     * interval, such as 1, gives 0.390625.
     */
    public float getDeltaX_Boxing(float boxing_interval) {
        float deltaX;
        if (boxing_interval == 0.0F) {
            deltaX = 0.078125F;
        } else {
            deltaX = 0.390625F;
        }
        return deltaX;
    }
}
