/*
 * Looks up a string resource ID by name in this app's package at runtime; getIdentifier returns 0
 * when no such name exists.
 */
package com.sp.sdk.utils;

import android.content.Context;

public class XResourceUtil {
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
