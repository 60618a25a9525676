/*
 * Generic findViewById wrapper that lets the caller choose the returned View type.
 */
package com.evnelor.app.blemulti.util;

import android.view.View;

public class ViewUtil {
    public static <T extends View> T findView(View root, int id) {
        return root.findViewById(id);
    }
}
