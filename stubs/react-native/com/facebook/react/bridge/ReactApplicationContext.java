/*
 * Stand-in for React Native's bridge (com.facebook.react.bridge), which cannot run here: only what
 * the app's RewardPointModule calls. The host sets the current activity as React Native would.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
