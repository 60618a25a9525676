package com.evnelor.app.blemulti.interfaces;

/**
 * Firmware upgrade progress; called on the thread the replies arrive on.
 */
public interface Update_CB {
    void onProgress(int total, int current);

    void onSuccess();

    void onFail(String error);
}
