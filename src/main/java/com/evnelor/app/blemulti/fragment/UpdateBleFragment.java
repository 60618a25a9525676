/*
 * Drives a firmware update for the first connected BLE device from a single screen. When the view
 * is created it checks for a connection and opens a scan child fragment if there is none. Once the
 * scan reports success, the user picks the device model and the version query runs again. The
 * query shows the device's current firmware and the bundled one from assets, and as a side effect
 * records assetPath. startUpdate later copies that asset to a private file and hands it to
 * UpdateCenter while a modal progress dialog runs; success or failure ends in a dialog whose
 * button finishes the host activity.
 */
package com.evnelor.app.blemulti.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.Product;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.easy.UpdateCenter;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.CodeV_CB;
import com.evnelor.app.blemulti.interfaces.Update_CB;
import com.evnelor.app.blemulti.util.FileUtils;
import com.evnelor.app.blemulti.util.ToastUtils;

import java.io.File;
import java.io.IOException;

import mehdi.sakout.fancybuttons.FancyButton;

public class UpdateBleFragment extends Fragment implements ScanBleFragment.ConnListener {

    public static UpdateBleFragment newInstance() {
        return new UpdateBleFragment();
    }

    /**
     * Filled in onCreateView; oldVersionView's text also acts as the sign that the version query
     * succeeded, since startUpdate refuses to run while it is empty.
     */
    TextView oldVersionView;
    TextView newVersionView;
    TextView productView;

    /**
     * Cached in onViewCreated and used for toasts, assets, files and dialogs, so queryCodeVersion,
     * ensureConnected and startUpdate all need the view to have been created first.
     */
    Activity activity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ble_update_pre, container, false);
        oldVersionView = view.findViewById(R.id.tv_old);
        newVersionView = view.findViewById(R.id.tv_new);
        productView = view.findViewById(R.id.tv_product);

        // The button only calls startUpdate, which repeats its own checks, so tapping it early
        // just shows a message or opens the scan screen.
        FancyButton btn = view.findViewById(R.id.btn_next);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpdate();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // activity must be set before queryCodeVersion runs, because ensureConnected uses it for
        // its toast; ToastUtils is initialised with the application before startUpdate calls
        // ToastUtils.showLong.
        activity = getActivity();
        ToastUtils.init(activity.getApplication());
        queryCodeVersion();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is kept on only while the fragment is resumed, so the display stays on during
        // a long update; onPause removes the flag again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Model of the connected device, read from the first BleDevice in queryCodeVersion; it selects
     * both the label and the asset directory that holds the new firmware.
     */
    Product product;

    // 获取设备当前连接的固件版本号
    private void queryCodeVersion() {

        //确保已连接设备
        if (!ensureConnected()) {
            // When not connected, ensureConnected has already opened the scan fragment, and
            // onSuccesss calls this method again once a device connects.
            return;
        }

        BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
        if (bleDevice == null) {
            return;
        }
        product = bleDevice.getProduct();
        // A product other than these two leaves the label unchanged and, in the callback, leaves
        // the new version empty and assetPath unset.
        if (product == Product.SU100A) {
            productView.setText("型号：SU100A");
        } else if (product == Product.SU100T) {
            productView.setText("型号：SU100T");
        }
        // The callback fills in the current version; the asset lookup inside it also sets
        // assetPath, which startUpdate needs.
        Recipe.newInstance(bleDevice).getCodeVersion(new CodeV_CB() {
            @Override
            public void onVersionCode_UI(String codeVersion, int productCode) {

                oldVersionView.setText(codeVersion);

                String newVersion = "";
                if (product == Product.SU100A) {
                    newVersion = getAssetVersion("su100a");

                } else if (product == Product.SU100T) {

                    newVersion = getAssetVersion("su100t");

                }
                newVersionView.setText(newVersion);


            }

            @Override
            public void onFail_UI(BleException ex) {
                // A null exception yields an empty message, and the leading empty string makes a
                // null message print as the text null instead of failing.
                String message = ex == null ? "" : ex.getMessage();
                Toast.makeText(activity, "" + message, Toast.LENGTH_LONG).show();

            }
        });

    }

    /**
     * Returns the part of the first listed file name in the directory before its first underscore,
     * so a file named 2.1_fw.bin gives 2.1, and stores directory/name in assetPath. Only entry 0
     * is used; if the directory is empty the index fails, an empty string is returned and
     * assetPath keeps its previous value.
     */
    private String getAssetVersion(String directory) {
        String fileName = "";
        try {
            fileName = activity.getAssets().list(directory)[0];
            assetPath = directory + "/" + fileName;
            return fileName.split("_")[0];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Set only by getAssetVersion and stays null until a lookup succeeds, which startUpdate treats
     * as having no firmware to send.
     */
    String assetPath;
    /**
     * Built in startUpdate after the update has been started, then driven and dismissed by the
     * update callbacks.
     */
    MaterialDialog progressDialog;

    void startUpdate() {
        //确保已连接设备
        if (!ensureConnected()) {
            return;
        }

        // Empty text means the version query hasn't succeeded, so the device's current version is
        // unknown.
        if (TextUtils.isEmpty(oldVersionView.getText())) {
            //提示
            ToastUtils.showLong("未获取到连接上的小蘑菇版本，请重试！");
            return;
        }
        // Only SU100A and SU100T have a bundled firmware.
        if (assetPath == null) {
            ToastUtils.showLong("没有该型号的升级固件！");
            return;
        }


        // 从asset中，输出文件到应用私有目录，并获取到 path
        String path = activity.getFilesDir() + "/tmp.bin";


        //输出到应用私有目录
        File file = new File(path);
        // Any earlier tmp.bin is removed so the update works from the firmware just copied; the
        // name is fixed, so each run overwrites the last.
        if (file.exists()) {
            file.delete();
        }
        try {
            // The asset stream is copied to a real file because go takes a path; a copy failure
            // stops here before any update begins.
            FileUtils.writeBytesToFile(activity.getAssets().open(assetPath), new File(path));
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showLong("固件文件写入失败！");
            return;
        }


        // The connection is checked again after the copy; if it has dropped, only a toast is shown
        // and the copied file is left in place.
        if (!Rat.getInstance().haveAnyConneect()) {
            Toast.makeText(activity, "请先连接小蘑菇！", Toast.LENGTH_LONG).show();
        } else {
            BleDevice bleDevice = Rat.getInstance().getFirstBleDevice();
            // Updates the first connected device; progress and results come back through
            // Update_CB, whose handlers drive progressDialog.
            new UpdateCenter(activity, Recipe.newInstance(bleDevice)).go(path, new Update_CB() {
                @Override
                public void onProgress(int total, int current) {
                    // The maximum is reset to the reported total on every call, so the 100 given
                    // at build time only holds until the first report; total 4096 with current
                    // 1024 fills a quarter of the bar.
                    progressDialog.setMaxProgress(total);
                    progressDialog.setProgress(current);
                }

                @Override
                public void onSuccess() {
                    progressDialog.dismiss();
                    // After the progress dialog is dismissed, the result dialog is posted 500 ms
                    // later through the view's message queue; its button finishes the host
                    // activity.
                    oldVersionView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialDialog.Builder(activity)
                                    .title("升级成功！")
                                    .content("重启小蘑菇后生效")
                                    .positiveText("知道了")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            getActivity().finish();
                                        }
                                    })
                                    .show();
                        }
                    }, 500);
                }

                @Override
                public void onFail(String error) {
                    progressDialog.dismiss();
                    // Failure takes the same path as success with a different message; the
                    // activity is finished either way, so retrying means opening this screen
                    // again.
                    oldVersionView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialDialog.Builder(activity)
                                    .title("升级失败")
                                    .content("请重启小蘑菇，尝试重新升级")
                                    .positiveText("知道了")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            getActivity().finish();
                                        }
                                    })
                                    .show();
                        }
                    }, 500);
                }
            });

            // A determinate bar with maximum 100 that can't be cancelled, so the user can't
            // dismiss it while the update runs; it is shown only after go has been called.
            progressDialog = new MaterialDialog.Builder(activity)
                    .title("正在升级")
                    .content("请耐心等待")
                    .contentGravity(GravityEnum.CENTER)
                    .progress(false, 100, true)
                    .cancelable(false)
                    .build();

            progressDialog.show();

        }
    }

    /**
     * 保证小蘑菇已经连上，若没连上，跳到搜索和连接
     */
    boolean ensureConnected() {


        // When not connected, the scan fragment is added over R.id.content under the tag scan,
        // which onSuccesss uses to remove it. Returning false makes callers stop, so an update
        // must be started again after connecting.
        if (!Rat.getInstance().haveAnyConneect()) {
            Toast.makeText(activity, "请先连接小蘑菇！", Toast.LENGTH_LONG).show();

            ScanBleFragment fragment = ScanBleFragment.newInstance(true);
            fragment.setListener(UpdateBleFragment.this);
            getChildFragmentManager().beginTransaction().add(R.id.content, fragment, "scan").commit();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called by the scan fragment once a device connects: it removes that fragment by its tag,
     * asks the user for the model, stores it on the first device and re-runs the version query.
     */
    @Override
    public void onSuccesss() {

        Fragment fragment = getChildFragmentManager().findFragmentByTag("scan");
        getChildFragmentManager().beginTransaction().remove(fragment).commit();

        String[] items = new String[]{"SU-100A", "SU-100T"};

        new MaterialDialog.Builder(activity)
                .title("请选择小蘑菇的型号！")
                .cancelable(false)
                .items(items)
                .itemsCallbackSingleChoice(2, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                        // Index 0 sets the first product and any other index sets the second;
                        // queryCodeVersion then uses that product to pick the asset directory and
                        // set assetPath.
                        if (which == 0) {
                            Rat.getInstance().getFirstBleDevice().setProduct(Product.SU100A);
                        } else {
                            Rat.getInstance().getFirstBleDevice().setProduct(Product.SU100T);
                        }

                        queryCodeVersion();
                        return true;
                    }
                })
                .show();


    }

}
