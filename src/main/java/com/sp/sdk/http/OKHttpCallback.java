/*
 * Request callback whose type argument tells OkHttp.post which Gson target to parse the body into.
 */
package com.sp.sdk.http;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 请求回调(UI线程), 返回内容由Gson解析为类型参数T; 无类型参数或为Object时只给字符串
 */
public abstract class OKHttpCallback<T> {
    private final String message;

    public OKHttpCallback() {
        this(null);
    }

    /**
     * @param message 请求期间加载框显示的文字
     */
    public OKHttpCallback(String message) {
        this.message = message;
    }

    /**
     * OkHttp.post reads this for the loading dialog text, and null there means a default text.
     */
    String getMessage() {
        return message;
    }

    /**
     * Reads T from the direct superclass of the runtime class, so an anonymous new
     * OKHttpCallback<LoginUserInfo>(){} gives LoginUserInfo. A raw subclass,
     * OKHttpCallback<Object>, or a deeper subclass whose parent is not parameterized gives null.
     */
    Type getDataType() {
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type data = ((ParameterizedType) type).getActualTypeArguments()[0];
            return data == Object.class ? null : data;
        }
        return null;
    }

    public abstract void onSuccess(String response, T data);

    public abstract void onFailure(Exception e);
}
