/*
 * A wheel picker view for React Native: the constructor applies fixed styling. Each selection is
 * sent to JavaScript as an onValueChange event that carries the chosen position and is addressed
 * by this view's id.
 */
package com.draronia.custom;

import android.graphics.Canvas;

import com.aigestudio.wheelpicker.WheelPicker;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class CustomWheelPicker extends WheelPicker {
    private ReactContext mContext;

    public CustomWheelPicker(ReactContext context) {
        super(context);
        mContext = context;
        initConfig();
    }

    private void initConfig() {
        setIndicator(true);
        setCurved(true);
        // Five rows are visible, drawn on a curve with fading toward the edges; the colors are
        // ARGB ints.
        setVisibleItemCount(5);
        setAtmospheric(true);
        setIndicatorColor(0xFF2F2F2F);
        setIndicatorSize(2);
        setItemTextSize(32);
        setSelectedItemTextColor(0xFF2F2F2F);

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                WritableMap event = Arguments.createMap();
                event.putInt("position", position);
                // getId() is the React tag of this view and routes the event to the matching JS
                // component; the event name must match the one the manager exports.
                mContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onValueChange", event);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
