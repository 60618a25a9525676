/*
 * Base for handlers that parse one device acknowledgement for a B1 command. Errors are retried by
 * queueing this same handler again as a BleJob on its device, up to maxRetries times. After that,
 * onErrorUI is posted to the main thread.
 */
package com.evnelor.app.blemulti.handler.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.BleJob;
import com.evnelor.app.blemulti.data.interfaces.B1;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.util.RatLog;

import java.util.Objects;

public abstract class BaseHandler<T extends B1> {

    public T cmd;
    private BleDevice bleDevice;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    int maxRetries = 2;
    int retryCount = 0;

    public BaseHandler(T cmd) {
        Objects.requireNonNull(cmd, "cmd must not be null");
        this.cmd = cmd;
    }

    public abstract void handle(String ack);

    public void onError(BleException error) {
        // max retry
        retryCount++;

        // The first error sets retryCount to 1 and re-queues, the second re-queues again, and the
        // third exceeds maxRetries and is reported; the count is never reset, so it covers the
        // handler's whole life.
        if (retryCount <= maxRetries) {
            Log.e("--->", "try:" + retryCount);
            exeHandler(this);
        } else {
            RatLog.e("error: " + (error != null ? error.getMessage() : ""));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onErrorUI(error);
                }
            });
        }
    }

    public void onErrorUI(BleException ex) {
    }


    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    /**
     * setBleDevice must have been called first, otherwise bleDevice is null here and addJob can't
     * be reached.
     */
    protected void exeHandler(BaseHandler handler) {
        BleJob job = BleJob.builder().handler(handler).build();
        bleDevice.addJob(job);
    }

}
