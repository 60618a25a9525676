package com.evnelor.app.blemulti.util;

import android.view.View;

public class ViewUtil {
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, int id) {
        return (T) root.findViewById(id);
    }
}
