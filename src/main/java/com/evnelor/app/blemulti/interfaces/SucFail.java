package com.evnelor.app.blemulti.interfaces;

/**
 * Outcome of an operation, with a text, on the main thread.
 */
public interface SucFail {
    void onSucceed_UI(String msg);

    void onFailed_UI(String errOrfail);
}
