/*
 * Builds the server's request addresses by appending a call's integer code to one base address.
 * The base is read from the host app's manifest meta-data on the first getInstance call and kept
 * for the life of the process.
 */
package tw.drateria.adwall.comm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.util.Logger;

/**
 * The server's addresses: the application meta-data "online_offerwall_api_url" followed by the
 * call's code.
 */
public class UrlStore {
    private static UrlStore instance = null;
    private String baseUrl = "";

    /**
     * Synchronized, so only one instance is built. Any exception in the lookup leaves baseUrl as
     * "", and it is not retried. Examples are a null context or an app with no meta-data bundle,
     * where info.metaData is null.
     */
    public static synchronized UrlStore getInstance() {
        if (instance == null) {
            instance = new UrlStore();
            try {
                ApplicationInfo info = SdkConfig.getContext().getPackageManager().getApplicationInfo(
                        SdkConfig.getContext().getPackageName(), PackageManager.GET_META_DATA);
                instance.baseUrl = info.metaData.getString("online_offerwall_api_url", "");
            } catch (Exception e) {
                Logger.error("UrlStore: " + e.getMessage());
            }
        }
        return instance;
    }

    public String getUrl(int code) {
        // The code is appended as decimal text: a base ending in "api/" and code 12 give "api/12".
        // With an empty base, only "12" is returned.
        return baseUrl + code;
    }
}
