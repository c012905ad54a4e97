/*
 * Collects form fields in insertion order and builds the FormBody that OkHttp.post sends.
 */
package com.sp.sdk.http;

import okhttp3.FormBody;

/**
 * 表单参数
 */
public class OkHttpParams {
    private final FormBody.Builder builder = new FormBody.Builder();

    public void put(String key, String value) {
        // Null keys or values are not accepted by FormBody.Builder.
        builder.add(key, value);
    }

    FormBody build() {
        return builder.build();
    }
}
