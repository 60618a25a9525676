/*
 * Holds scan results for a list, one row per device, showing its title, mac and connection text.
 * Rows are identified by mac alone: equals compares macs, so addItem skips an item whose mac is
 * already listed, and removeItem deletes by mac.
 */
package com.evnelor.app.blemulti.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnelor.app.blemulti.R;

public class BleScanAdapter extends BaseQuickAdapter<BleScanAdapter.Item, BaseViewHolder> {

    public BleScanAdapter() {
        super(R.layout.rv_ble_scan_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, Item item) {
        helper.setText(R.id.tv_title, item.getTitle());
        helper.setText(R.id.tv_mac, item.getMac());

        // A null or empty connect text clears the field, so a recycled row does not keep the
        // previous device's status.
        if (!TextUtils.isEmpty(item.getConnect())) {
            helper.setText(R.id.tv_connect, item.getConnect());
        } else {
            helper.setText(R.id.tv_connect, "");
        }
    }

    /**
     * Duplicates are detected through Item.equals, so a new item with a known mac but a different
     * title is dropped rather than replacing the old one.
     */
    public void addItem(Item item) {
        if (!mData.contains(item)) {
            mData.add(item);
            notifyDataSetChanged();
        }
    }

    public void removeItem(String mac) {
        if (TextUtils.isEmpty(mac)) return;

        // The loop runs to the end, so if the same mac appeared twice the last match would be
        // removed; at most one row goes per call.
        int id = -1;
        for (int i = 0; i < mData.size(); i++) {
            Item d = mData.get(i);
            if (d.getMac() != null && d.getMac().equals(mac)) {
                id = i;
            }
        }
        if (id != -1) {
            mData.remove(id);
        }

        // Notifies even when no row matched.
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public static class Item {
        private String title;
        private String mac;
        private String connect;
        private boolean cwy;

        public Item(String mac, String title, boolean cwy) {
            this.mac = mac;
            this.title = title;
            this.cwy = cwy;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is by mac only; title, connect text and the flag are ignored, so two items
            // with the same mac count as the same device.
            if (getMac().equals(((Item) obj).getMac())) {
                return true;
            }

            return false;
        }

        public String getConnect() {
            return connect;
        }

        public void setConnect(String connect) {
            this.connect = connect;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isCWY() {
            return cwy;
        }

        public void setCWY(boolean cwy) {
            this.cwy = cwy;
        }
    }
}
