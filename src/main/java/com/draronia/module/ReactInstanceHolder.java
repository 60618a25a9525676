package com.draronia.module;

import com.facebook.react.ReactInstanceManager;

/**
 * Gives AppModule the ReactInstanceManager to rebuild when the app restarts.
 */
public interface ReactInstanceHolder {
    ReactInstanceManager getReactInstanceManager();
}
