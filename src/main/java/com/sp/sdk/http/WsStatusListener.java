/*
 * Adapter with empty default handlers, so subclasses override only the WebSocket events they need;
 * OkHttp.wbsSconnect calls each one on the UI thread.
 */
package com.sp.sdk.http;

import okhttp3.Response;
import okio.ByteString;

/**
 * WebSocket状态回调(UI线程), 按需覆写
 */
public abstract class WsStatusListener {
    public void onOpen(Response response) {
    }

    public void onMessage(String text) {
    }

    public void onMessage(ByteString bytes) {
    }

    public void onClosing(int code, String reason) {
    }

    public void onClosed(int code, String reason) {
    }

    /**
     * response may be null here.
     */
    public void onFailure(Throwable t, Response response) {
    }
}
