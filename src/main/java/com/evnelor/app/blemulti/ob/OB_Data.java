package com.evnelor.app.blemulti.ob;

/**
 * Data received from the thermometer connection, as the hex string it was broadcast with.
 */
public class OB_Data {
    public final String data;

    public OB_Data(String data) {
        this.data = data;
    }
}
