package com.draronia.testing;

import com.facebook.react.bridge.NativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for React Native's JS engine, which can't load on the JVM: NativeArray's
 * static initializer loads libreactnativejni, so it is skipped; the bridge stand-in never passes
 * a NativeArray.
 */
@Implements(value = NativeArray.class, isInAndroidSdk = false)
public class ShadowNativeArray {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
