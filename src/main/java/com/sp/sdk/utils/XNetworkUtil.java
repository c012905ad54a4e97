/*
 * Classifies the active connection. Any connected type other than WIFI, including ethernet, counts
 * as 2.
 */
package com.sp.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class XNetworkUtil {
    /**
     * @return -1 无网络, 1 WIFI, 2 移动数据
     */
    public static int getAPNType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Both "no active network" and "a network that is not yet connected" give -1.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
