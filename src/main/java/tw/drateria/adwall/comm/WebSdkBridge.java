package tw.drateria.adwall.comm;

import android.app.Activity;

/**
 * The object the SDK's web views hand to their pages as "android_web_sdk".
 */
public class WebSdkBridge {
    private final Activity activity;

    public WebSdkBridge(Activity activity) {
        this.activity = activity;
    }
}
