/*
 * Collects the result of whichever device callback fires, one result at a time. Each callback
 * stores its value in one shared field. take() waits for that field, returns it and clears it, so
 * the next take() waits for a fresh callback. Failures come back either as text prefixed with
 * "FAIL " or as the BleException itself. Callbacks with several values come back as lists.
 */
package com.evnelor.app.blemulti;

import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.Battery_CB;
import com.evnelor.app.blemulti.interfaces.CodeV_CB;
import com.evnelor.app.blemulti.interfaces.JustFloat_CB;
import com.evnelor.app.blemulti.interfaces.Modulus_CB;
import com.evnelor.app.blemulti.interfaces.Product_CB;
import com.evnelor.app.blemulti.interfaces.Sleep_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.interfaces.Tmp_CB;
import com.evnelor.app.blemulti.interfaces.Value_CB;
import com.evnelor.app.blemulti.interfaces.Value_Tmp_CB;

import java.util.Arrays;
import java.util.List;

/**
 * Takes whichever Recipe callback is called; take() runs the main looper until one is.
 */
public class Got implements SucFail, JustFloat_CB, Modulus_CB, Battery_CB, CodeV_CB, Sleep_CB, Product_CB,
        Value_CB, Tmp_CB, Value_Tmp_CB {
    /**
     * Volatile so a value written on any thread is seen by the polling loop in take().
     */
    private volatile Object value;
    /**
     * Kept until the shutdown time arrives, because the two form one result; the sleep time has to
     * be reported first.
     */
    private int sleep;

    public Object take() {
        BleTestSupport.await(() -> value != null);
        Object v = value;
        value = null;
        return v;
    }

    /**
     * For the callbacks that store a list: the version code and product code, the two times, or
     * the axis values.
     */
    public List<Object> takeList() {
        return (List<Object>) take();
    }

    @Override public void onSucceed_UI(String msg) { value = msg; }
    @Override public void onFailed_UI(String errOrfail) { value = "FAIL " + errOrfail; }
    @Override public void onFail_UI(BleException e) { value = e; }
    @Override public void onValue_UI(float v) { value = v; }
    @Override public void onModulus_UI(float modulus) { value = modulus; }
    @Override public void onBattery_UI(float battery) { value = battery; }
    @Override public void onVersionCode_UI(String codeVersion, int productCode) { value = Arrays.asList(codeVersion, productCode); }
    @Override public void onSleepTime_UI(int second) { sleep = second; }
    /**
     * Publishes [sleep, shutdown] in seconds. A shutdown time arriving alone pairs with the
     * previous sleep value, which is 0 before any sleep callback.
     */
    @Override public void onShutDownTime_UI(int second) { value = Arrays.asList(sleep, second); }
    @Override public void onProduct_UI(Product product) { value = product; }
    @Override public void onValue_UI(float x, float y, float z) { value = Arrays.asList(x, y, z); }
    @Override public void onValue_UI(float x, float y, float z, float tmp) { value = Arrays.asList(x, y, z, tmp); }
}
