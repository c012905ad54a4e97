/*
 * Static shortcut to XDeviceManager's IMEI lookup; it returns an empty string when no ID exists.
 */
package com.sp.sdk.utils;

import android.content.Context;

public class XDevicesUtil {
    public static String getIMEI(Context context) {
        return XDeviceManager.getInstance().getImei(context);
    }
}
