/*
 * Below Android M, permissions are granted at install, so both methods report true there.
 * Otherwise only the ungranted subset is requested, and the answer arrives later through the
 * activity's onRequestPermissionsResult with the same requestCode.
 */
package com.sp.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限检查: 已授权返回true, 否则以requestCode申请缺少的权限并返回false
 */
public class PermissionUtils {
    /**
     * Single-permission form that wraps the permission in a one-element array.
     */
    public static boolean cheackPermissionAndRequest(Activity activity, String permission, int requestCode) {
        return cheackMorePermissionAndRequest(activity, new String[]{permission}, requestCode);
    }

    public static boolean cheackMorePermissionAndRequest(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty permissions array also ends here and returns true without any request.
        if (missing.isEmpty()) {
            return true;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
