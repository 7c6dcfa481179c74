/*
 * Fills missing or placeholder device identifiers (IMEI, second IMEI, MAC address, Android ID) in
 * the shared DeviceIdStore singleton. If any field was set, it saves the store once at the end.
 * run() does nothing, so collectIds is the only entry point, and it is protected. A static
 * initializing flag makes a call that overlaps one already in progress return without doing
 * anything.
 */
package tw.drateria.adwall.task;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.comm.DeviceIdStore;
import tw.drateria.adwall.comm.MacAddressUtil;
import tw.drateria.adwall.util.StringUtil;

/**
 * 收集设备标识的任务
 * 收集成功后保存
 */

public class DeviceIdTask extends Command {
    /**
     * Static, so it is shared by every instance. It is set only while collectIds runs.
     */
    protected static boolean initializing = false;

    /**
     * Returns the telephony device ID only when READ_PHONE_STATE is granted to this package. It
     * returns "" when the permission is missing or any exception is thrown.
     */
    private String readDeviceId() {
        try {
            boolean hasPermission = (SdkConfig.getContext().getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, SdkConfig.getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED);
            if (hasPermission) {
                TelephonyManager tm = (TelephonyManager) SdkConfig.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getDeviceId();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    @Override
    public void run() {
    }

    protected void collectIds() {
        if (!initializing) {
            initializing = true;
            boolean changed = false;
            String newImei = "";

            // Reads the ID again when the stored IMEI is empty or equals the fifteen-zero
            // placeholder string. The changed flag is set even if the read returns "".
            if ((StringUtil.isEmpty(DeviceIdStore.getInstance().getDeviceImei())) || (StringUtil.isEqual("000000000000000", DeviceIdStore.getInstance().getDeviceImei()))) {
                newImei = readDeviceId();
                DeviceIdStore.getInstance().setDeviceImei(readDeviceId());
                changed = true;
            }

            // IMEI2 is set only when three things hold: a new IMEI was read, it differs from the
            // stored IMEI, and no IMEI2 is stored yet.
            if (!StringUtil.isEmpty(newImei)
                    && !StringUtil.isEqual(DeviceIdStore.getInstance().getDeviceImei(), newImei)
                    && StringUtil.isEmpty(DeviceIdStore.getInstance().getDeviceImei2())) {
                DeviceIdStore.getInstance().setDeviceImei2(newImei);
                changed = true;
            }

            // 02:00:00:00:00:00 is the fixed value Android returns in place of the real MAC on
            // newer versions, so it is treated like an empty value and read again.
            if ((StringUtil.isEmpty(DeviceIdStore.getInstance().getMac())) || (StringUtil.isEqual(DeviceIdStore.getInstance().getMac(), "02:00:00:00:00:00"))) {
                String mac = MacAddressUtil.getMacAddress();
                if (!StringUtil.isEmpty(mac)) {
                    DeviceIdStore.getInstance().setMac(mac.toLowerCase());
                    changed = true;
                }
            }

            // If the lookup fails, the field stays empty and changed stays unset, so a later call
            // tries again.
            if (StringUtil.isEmpty(DeviceIdStore.getInstance().getDeviceAndid())) {
                try {
                    String androidId = android.provider.Settings.Secure.getString(SdkConfig.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                    DeviceIdStore.getInstance().setDeviceAndid(androidId);
                    changed = true;
                } catch (Exception ex) {
                }
            }

            // One save covers every field set above. Nothing is written when all identifiers were
            // already present.
            if (changed) {
                DeviceIdStore.getInstance().saveToStorage();
            }
            initializing = false;
        }
    }
}
