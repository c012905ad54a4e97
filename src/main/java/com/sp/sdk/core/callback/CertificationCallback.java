package com.sp.sdk.core.callback;

/**
 * 实名认证结果: 1 成功, 404 失败
 */
public interface CertificationCallback {
    void onResult(int code, String msg);
}
