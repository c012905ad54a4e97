/*
 * Generic callback with success, failure and start-login paths, each carrying a status.
 */
package com.sp.sdk.core.callback;

public interface SPCallback<T> {
    void onSuccess(int status, T data);

    void onFailure(int status);

    void onStartLogin(int status, String message);
}
