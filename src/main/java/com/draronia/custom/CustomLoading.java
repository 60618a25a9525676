/*
 * Shows loading_layout inside the fullscreen dialog that CustomDialog configures; the view is
 * inflated with no parent, and the dialog takes it as its whole content.
 */
package com.draronia.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.draronia.R;

public class CustomLoading extends CustomDialog {
    private View mContentView;

    public CustomLoading(Context context) {
        super(context);
        mContentView = LayoutInflater.from(context).inflate(R.layout.loading_layout, null);
        setContentView(mContentView);
    }
}
