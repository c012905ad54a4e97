package com.sp.sdk.core.callback;

/**
 * Callback that delivers its result as one plain string.
 */
public interface NativeCallback {
    void onResult(String resultStr);
}
