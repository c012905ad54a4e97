/*
 * Gives one eagerly created instance for device identifiers, plus a static lookup of this app's
 * version name.
 */
package com.sp.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 设备信息
 */
public class XDeviceManager {
    private static final XDeviceManager INSTANCE = new XDeviceManager();

    public static XDeviceManager getInstance() {
        return INSTANCE;
    }

    public String getImei(Context context) {
        // The empty string is the default when neither ID is available.
        return getImei(context, "");
    }

    /**
     * IMEI, 取不到时用ANDROID_ID, 都没有时返回defValue
     */
    public String getImei(Context context, String defValue) {
        String imei = null;
        try {
            // Any exception here, such as a missing phone-state permission or a null telephony
            // service, is caught, so the ANDROID_ID fallback still runs.
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(imei)) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return TextUtils.isEmpty(imei) ? defValue : imei;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package manager cannot find this package.
            return "";
        }
    }
}
