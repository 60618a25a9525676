/*
 * Shows toasts through the Application stored by init; init has to run before any show call, since
 * both show methods pass that stored field to Toast.makeText.
 */
package com.evnelor.app.blemulti.util;

import android.app.Application;
import android.widget.Toast;

/**
 * Toasts from anywhere, once init has given the application.
 */
public class ToastUtils {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static void showShort(String msg) {
        Toast.makeText(app, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(String msg) {
        Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
    }
}
