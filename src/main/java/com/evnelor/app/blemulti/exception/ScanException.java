/*
 * Checked exception that carries either a message or an OB_Ble; each constructor sets only one of
 * them.
 */
package com.evnelor.app.blemulti.exception;

import com.evnelor.app.blemulti.ob.OB_Ble;

public class ScanException extends Exception {

    OB_Ble ob_ble;

    public ScanException(OB_Ble ob_ble){
        this.ob_ble =ob_ble;
    }
    public ScanException(String message){
        super(message);
    }

    public OB_Ble getOb_ble(){
        return ob_ble;
    }
}
