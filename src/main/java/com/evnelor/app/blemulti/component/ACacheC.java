package com.evnelor.app.blemulti.component;

import android.os.Environment;

import java.io.File;

/**
 * The demo's cache, beside its saved data on external storage.
 */
public class ACacheC {
    public static ACache get() {
        return new ACache(new File(Environment.getExternalStorageDirectory(), "BleDemoTest/cache"));
    }
}
