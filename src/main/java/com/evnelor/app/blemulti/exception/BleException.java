/*
 * Checked exception with an optional message; the no-argument form leaves getMessage null.
 */
package com.evnelor.app.blemulti.exception;

/**专用描述ble操作异常
 */

public class BleException extends Exception {
    public BleException(String msg){
        super(msg);
    }
    public BleException(){}
}
