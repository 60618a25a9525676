/*
 * A full-window base dialog: both constructors end in initConfig, which clears the decor view's
 * padding, turns off window animations and requests a fullscreen layout with dark status-bar
 * icons.
 */
package com.draronia.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.draronia.R;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        initConfig();
    }

    public CustomDialog(Context context) {
        // Uses the app's CustomDialog style when no theme is given.
        this(context, R.style.CustomDialog);
    }

    private void initConfig() {
        final Window window = getWindow();
        final View decorView = window.getDecorView();
        decorView.setPadding(0, 0, 0, 0);
        final WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(0);
        // Lets content draw under the status bar and asks for dark status-bar icons, which suit a
        // light background.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    }
}
