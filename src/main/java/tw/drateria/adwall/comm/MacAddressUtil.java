/*
 * Returns the device's Wi-Fi MAC address. It starts with the value WifiManager reports and
 * replaces it with the first MAC-shaped text read from the wlan0 sysfs file when one is found. It
 * returns an empty string when neither source yields a value.
 */
package tw.drateria.adwall.comm;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.util.ShellUtils;

public class MacAddressUtil {
    public static String getMacAddress() {
        String result = "";
        try {
            WifiManager wifi = (WifiManager) SdkConfig.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();

            result = info.getMacAddress() != null ? info.getMacAddress() : "";
            ShellUtils.ShellCommandResult res = ShellUtils.exec("cat /sys/class/net/wlan0/address", false);

            // Matches six colon-separated hex pairs, such as "a1:b2:c3:d4:e5:f6"; the first match
            // in the shell output wins.
            Pattern p = Pattern.compile("([0-9a-fA-F]{2})(([:][0-9a-fA-F]{2}){5})");
            Matcher m = p.matcher(res.output);
            if (m.find()) {
                result = m.group();
            }
        } catch (Exception ex) {
        }
        // Any exception leaves result as whatever was set before the failure, which may be the
        // WifiManager value or an empty string.
        return result;
    }
}
