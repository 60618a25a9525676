/*
 * Visits a fixed list of BLE addresses one at a time. Each step disconnects everything, connects
 * the next address, reads one value and then a bulk record; only the bulk completion moves on to
 * the next address. deviceIndex is the shared cursor, and it advances when a connection starts, so
 * the chain ends once every address has been tried. A failure at any step shows a toast and stops
 * the chain, and a new button press starts again from the first address.
 */
package com.evnelor.app.blemulti.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.MBP_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.interfaces.Value_CB;

import java.util.ArrayList;
import java.util.List;

/**
 * 逐个连接列表中的蓝牙设备。
 *
 * 1.点击开始，连接第一个蓝牙；
 * 2.连接成功，读取一次数据，再读取Bulk数据；
 * 3.Bulk数据读取完成后，接着连接下一个蓝牙。
 */
public class BleSerialActivity extends AppCompatActivity implements View.OnClickListener {

    boolean alive = false;
    // Bind Unbinder for ButterKnife.
    Unbinder unbinder;

    Button actionButton;
    /**
     * Built once in onCreate and shown again before every connection attempt; the user cannot
     * cancel it, so only the connect callbacks dismiss it.
     */
    MaterialDialog progressDialog;
    LinearLayout container;

    /**
     * Three fixed addresses, connected in list order.
     */
    List<String> macList = new ArrayList<>();
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_serial);
        actionButton = findViewById(R.id.btn_caiji);
        container = findViewById(R.id.ll);
        actionButton.setOnClickListener(this);

        unbinder = ButterKnife.bind(this);

        macList.add("4E:16:04:00:00:5D");
        macList.add("8A:80:82:00:00:06");
        macList.add("4E:16:09:01:00:02");

        progressDialog = new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("正在连接小蘑菇...")
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        alive = false;

        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onClick(View v) {
        startConnectAll();
    }

    /**
     * Index of the next address to connect, reset to 0 by each button press.
     */
    int deviceIndex = 0;

    void startConnectAll() {
        deviceIndex = 0;

        connectNext();
    }

    private void connectNext() {
        if (deviceIndex < macList.size()) {
            // Every existing link is dropped before each attempt, and the success path then reads
            // from Rat's first device.
            Rat.getInstance().disConnAll();
            progressDialog.show();

            connectMac(macList.get(deviceIndex));
        }
    }

    private void connectMac(final String mac) {
        // Incremented before connecting, so with three addresses the index goes 0 to 1, 1 to 2, 2
        // to 3, and the fourth connectNext finds 3 < 3 false and stops.
        deviceIndex++;

        Rat.getInstance().connectDevice_Normal(
                false,
                mac,
                new SucFail() {
            @Override
            public void onSucceed_UI(String data) {
                progressDialog.dismiss();
                Toast.makeText(BleSerialActivity.this, "ok " + mac,
                        Toast.LENGTH_SHORT).show();

                // The device to read is taken as Rat's first device rather than looked up by mac.
                final BleDevice device = Rat.getInstance().getFirstBleDevice();

                checkDevice(device);
            }

            @Override
            public void onFailed_UI(String error) {
                progressDialog.dismiss();
                Toast.makeText(BleSerialActivity.this, "fail " + mac,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkDevice(final BleDevice device) {
        // A single value read with first set to true; its numbers are ignored, and only its
        // success leads on to the bulk read.
        Recipe.newInstance(device).getValue_Z((byte) 0,
                true,
                new Value_CB() {
                    @Override
                    public void onValue_UI(float x, float y, float z) {
                        readBulkData(device);
                    }

                    @Override
                    public void onFail_UI(BleException error) {
                        Toast.makeText(BleSerialActivity.this, "value xxx",
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    private void readBulkData(final BleDevice device) {
        // Uses fixed arguments with leveling true; every data callback discards its result, so
        // only completion or failure has an effect.
        Recipe.newInstance(device).getBulk_MbpByRaw((byte) 0,
        false, false, true, new MBP_CB() {
            @Override
            public void onBoxing_UI(float[] data_raw, XYZ xyz) {

            }

            @Override
            public void onPinpu_Complex_UI(byte[] data_raw, XYZ xyz) {

            }

            @Override
            public void onPinpu_UI(float[] data_x1024, XYZ xyz) {

            }

            @Override
            public void onMathValue_UI(float math_value, XYZ xyz) {

            }

            @Override
            public void onCompleted_UI() {
                // Completion is the only path to the next address; a bulk failure leaves the chain
                // stopped.
                connectNext();
            }

            @Override
            public void onFail_UI(BleException error) {
                Toast.makeText(BleSerialActivity.this, "bulk xxx",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
