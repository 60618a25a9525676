/*
 * Settings screen for the first connected device, with a battery gauge and five image buttons.
 * Each button plays a short shrink-and-restore animation through animateThenRun, and its action
 * runs only when that animation ends: rename dialog, sleep settings screen, upgrade confirmation,
 * version info dialog, or the Fix_E command. Device work goes through the Rat singleton, which
 * supplies the first BleDevice; a fresh Recipe wraps that device, and its callbacks update the
 * views. The per_rom argument written by newInstance becomes hasPermission in onViewCreated and
 * gates the upgrade flow. Sub-screens replace R.id.content through the child fragment manager and
 * are pushed on the back stack.
 */
package com.evnelor.app.blemulti.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.custom.LBattery;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.Battery_CB;
import com.evnelor.app.blemulti.interfaces.CodeV_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.util.ToastUtils;

import java.text.NumberFormat;

public class SettingFragment extends Fragment {

    /**
     * Keeps the permission flag in the arguments bundle rather than a field, so it is still there
     * when the system recreates the fragment; onViewCreated reads it back.
     */
    public static SettingFragment newInstance(boolean per_rom) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putBoolean("per_rom", per_rom);
        fragment.setArguments(args);
        return fragment;
    }

    LBattery battery;
    TextView percentText;
    ImageView renameButton;
    ImageView upgradeButton;
    ImageView sleepButton;
    ImageView aboutButton;
    ImageView fixEButton;
    /**
     * Starts true and is overwritten in onViewCreated from the arguments; when false,
     * showUpgradeDialog stops with a toast before showing any dialog.
     */
    boolean hasPermission = true;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are cached in fields here because onViewCreated, which runs after this method,
        // attaches the click listeners to them.
        View view=inflater.inflate(R.layout.frag_setting,container,false);
        percentText=findView(R.id.tv_percent,view);
        battery=findView(R.id.battery,view);
        renameButton=findView(R.id.iv_rename,view);
        upgradeButton=findView(R.id.iv_upgrade,view);
        sleepButton=findView(R.id.iv_sleep,view);
        aboutButton=findView(R.id.iv_about,view);
        fixEButton=findView(R.id.iv_fix_e,view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Expects the fragment to be built through newInstance so the arguments bundle exists; the
        // default of true applies only when the key itself is missing.
        hasPermission = getArguments().getBoolean("per_rom", true);
        activity=getActivity();
        // ToastUtils is initialised here, before any click can reach the ToastUtils calls in the
        // dialogs and callbacks below.
        ToastUtils.init(activity.getApplication());
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateThenRun(v, new Runnable() {
                    @Override
                    public void run() {
                        showRenameDialog();
                    }
                });
            }
        });
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateThenRun(v, new Runnable() {
                    @Override
                    public void run() {
                        showSleepSettings();
                    }
                });
            }
        });
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateThenRun(v, new Runnable() {
                    @Override
                    public void run() {
                        showUpgradeDialog();
                    }
                });
            }
        });
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateThenRun(v, new Runnable() {
                    @Override
                    public void run() {
                        showBleInfo();
                    }
                });
            }
        });
        fixEButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateThenRun(v, new Runnable() {
                    @Override
                    public void run() {
                        runFixE();
                    }
                });
            }
        });

        battery.setBatteryOrientation(LBattery.BatteryOrientation.HORIZONTAL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the gauge is refreshed each time the screen comes back; with no
        // connection, or on onFail_UI, the previous text and gauge value stay as they are.
        if (Rat.getInstance().haveAnyConneect()) {
            BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            if (bleDevice != null) {
                Recipe.newInstance(bleDevice).getBattery(new Battery_CB() {
                    @Override
                    public void onBattery_UI(float value) {
                        // The value is treated as a fraction of full charge: 0.756 becomes 75.6,
                        // which formats with no fraction digits to "76 %", and the same fraction
                        // drives the gauge.
                        NumberFormat nf = NumberFormat.getNumberInstance();
                        nf.setMaximumFractionDigits(0);
                        percentText.setText(nf.format(value * 100) + " %");
                        battery.setValue(value);
                    }

                    @Override
                    public void onFail_UI(BleException bleException) {

                    }
                });
            }
        }
    }

    /**
     * Scales the view from 1 to 0.5 and back to 1 over 500 ms, then runs the action in
     * onAnimationEnd, so every button responds half a second after the tap. Android also calls
     * onAnimationEnd after a cancel, so the action runs in that case too; each tap starts its own
     * animator, so rapid taps run the action once per tap.
     */
    private void animateThenRun(View view, final Runnable runnable) {
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.5f, 1f).setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                view.setScaleX(value);
                view.setScaleY(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                runnable.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * The return type is inferred from the assignment target, so the caller's field type decides
     * the cast; an id missing from the layout yields null.
     */
    private <T extends View> T findView(final int id, View view) {
        return view.findViewById(id);
    }

    /**
     * Shared guard for the rename, sleep, Fix_E and info actions: with no connected device it
     * shows a short toast and returns false, and the caller stops.
     */
    private boolean checkConnected() {
        if (!Rat.getInstance().haveAnyConneect()) {
            Toast.makeText(getActivity(), "请先连接小蘑菇！", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Upgrade flow: permission check, confirmation dialog, then resetBle behind a progress dialog.
     * It checks hasPermission but not the connection state.
     */
    private void showUpgradeDialog() {
        if (!hasPermission) {
            ToastUtils.showLong("您无权限进行此操作！");
            return;
        }
        new MaterialDialog.Builder(activity)
                .title("提示")
                .content("确定去升级小蘑菇？")
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(final MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // The progress dialog is not cancelable, so the user cannot dismiss it
                        // while resetBle is pending; each of the two callbacks dismisses it before
                        // anything else.
                        final MaterialDialog progressDialog = new MaterialDialog.Builder(activity)
                                .cancelable(false)
                                .title("请稍等")
                                .progress(true, 0)
                                .progressIndeterminateStyle(true)
                                .show();
                        Rat.getInstance().resetBle(new SucFail() {
                            @Override
                            public void onSucceed_UI(String msg) {
                                progressDialog.dismiss();
                                // The update screen is opened only after resetBle reports success;
                                // it is added to the back stack so Back returns to the settings
                                // screen.
                                getChildFragmentManager().beginTransaction().replace(R.id.content, UpdateBleFragment.newInstance())
                                        .addToBackStack(null).commit();
                            }

                            @Override
                            public void onFailed_UI(String msg) {
                                progressDialog.dismiss();
                                ToastUtils.showLong(msg);
                            }
                        });
                    }
                })
                .negativeText("取消")
                .show();
    }

    private void showSleepSettings() {
        if (!checkConnected()) return;
        // SleepFragment replaces R.id.content in this fragment's child manager and is added to the
        // back stack so Back returns here.
        getChildFragmentManager().beginTransaction().replace(R.id.content, new SleepFragment())
                .addToBackStack(null).commit();
    }

    /**
     * The dialog limits the input to 2 to 20 characters; the callback adds a limit of 20 encoded
     * bytes. With a UTF-8 default charset, seven three-byte characters make 21 bytes and are
     * refused even though 7 characters pass the dialog's range.
     */
    private void showRenameDialog() {
        if (!checkConnected()) return;
        new MaterialDialog.Builder(activity)
                .title("小蘑菇名字")
                .content("注意:名字不可输入过长。")
                .inputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME | EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS)
                .inputRange(2, 20)
                .positiveText("确认修改")
                .input("", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        final String name = input.toString();
                        if (name == null || name.equals("")) {
                            ToastUtils.showLong("name 请填写完整");
                            return;
                        } else if (name.getBytes().length > 20){
                            ToastUtils.showLong("name 字符过长！");
                            return;
                        }
                        // If the device has gone away between the dialog opening and submit,
                        // nothing is sent and no message is shown.
                        BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
                        if (bleDevice != null) {
                            Recipe.newInstance(bleDevice).setBleName(name, new SucFail() {
                                @Override
                                public void onSucceed_UI(String msg) {

                                    // Success is only reported here; the new name takes effect
                                    // after the device and the app are restarted, as the toast
                                    // tells the user.
                                    ToastUtils.showLong("修改成功！\n重启小蘑菇和app后即可生效");
                                }

                                @Override
                                public void onFailed_UI(String msg) {
                                    ToastUtils.showLong("修改失败！\n原因：" + msg);
                                }
                            });
                        }
                    }
                })
                .show();
    }

    /**
     * Sends the Fix_E command to the first device and shows whatever message comes back, success
     * or failure, with null replaced by an empty string.
     */
    private void runFixE() {
        if (!checkConnected()) return;
        BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
        if (bleDevice != null) {
            Recipe.newInstance(bleDevice).Fix_E(new SucFail() {
                @Override
                public void onSucceed_UI(String msg) {
                    Toast.makeText(getActivity(), msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailed_UI(String msg) {
                    Toast.makeText(getActivity(), msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows a dialog, then loads three version strings into it.
     */
    private void showBleInfo() {
        if (!checkConnected()) return;
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // The dialog is shown before its window gets the content view, and the cleared flags let
        // the window take focus and the input method.
        dialog.show();
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setContentView(R.layout.dialog_ble_info);
        final TextView hardView = window.findViewById(R.id.tv_hard);
        final TextView romView = window.findViewById(R.id.tv_rom);
        final TextView softView = window.findViewById(R.id.tv_soft);
        BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
        if (bleDevice != null) {
            // The three queries run independently and each fills only its own TextView when it
            // answers; a failure leaves that field with its layout default.
            Recipe.newInstance(bleDevice).getHardVersion(new SucFail() {
                @Override
                public void onSucceed_UI(String msg) {
                    hardView.setText("" + msg);
                }

                @Override
                public void onFailed_UI(String msg) {

                }
            });
            Recipe.newInstance(bleDevice).getSolidVersion(new SucFail() {
                @Override
                public void onSucceed_UI(String msg) {
                    romView.setText("" + msg);
                }

                @Override
                public void onFailed_UI(String msg) {

                }
            });
            Recipe.newInstance(bleDevice).getCodeVersion(new CodeV_CB() {
                @Override
                public void onVersionCode_UI(String msg, int code) {
                    softView.setText("" + msg);
                }

                @Override
                public void onFail_UI(BleException bleException) {

                }
            });
        }

    }
}
