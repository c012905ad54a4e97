/*
 * Argument-free callback, registered through setLogoutListener on both interfaces.
 */
package com.sp.sdk.core.callback;

public interface LogoutCallback {
    void onResult();
}
