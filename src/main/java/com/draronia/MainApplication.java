/*
 * Sets up the React Native host with its three packages and starts the BLE library when the
 * application is created. The static instance is set before that start, so code that reaches the
 * application through MainApplication.mInstance, such as NewBleUtil.getInstance, finds it. Crash
 * reporting is configured separately, by buglyConfig.
 */
package com.draronia;

import android.app.Application;

import com.draronia.custom.CustomWheelPickerPackage;
import com.draronia.module.AppPackage;
import com.evnelor.app.blemulti.Rat;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Arrays;
import java.util.List;

/**
 * The React Native app: its packages, crash reporting, and the BLE library started for every
 * screen, the demo's included.
 */
public class MainApplication extends Application implements ReactApplication {
    public static MainApplication mInstance;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so the host does not use React Native's development server
            // tools.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // AppPackage contributes AppModule, which JavaScript sees as AppManager.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new CustomWheelPickerPackage(),
                    new AppPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            // Entry module name of the JavaScript bundle.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Rat.initilize(this);
    }

    /**
     * Crash reporting, with the app id and report server of res/values/settings.xml.
     */
    public void buglyConfig() {
        // The server URL is set before initCrashReport, which gets the app id from the string
        // resources; the last argument turns the library's debug mode off.
        CrashReport.setServerUrl(getString(R.string.bugly_server_url));
        CrashReport.initCrashReport(getApplicationContext(), getString(R.string.bugly_app_id), false);
    }
}
