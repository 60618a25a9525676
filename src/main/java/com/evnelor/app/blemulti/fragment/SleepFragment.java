/*
 * Screen for reading and writing the device's sleep and shutdown timers. The sleep bar counts
 * minutes and the shutdown bar counts hours, while the device exchanges both in seconds, so
 * loadSleepTime divides on the way in and applySleepTime multiplies on the way out. Each bar's
 * listener keeps a minimum value and mirrors the bar in its label. The update button sends the
 * current bar values to the first connected device.
 */
package com.evnelor.app.blemulti.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.Sleep_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.util.ToastUtils;

import mehdi.sakout.fancybuttons.FancyButton;

public class SleepFragment extends Fragment {
    Activity activity;
    SeekBar shutdownTimeBar;
    SeekBar sleepTimeBar;
    TextView xNameText;
    FancyButton updateButton;
    TextView yNameText;

    /**
     * Reads both timers from the device and converts them with integer division: 150 s shows as 2
     * minutes and 5400 s as 1 hour, with remainders dropped. The setProgress calls pass through
     * the bar listeners, so values under the minimums are raised there.
     */
    private void loadSleepTime() {
        if (!Rat.getInstance().haveAnyConneect()) {
            ToastUtils.showLong("请先连接蓝牙！");
            return;
        }
        BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
        if (bleDevice != null) {
            Recipe.newInstance(bleDevice).getSleepTime(new Sleep_CB() {
                public void onSleepTime_UI(int second) {
                    int minutes = second / 60;
                    xNameText.setText("" + minutes);
                    sleepTimeBar.setProgress(minutes);
                }

                public void onShutDownTime_UI(int second) {
                    int hours = (second / 60) / 60;
                    yNameText.setText("" + hours);
                    shutdownTimeBar.setProgress(hours);
                }

                public void onFail_UI(BleException bleException) {
                    ToastUtils.showLong(bleException == null ? "" : bleException.getMessage());
                }
            });
        }
    }

    /**
     * Converts the bar values back to seconds: a sleep bar at 5 sends 300, and a shutdown bar at 3
     * sends 3 × 60 × 60 = 10800. A value truncated on load is therefore written back rounded down.
     */
    void applySleepTime() {
        if (checkConnected()) {
            BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            if (bleDevice != null) {
                Recipe.newInstance(bleDevice).setSleepTime(this.sleepTimeBar.getProgress() * 60, (this.shutdownTimeBar.getProgress() * 60) * 60, new SucFail() {
                    public void onSucceed_UI(String msg) {
                        ToastUtils.showLong("修改成功！");
                    }

                    public void onFailed_UI(String msg) {
                        ToastUtils.showLong("修改失败");
                    }
                });
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are cached here because onViewCreated attaches listeners to them and the load
        // and apply methods read and write them later.
        View view = inflater.inflate(R.layout.frag_setting_sleep, container, false);
        this.xNameText = findView(R.id.tvX_name, view);
        this.yNameText = findView(R.id.tvY_name, view);
        this.sleepTimeBar = findView(R.id.seekBar1, view);
        this.shutdownTimeBar = findView(R.id.seekBar2, view);
        this.updateButton = findView(R.id.btn_update, view);
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.activity = getActivity();
        ToastUtils.init(this.activity.getApplication());
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applySleepTime();
            }
        });
        // Each bar listener also handles changes made in code, not just drags, because it ignores
        // the fromUser flag.
        this.sleepTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the sleep time at 2 minutes or more: a progress of 0 or 1 is pushed up to
                // 2. The nested setProgress(2) triggers this listener once more with 2, and
                // setting the same value again triggers no further change event.
                if (progress <= 2) {
                    sleepTimeBar.setProgress(2);
                    xNameText.setText("2");
                    return;
                }
                xNameText.setText("" + progress);
            }
        });
        this.shutdownTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same clamp for the shutdown bar, with a minimum of 1 hour.
                if (progress <= 1) {
                    shutdownTimeBar.setProgress(1);
                    yNameText.setText("1");
                    return;
                }
                yNameText.setText("" + progress);
            }
        });
        // Called after both listeners are attached, so values from the device also go through the
        // clamps and update the labels.
        loadSleepTime();
    }

    private <T extends View> T findView(int id, View view) {
        return view.findViewById(id);
    }

    /**
     * Guard used by applySleepTime; loadSleepTime does its own check with a ToastUtils message
     * instead.
     */
    private boolean checkConnected() {
        if (Rat.getInstance().haveAnyConneect()) {
            return true;
        }
        Toast.makeText(getActivity(), "请先连接小蘑菇！", Toast.LENGTH_SHORT).show();
        return false;
    }
}
