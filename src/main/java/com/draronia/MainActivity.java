package com.draronia;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

/**
 * The React Native screen. A notification opens it with its payload in the "payload" extra,
 * kept for JavaScript until it clears it.
 */
public class MainActivity extends ReactActivity {
    public static MainActivity mInstance;
    public static String mNotificationData;

    @Override
    protected String getMainComponentName() {
        return "draronia";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mInstance = this;
        mNotificationData = getIntent().getStringExtra("payload");
        super.onCreate(savedInstanceState);
    }
}
