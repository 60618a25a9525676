package com.draronia.testing;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.bridge.JavaScriptExecutorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for React Native's JS engine, which can't load on the JVM: the engine is not
 * started (ReactBridgeStandIn plays JavaScript's part) and each rebuild of the React context is
 * counted instead.
 */
@Implements(value = ReactInstanceManager.class, isInAndroidSdk = false)
public class ShadowReactInstanceManager {
    public static int contextsCreated;

    /** The engine's native libraries are not loaded. */
    @Implementation
    protected static void initializeSoLoaderIfNecessary(android.content.Context applicationContext) {
    }

    @Implementation
    protected void createReactContextInBackground() {
        contextsCreated++;
    }

    @Implementation
    protected void recreateReactContextInBackground() {
        contextsCreated++;
    }

    /** No engine to pick: the builder's default would load Hermes or JSC. */
    @Implements(value = ReactInstanceManagerBuilder.class, isInAndroidSdk = false)
    public static class ShadowBuilder {
        @Implementation
        protected JavaScriptExecutorFactory getDefaultJSExecutorFactory(String appName, String deviceName,
                android.content.Context applicationContext) {
            return null;
        }
    }
}
