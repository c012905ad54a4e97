/*
 * Callback that hands a LoginResult back to callers of login.
 */
package com.sp.sdk.core.callback;

import com.sp.sdk.entity.LoginResult;

public interface LoginCallback {
    void onResult(LoginResult loginResult);
}
