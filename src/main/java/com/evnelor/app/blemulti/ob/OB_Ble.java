package com.evnelor.app.blemulti.ob;

/**
 * Bluetooth states, and the reasons a scan can't start.
 */
public enum OB_Ble {
    ON("蓝牙已打开"),
    OFF("蓝牙处于关闭状态"),
    Conn_No_Location("请授予定位权限"),
    Conn_No_GPS("请打开手机定位（GPS）");

    private final String msg;

    OB_Ble(String msg) {
        this.msg = msg;
    }

    public String msg() {
        return msg;
    }
}
