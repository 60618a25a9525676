/*
 * Registers the wheel picker with React Native. The package supplies one view manager and no
 * native modules, so once it is registered the component can be used from JS.
 */
package com.draronia.custom;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CustomWheelPickerPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new CustomWheelPickerManager()
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // No native modules are provided; the picker is reached only through its view manager.
        return Collections.emptyList();
    }
}
