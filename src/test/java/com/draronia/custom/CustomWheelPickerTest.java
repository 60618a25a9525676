/*
 * Builds a wheel picker through its view manager, as React would, and sets its items and selection
 * from props. It then drags the picker by touch and checks both the new position and the
 * onValueChange event sent to JavaScript.
 */
package com.draronia.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draronia.ReactTestSupport;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CustomWheelPickerTest extends ReactTestSupport {

    @Test
    public void propsSetTheItemsAndADragEmitsOnValueChange() {
        CustomWheelPickerManager manager = (CustomWheelPickerManager) bridge.viewManagers.get("CustomWheelPicker");
        CustomWheelPicker picker = manager.createViewInstance(new ThemedReactContext(bridge.context, activity));
        // The view id becomes the event target, which is why the expected event names 11.
        picker.setId(11);
        manager.updateProperties(picker, new ReactStylesDiffMap(JavaOnlyMap.of(
                "data", JavaOnlyArray.of("1月", "2月", "3月", "4月"), "selectedIndex", 1)));
        // Props arrive as a ReactStylesDiffMap, so updateProperties routes "data" and
        // "selectedIndex" to the picker's setters.
        assertEquals(Arrays.asList("1月", "2月", "3月", "4月"), picker.getData());
        assertEquals(1, picker.getCurrentItemPosition());
        assertTrue(((Map<?, ?>) manager.getExportedCustomBubblingEventTypeConstants()).containsKey("onValueChange"));

        // Measure and layout give the wheel a fixed 300 × 500 size before it receives touches.
        picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 300, 500);
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 300, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 150, 100, 0)); // two items up
        // The selection moves from 1 to 3, and the recorded event carries the position as the
        // double 3.0.
        assertEquals(3, picker.getCurrentItemPosition());
        assertEquals("receiveEvent 11 onValueChange {position=3.0}", bridge.jsCalls.get(bridge.jsCalls.size() - 1));
    }
}
