/*
 * Hands out one Gson, built once; Gson instances are thread-safe to share.
 */
package com.evnelor.app.blemulti.util;

import com.google.gson.Gson;

public class GsonC {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
