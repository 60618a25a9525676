/*
 * Exposes CustomWheelPicker to JavaScript under the name CustomWheelPicker. React creates one
 * picker per component and forwards its data and selectedIndex props. The exported event map lets
 * the picker's onValueChange events reach JS as a bubbling prop.
 */
package com.draronia.custom;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class CustomWheelPickerManager extends SimpleViewManager<CustomWheelPicker> {
    public static final String REACT_CLASS = "CustomWheelPicker";

    @Override
    public CustomWheelPicker createViewInstance(ThemedReactContext reactContext) {
        return new CustomWheelPicker(reactContext);
    }

    @ReactProp(name = "data")
    public void setData(CustomWheelPicker picker, ReadableArray data) {
        // The JS array becomes a Java list whose items the picker shows as its rows.
        picker.setData(data.toArrayList());
    }

    @ReactProp(name = "selectedIndex")
    public void setSelectedIndex(CustomWheelPicker picker, Integer index) {
        // Passing false moves to the index without scrolling animation.
        picker.setSelectedItemPosition(index, false);
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Maps the native event name to the JS prop that receives it in the bubbling phase.
        return MapBuilder.builder().put(
                "onValueChange",
                MapBuilder.of(
                        "phasedRegistrationNames",
                        MapBuilder.of("bubbled", "onValueChange")
                )
        ).build();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
