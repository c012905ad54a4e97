/*
 * Progress and error hooks for a download; OkHttp.download calls fail with the HTTP code of an
 * unsuccessful response.
 */
package com.sp.sdk.http;

public interface DownloadListener {
    void start(long size);

    void loading(int cursor);

    void complete(String url);

    void fail(int rescode, String msgs);

    void loadfail(String msg);
}
