/*
 * Stand-in for React Native's bridge (com.facebook.react.bridge), which cannot run here: a
 * JavaScript callback.
 */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
