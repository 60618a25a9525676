/*
 * Exposes device, location, NFC, Bluetooth, restart, orientation and APK-install functions to
 * React Native JavaScript under the module name AppManager. The constructor stores the bridge
 * context in a static field, and the static sendEvent uses that field to push Bluetooth scan
 * results to JavaScript as device events. Most methods reply through a one-shot callback and
 * return at once when none is given, but the reply shapes differ: some are error-first, some pass
 * a single value, and some pass numeric status codes. Several methods reach the activity through
 * the static MainActivity.mInstance, so they need that activity to exist. restartApp first
 * rebuilds the React context on the main thread and falls back to recreating the current activity
 * if that fails.
 */
package com.draronia.module;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.getui.reactnativegetui.GetuiModule;
import com.imagepicker.FileProvider;
import com.draronia.MainActivity;
import com.draronia.MainApplication;
import com.draronia.custom.CustomLoading;
import com.evnelor.app.blemulti.BleDevice;
import com.evnelor.app.blemulti.Rat;
import com.evnelor.app.blemulti.data.B1_SampleData.SignalType;
import com.evnelor.app.blemulti.easy.Recipe;
import com.evnelor.app.blemulti.exception.BleException;
import com.evnelor.app.blemulti.interfaces.Scan_CB;
import com.evnelor.app.blemulti.interfaces.SucFail;
import com.evnelor.app.blemulti.interfaces.Value_CB;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class AppModule extends ReactContextBaseJavaModule {

    /**
     * Checked first by getReactInstanceManager; while it is null, resolveInstanceManager falls
     * back to the application's ReactNativeHost.
     */
    private static ReactInstanceHolder mReactInstanceHolder;
    /**
     * Only removed and reset by clearLifecycleEventListener, which restartApp calls before it
     * rebuilds anything.
     */
    private LifecycleEventListener mLifecycleEventListener = null;
    /**
     * Static so that the static sendEvent can reach the JavaScript emitter; each new module
     * instance overwrites it, so events go to the most recently constructed context.
     */
    private static ReactApplicationContext reactContext;

    public AppModule(ReactApplicationContext reactContext) {
        super(reactContext);
        AppModule.reactContext = reactContext;
    }

    /**
     * Requires that an AppModule has been constructed, because reactContext is null before then;
     * startBleScan calls this with the event name discoverBleDevice.
     */
    public static void sendEvent(String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @Override
    public String getName() {
        return "AppManager";
    }

    @ReactMethod
    public void getSystemVersion(Callback callback) {
        if (callback == null) return;
        // Error-first reply: the null first argument means success and the second argument carries
        // the value.
        callback.invoke(null, Build.VERSION.RELEASE);
    }

    @ReactMethod
    public void getAppVersion(Callback callback) {
        if (callback == null) return;
        PackageManager packManager = reactContext.getPackageManager();
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            PackageInfo pack = packManager.getPackageInfo(reactContext.getPackageName(), 0);
            callback.invoke(null, pack.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The error text is the only argument, so JavaScript sees it in the first parameter.
            callback.invoke("error");
        }
    }

    @ReactMethod
    public void getIMEI(Callback callback) {
        if (callback == null) return;
        try {
            TelephonyManager manager = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Looks up getImei(int) reflectively and reads slot 0; a missing method, a refused
            // permission or a null manager all end in the catch and the reply "error".
            Method method = manager.getClass().getMethod("getImei", int.class);
            String imei = (String) method.invoke(manager, 0);
            callback.invoke(null, imei);
        } catch (Exception e) {
            callback.invoke("error");
        }
    }

    @ReactMethod
    public void getDeviceId(Callback callback) {
        if (callback == null) return;
        // Replies with the build fingerprint string, which describes the installed build rather
        // than a single unit.
        callback.invoke(null, Build.FINGERPRINT);
    }

    @ReactMethod
    public void getDeviceVersion(Callback callback) {
        if (callback == null) return;
        callback.invoke(null, Build.MODEL);
    }

    @ReactMethod
    public void showLoading() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        // Builds a new dialog on every call and keeps no reference to it here.
        CustomLoading loading = new CustomLoading(currentActivity);
        loading.show();
    }

    @ReactMethod
    public void clearNotificationData() {
        // After this runs, getNotificationData replies with null until something sets the static
        // field again.
        MainActivity.mNotificationData = null;
    }

    @ReactMethod
    public void getNotificationData(Callback callback) {
        if (callback == null) return;
        // Not error-first: the stored notification data is passed as the only argument.
        callback.invoke(MainActivity.mNotificationData);
    }

    @ReactMethod
    public void initNotificationSDK() {
        // Both calls read static instances, so MainActivity and MainApplication must already be
        // created before JavaScript calls this.
        GetuiModule.initPush(MainActivity.mInstance);
        MainApplication.mInstance.buglyConfig();
    }

    @ReactMethod
    public void getLocation(Callback callback) {
        if (callback == null) return;
        LocationManager locationManager = (LocationManager) MainActivity.mInstance.getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the list to enabled providers only.
        List<String> providers = locationManager.getProviders(true);
        String locationProvider = null;
        // 获取location providers
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        }
        if (locationProvider == null) {
            // An empty invoke means no provider is available; JavaScript receives no arguments.
            callback.invoke();
            return;
        }
        // Only reads the cached last fix and requests no new one, so the result can be stale or
        // null.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location == null) {
            callback.invoke();
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putDouble("latitude", location.getLatitude());
        params.putDouble("longitude", location.getLongitude());
        // The map is the first and only argument, unlike getAddress, which replies error-first.
        callback.invoke(params);
    }

    @ReactMethod
    public void getAddress(Callback callback) {
        if (callback == null) return;
        LocationManager locationManager = (LocationManager) MainActivity.mInstance.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);

        String locationProvider = null;
        // 获取location providers
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        }

        if (locationProvider == null) {
           callback.invoke(1); // 没有位置提供者
           return;
        }

        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location == null) {
            callback.invoke(2); // 没有定位数据
            return;
        }
        try {
            Geocoder geocoder = new Geocoder(MainActivity.mInstance, Locale.getDefault());
            // Asks for at most one result; this call runs on the module's thread and can block
            // while the geocoder looks up the address.
            List<Address> listAddr = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            // A non-null but empty list still enters this branch; get(0) then throws, and the
            // catch replies with code 4.
            if (listAddr != null) {
                WritableMap params = Arguments.createMap();
                params.putDouble("latitude", location.getLatitude());
                params.putDouble("longitude", location.getLongitude());
                params.putString("address", listAddr.get(0).getAddressLine(0));
                // Success replies with null and then the map, so a numeric first argument always
                // means one of the failure codes.
                callback.invoke(null, params);
                return;
            }

            callback.invoke(3); // 没有地址数据
        } catch (Exception e) {
            callback.invoke(4); // 通过经纬度获取地址异常
        }
    }

    @ReactMethod
    public void hasRfidScan(Callback callback) {
        if (callback == null) return;
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(MainActivity.mInstance);
        if (nfcAdapter == null) {
            //设备不支持NFC
            callback.invoke(null, 1);
            return;
        }
        if (!nfcAdapter.isEnabled()) {
            //未打开rfid
            callback.invoke(null, 2);
            return;
        }
        // Replies 0 in the second slot when NFC exists and is switched on; failures also use the
        // second slot.
        callback.invoke(null, 0);
    }

    @ReactMethod
    public void gpsIsOpen(Callback callback) {
        if (callback == null) return;
        LocationManager locationManager = (LocationManager) MainActivity.mInstance.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Replies true when either GPS or network location is enabled, despite the method name.
        callback.invoke(gpsProvider || networkProvider);
    }

    @ReactMethod
    public void isSupportBle(Callback callback) {
        if (callback == null) return;
        try {
            // Support is judged only by getInstance returning non-null without throwing; the reply
            // is 1 or 0.
            Rat bleManager = Rat.getInstance();
            if (bleManager != null) {
                callback.invoke(1);
                return;
            }
            callback.invoke(0);
        } catch (Exception e) {
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void isSupportNewBle(Callback callback) {
        if (callback == null) return;
        // This and the following New BLE methods only delegate to NewBleUtil; only the query
        // methods reply through a callback.
        callback.invoke(NewBleUtil.getInstance().isSupportNewBle());
    }

    @ReactMethod
    public void newBleIsOpen(Callback callback) {
        if (callback == null) return;
        callback.invoke(NewBleUtil.getInstance().newBleIsOpen());
    }

    @ReactMethod
    public void hasConnectedNewBleDevice(Callback callback) {
        if (callback == null) return;
        callback.invoke(NewBleUtil.getInstance().hasConnectedNewBleDevice());
    }

    @ReactMethod
    public void startNewBleScan() {
        NewBleUtil.getInstance().startScan();
    }

    @ReactMethod
    public void connectNewBleDevice(String address) {
        NewBleUtil.getInstance().connectNewBleDevice(address);
    }


    @ReactMethod
    public void stopNewBleScan() {
        NewBleUtil.getInstance().stopNewBleScan();
    }

    @ReactMethod
    public void writeNewBleScan(ReadableArray byteArrayStr) {
        if (byteArrayStr == null) return;
        // Each JavaScript number is cast to a byte, keeping its low 8 bits: 255 becomes -1 and 256
        // becomes 0.
        byte[] datas = new byte[byteArrayStr.size()];
        for (int i = 0; i < byteArrayStr.size(); i++) {
            datas[i] = (byte) byteArrayStr.getInt(i);
        }
        NewBleUtil.getInstance().writeNewBleScan(datas);
    }

    @ReactMethod
    public void hasConnectedBleDevice(Callback callback) {
        if (callback == null) return;
        try {
            // Only the first device is considered; the reply is 1 when one exists and 0 when none
            // does or the lookup throws.
            BleDevice firstBleDevice = Rat.getInstance().getFirstBleDevice();
            if (firstBleDevice != null) {
                callback.invoke(1);
                return;
            }
            callback.invoke(0);
        } catch (Exception e) {
            callback.invoke(0);
        }
    }

    @ReactMethod
    public void getConnectedBleDevice(Callback callback) {
        if (callback == null) return;
        try {
            BleDevice firstBleDevice = Rat.getInstance().getFirstBleDevice();
            if (firstBleDevice == null) {
                // Wrapping null in an array makes the callback receive one null argument;
                // invoke(null) would instead pass a null varargs array.
                callback.invoke(new Object[] { null });
                return;
            }
            WritableMap bleDevice = Arguments.createMap();
            bleDevice.putString("name", firstBleDevice.getDeviceName());
            bleDevice.putString("address", firstBleDevice.get_macAddress());
            callback.invoke(bleDevice);
        } catch (Exception e) {
            callback.invoke(new Object[] { null });
        }
    }

    @ReactMethod
    public void startBleScan() {
        // Converts each scan result into a map with name and address and emits it; no duplicate
        // filtering happens here.
        Scan_CB cb = new Scan_CB() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice) {
                WritableMap device = Arguments.createMap();
                device.putString("name", bluetoothDevice.getName());
                device.putString("address", bluetoothDevice.getAddress());
                AppModule.sendEvent("discoverBleDevice", device);
            }
        };

        // The scan starts on the UI thread, and any failure is only logged, so JavaScript gets no
        // error reply.
        MainActivity.mInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Rat bleManager = Rat.getInstance();
                    // Bluetooth is switched on before the scan starts.
                    bleManager.enableBluetooth(); //启用蓝牙
                    bleManager.startScan(cb); //开始扫描
                } catch (Exception e) {
                    Log.d("startBleScan", e.toString());
                }
            }
        });
    }

    @ReactMethod
    public void bleIsOpen(Callback callback) {
        if (callback == null) return;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            // With no adapter the reply is the number 0; otherwise it is a boolean, so JavaScript
            // receives mixed types.
            callback.invoke(0);
            return;
        }

        callback.invoke(adapter.isEnabled());
    }

    @ReactMethod
    public void stopBleScan() {
        try {
            Rat bleManager = Rat.getInstance();
            // Errors are only logged, because this method has no callback.
            bleManager.stopScan();
        } catch (Exception e) {
            Log.d("stopBleScan", e.toString());
        }
    }

    @ReactMethod
    public void connectBleDevice(String address, Callback callback) {
        if (callback == null) return;
        try {
            Rat bleManager = Rat.getInstance();
            // A bridge Callback may be invoked only once, so each connect request expects exactly
            // one of these outcomes: 0 for success or 1 for failure.
            SucFail sucFail = new SucFail() {
                @Override
                public void onSucceed_UI(String s) {
                    callback.invoke(0);
                }

                @Override
                public void onFailed_UI(String s) {
                    callback.invoke(1);
                }
            };
            bleManager.connectDevice_Normal(true, address, sucFail);
        } catch (Exception e) {
            Log.d("connectBleDevice", e.toString());
            // A synchronous failure also replies 1, which matches the onFailed_UI code.
            callback.invoke(1);
        }
    }

    @ReactMethod
    public void getBleData(String type, Callback callback) {
        if (callback == null) return;
        try {
            Rat bleManager = Rat.getInstance();
            // The recipe is built for the first connected device, just as hasConnectedBleDevice
            // checks.
            Recipe recipe = Recipe.newInstance(bleManager.getFirstBleDevice());
            // For an unrecognized type string, orgno stays 0; a null type throws on equals and
            // ends up as reply code 2.
            byte orgno = 0;

            if (type.equals("TEMPERATURE")) { //温度
                recipe.setTempCoef(1f); //设置不补偿温度系数
                orgno = SignalType.TEMPERATURE;
            } else if (type.equals("SHAKE")) { //震动
                orgno = SignalType.DISPLACEMENT;
            } else if (type.equals("SPEED")) { //速度
                orgno = SignalType.VELOCITY;
            } else if (type.equals("ACCELERATION")) { //加速度
                orgno = SignalType.ACCELERATION;
            }

            //开启通知接收
            recipe.getValue_Z(orgno, true, new Value_CB() {
                @Override
                public void onValue_UI(float fx, float fy, float fz) {
                    if (type.equals("TEMPERATURE")) { //温度
                        callback.invoke(0, fz);
                    } else if (type.equals("SHAKE")) { //震动
                        // Displacement is divided by 1000: an fz of 2500 is reported as 2.5.
                        callback.invoke(0, fz / 1000f);
                    } else if (type.equals("SPEED")) { //速度
                        callback.invoke(0, fz);
                    } else if (type.equals("ACCELERATION")) { //加速度
                        // Acceleration is multiplied by 1000: an fz of 0.3 is reported as 300. A
                        // type that matches no branch here produces no reply.
                        callback.invoke(0, fz * 1000f);
                    }
                }

                @Override
                public void onFail_UI(BleException ex) {
                    // Code 1 marks an asynchronous read failure, and code 2 below marks an
                    // exception thrown while setting up the read.
                    callback.invoke(1, ex.toString());
                }
            });
        } catch (Exception e) {
            Log.d("getValue", e.toString());
            callback.invoke(2, e.toString());
        }
    }

    @ReactMethod
    public void restartApp() {
        // The stored lifecycle listener is detached first so that it is not attached to the
        // context being replaced.
        clearLifecycleEventListener();
        Log.d("restartApp", "start1");
        try {
            // If no manager can be found, the method only logs and does nothing more.
            final ReactInstanceManager instanceManager = resolveInstanceManager();
            if (instanceManager == null) {
                Log.d("restartApp", "start2");
                return;
            }

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // recreateReactContextInBackground must be started from the UI thread, so the call is
            // posted to the main looper.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        instanceManager.recreateReactContextInBackground();
                        Log.d("restartApp", "start3");
                    } catch (Throwable t) {
                        // If rebuilding the context fails, the method falls back to recreating the
                        // current activity.
                        loadBundleLegacy();
                    }
                }
            });
        } catch (Throwable t) {
            // Also catches a ClassCastException from resolveInstanceManager when the application
            // is not a ReactApplication.
            loadBundleLegacy();
        }

    }

    /**
     * @param orientation
     * 用于改变当前页面的显示方向，有两个值：landscape | portrait
     */
    @ReactMethod
    public void changeOrientationWith(String orientation) {
      if (orientation == null) return;
      int orientationT = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      // The comparison is exact and case-sensitive: "portrait" selects portrait, while "Portrait",
      // "landscape" or any other string selects landscape.
      if (orientation.contentEquals("portrait") ) {
        orientationT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
      // Acts on the static MainActivity instance rather than on getCurrentActivity.
      MainActivity.mInstance.setRequestedOrientation(orientationT);
    }


  /**
   * The fallback restart recreates the current activity on its UI thread, and it does nothing when
   * there is no context or no activity.
   */
  private void loadBundleLegacy() {
        if (this.reactContext == null) {
            Log.d("restartApp", "start4");
            return;
        }

        final Activity currentActivity = this.reactContext.getCurrentActivity();
        if (currentActivity == null) {
            Log.d("restartApp", "start5");
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("restartApp", "start6");
                currentActivity.recreate();
            }
        });
    }

    /**
     * Returns null whenever no holder has been stored.
     */
    static ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceHolder == null) return null;
        return mReactInstanceHolder.getReactInstanceManager();
    }

    /**
     * Tries the stored holder first, then the current activity's application; it returns null when
     * there is no activity.
     */
    private ReactInstanceManager resolveInstanceManager() throws NoSuchFieldException, IllegalAccessException {
        ReactInstanceManager instanceManager = getReactInstanceManager();
        if (instanceManager != null) {
            return instanceManager;
        }

        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            return null;
        }

        // Assumes the application implements ReactApplication; otherwise the cast throws, and
        // restartApp catches it.
        ReactApplication reactApplication = (ReactApplication) currentActivity.getApplication();
        instanceManager = reactApplication.getReactNativeHost().getReactInstanceManager();

        return instanceManager;
    }


    /**
     * Safe to call repeatedly, because the field is cleared after removal.
     */
    private void clearLifecycleEventListener() {
        if (mLifecycleEventListener != null) {
            this.getReactApplicationContext().removeLifecycleEventListener(mLifecycleEventListener);
            mLifecycleEventListener = null;
        }
    }

    @ReactMethod
    public void installApk(String filePath) {
        try {
            // A null path makes the File constructor throw; that lands in the catch below, so
            // JavaScript is never told about the failure.
            File apkFile = new File(filePath);

            if (!apkFile.exists()) {
                // Thrown into this method's own catch, which only prints the stack trace.
                throw new Exception("APK file not found!");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".fileprovider", and it must match a provider
            // declared in the manifest whose paths cover the file; otherwise getUriForFile throws.
            Uri data = FileProvider
                    .getUriForFile(getReactApplicationContext(), getReactApplicationContext().getPackageName() + ".fileprovider", apkFile);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK is needed
            // because the activity is started from the application context rather than from an
            // activity.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent); // 安装应用
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
