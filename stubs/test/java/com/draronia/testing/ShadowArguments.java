package com.draronia.testing;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for React Native's JS engine, which can't load on the JVM:
 * Arguments.createMap()/createArray() need libreactnativejni; hand out the pure-Java versions instead.
 */
@Implements(value = Arguments.class, isInAndroidSdk = false)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() { return new JavaOnlyMap(); }

    @Implementation
    public static WritableArray createArray() { return new JavaOnlyArray(); }
}
