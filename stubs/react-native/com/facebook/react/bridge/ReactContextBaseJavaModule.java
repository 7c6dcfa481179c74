/*
 * Stand-in for React Native's bridge (com.facebook.react.bridge), which cannot run here: the base
 * class of a native module.
 */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public abstract String getName();

    public Map<String, Object> getConstants() {
        return null;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
