/*
 * Lists the devices that Rat reports as connected, one row per device showing its name and MAC
 * address. Tapping a row opens a confirmation dialog. Confirming disconnects that device by MAC
 * and then reloads the list through refreshMsg. From onViewCreated the fragment also follows Rat's
 * BLE state stream, and it reloads the list whenever the state becomes OFF, Conn_No_GPS or
 * Conn_No_Location. The subscription is released in onDestroyView. refreshMsg uses adapter, which
 * onCreateView sets, so refreshMsg must not run before the view is created.
 */
package com.evnelor.app.blemulti.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.R;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.ob.OB_Ble;
import com.evnelor.app.blemulti.util.ViewUtil;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ConnectedFragment extends TitleFragment {

    /**
     * Bound to the looper of the thread that constructs the fragment; it is used to run the list
     * reload after a disconnect.
     */
    Handler handler = new Handler();

    QuickAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.connected, null);
        RecyclerView rv = ViewUtil.findView(view, R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new QuickAdapter();
        adapter.bindToRecyclerView(rv);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                // The device of the tapped row, as it was when tapped.
                final BleDevice bleDevice = (BleDevice) adapter.getData().get(position);

                new MaterialDialog.Builder(getActivity())
                        .title("提示")
                        .content("确定断开连接？")
                        .negativeText("取消")
                        .positiveText("确定")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                try {
                                    // Any exception from the disconnect is caught below and only
                                    // logged.
                                    Rat.getInstance().disConnectDevice(bleDevice.get_macAddress());
                                    // The reload is posted rather than called, so it runs after
                                    // the dialog callback has returned. If disconnectDevice
                                    // throws, the post is never reached and the list is left as it
                                    // was.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshMsg();
                                        }
                                    });


                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                            }
                        })
                        .show();
            }
        });

        return view;
    }

    /**
     * Set again on each onViewCreated and released in the matching onDestroyView, so there is one
     * live subscription per created view.
     */
    Subscription subscription;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        subscription = Rat.getInstance().Obserable_Ble().subscribe(new Action1<OB_Ble>() {
            @Override
            public void call(OB_Ble ob_ble) {
                onBleStateChanged(ob_ble);
            }


            // All three listed states lead to the same full reload, and any other state is
            // ignored.
            void onBleStateChanged(OB_Ble ble) {

                if (ble == OB_Ble.OFF) {
                    refreshMsg();

                } else if (ble == OB_Ble.Conn_No_GPS) {

                    refreshMsg();

                } else if (ble == OB_Ble.Conn_No_Location) {

                    refreshMsg();
                }

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Without this, later BLE events would still call refreshMsg and update an adapter whose
        // RecyclerView has been destroyed, and each view recreation would add another subscriber.
        subscription.unsubscribe();
    }

    public void refreshMsg() {
        // The whole adapter data set is replaced with the current list instead of being updated
        // row by row.
        List<BleDevice> list = Rat.getInstance().getConnectedDevice();
        adapter.setNewData(list);
    }

    @Override
    public String getTitle() {
        return "连接上的设备";
    }

    /**
     * Rows use the scan list's item layout and fill in only the title and MAC fields.
     */
    public class QuickAdapter extends BaseQuickAdapter<BleDevice, BaseViewHolder> {
        public QuickAdapter() {
            super(R.layout.rv_ble_scan_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, BleDevice item) {
            helper.setText(R.id.tv_title, item.getDeviceName());
            helper.setText(R.id.tv_mac, item.get_macAddress());
        }
    }
}
