/*
 * Replacement for WheelPicker of the AigeStudio WheelPicker library, which is not served here:
 * only the members CustomWheelPicker calls. A vertical wheel of items: it draws the visible items
 * around the selected one, and a drag that ends on another item selects it and tells the listener.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> data = new ArrayList<>();
    private int selectedPosition;
    private int visibleItemCount = 5;
    private boolean indicator;
    private boolean curved;
    private boolean atmospheric;
    private int indicatorColor = Color.BLACK;
    private int indicatorSize = 1;
    private int itemTextSize = 24;
    private int itemTextColor = Color.GRAY;
    private int selectedItemTextColor = Color.BLACK;
    private OnItemSelectedListener listener;
    private float downY;

    public WheelPicker(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<?> data) {
        this.data = data == null ? new ArrayList<>() : data;
        selectedPosition = Math.min(selectedPosition, Math.max(0, this.data.size() - 1));
        invalidate();
    }

    public List<?> getData() {
        return data;
    }

    /**
     * The animated flag is ignored here and the selection jumps at once, whereas the library
     * scrolls the wheel to the item when the flag is true.
     */
    public void setSelectedItemPosition(int position, boolean animated) {
        selectedPosition = Math.max(0, Math.min(position, data.size() - 1));
        invalidate();
    }

    public int getCurrentItemPosition() {
        return selectedPosition;
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = count;
        invalidate();
    }

    public void setIndicator(boolean hasIndicator) {
        indicator = hasIndicator;
    }

    public void setCurved(boolean isCurved) {
        curved = isCurved;
    }

    public void setAtmospheric(boolean hasAtmospheric) {
        atmospheric = hasAtmospheric;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
    }

    public void setIndicatorSize(int size) {
        indicatorSize = size;
    }

    public void setItemTextSize(int size) {
        itemTextSize = size;
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private int itemHeight() {
        return Math.max(1, getHeight() / visibleItemCount);
    }

    /** The selected item in the middle, the neighbours above and below, smaller and fainter when curved or atmospheric. */
    @Override
    protected void onDraw(Canvas canvas) {
        int h = itemHeight(), middle = visibleItemCount / 2;
        for (int row = 0; row < visibleItemCount; row++) {
            int position = selectedPosition + row - middle;
            if (position < 0 || position >= data.size()) {
                continue;
            }
            int distance = Math.abs(row - middle);
            paint.setTextSize(curved ? itemTextSize * (1f - 0.15f * distance) : itemTextSize);
            paint.setColor(distance == 0 ? selectedItemTextColor : itemTextColor);
            if (atmospheric) {
                paint.setAlpha(255 - 70 * distance);
            }
            canvas.drawText(String.valueOf(data.get(position)), getWidth() / 2f, row * h + (h + itemTextSize) / 2f, paint);
        }
        if (indicator) {
            paint.setColor(indicatorColor);
            paint.setStrokeWidth(indicatorSize);
            canvas.drawLine(0, middle * h, getWidth(), middle * h, paint);
            canvas.drawLine(0, (middle + 1) * h, getWidth(), (middle + 1) * h, paint);
        }
    }

    /** A drag moves the wheel by whole items: dragging up shows later items. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && !data.isEmpty()) {
            // The wheel does not follow the finger and has no fling: only the distance between
            // down and up counts, rounded to whole items, unlike the library, which scrolls with
            // the drag.
            int steps = Math.round((downY - event.getY()) / itemHeight());
            int position = Math.max(0, Math.min(selectedPosition + steps, data.size() - 1));
            if (position != selectedPosition) {
                selectedPosition = position;
                invalidate();
                if (listener != null) {
                    listener.onItemSelected(this, data.get(position), position);
                }
            }
        }
        return true;
    }
}
