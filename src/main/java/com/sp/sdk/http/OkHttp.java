/*
 * Wraps one shared OkHttpClient (10 s connect, 20 s read timeouts) and offers three operations.
 * post sends a form body asynchronously and may show a loading dialog. It parses the body with
 * Gson into the type argument of OKHttpCallback and hands success or failure to the main thread
 * through deliver, which dismisses the dialog first. download sends a Range request from a byte
 * offset and routes the response by status, and wbsSconnect opens a WebSocket and reposts each
 * event to the Activity's UI thread.
 */
package com.sp.sdk.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.sp.sdk.view.MainLoadingDialog;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * 网络请求: 表单POST, 断点下载, WebSocket
 */
public class OkHttp {
    /**
     * Static, so every wrapper reuses one connection pool and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
    private final Context context;

    private OkHttp(Context context) {
        this.context = context;
    }

    public static OkHttp getInstance(Context context) {
        // No caching: each call wraps the given context in a new object, and only CLIENT is
        // shared.
        return new OkHttp(context);
    }

    /**
     * 表单POST(在UI线程调用), 结果在UI线程回调
     *
     * @param showLoading 从Activity调用时请求期间显示加载框
     */
    @SuppressWarnings("unchecked")
    public void post(String url, OkHttpParams params, boolean showLoading, final OKHttpCallback callback) {
        // A dialog needs an Activity, so with an application context or with showLoading false,
        // loading stays null and no dialog appears.
        final MainLoadingDialog loading = showLoading && context instanceof Activity
                ? new MainLoadingDialog((Activity) context, callback.getMessage() == null ? "加载中..." : callback.getMessage())
                : null;
        if (loading != null) {
            loading.show();
        }
        Request request = new Request.Builder().url(url).post(params.build()).build();
        // enqueue returns at once; both methods below run on an OkHttp worker thread, not the UI
        // thread.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Network errors, timeouts and cancellation arrive here; deliver dismisses the
                // dialog before callback.onFailure runs.
                deliver(loading, new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Non-2xx codes become an IOException carrying the code, so they take the same
                    // failure path, e.g. a 500.
                    if (!response.isSuccessful()) {
                        throw new IOException("服务器错误: " + response.code());
                    }
                    // Reads the whole body into memory and may throw, which the catch below
                    // handles.
                    final String result = response.body().string();
                    Type type = callback.getDataType();
                    // Parsing runs on the worker thread. With no type argument, data stays null
                    // and onSuccess gets only the raw text; a body that does not fit T makes Gson
                    // throw, which turns into a failure.
                    final Object data = type == null ? null : new Gson().fromJson(result, type);
                    deliver(loading, new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result, data);
                        }
                    });
                } catch (final Exception e) {
                    // Reuses the failure path, so the dialog is dismissed and onFailure runs once;
                    // non-IO exceptions are wrapped to fit its signature.
                    onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                } finally {
                    // Closes in every case to free the connection; the body has already been read
                    // into result.
                    response.close();
                }
            }
        });
    }

    /**
     * Posts to a main-looper Handler, so callbacks run on the UI thread after the dialog is gone.
     */
    private void deliver(final MainLoadingDialog loading, final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.dismiss();
                }
                runnable.run();
            }
        });
    }

    /**
     * 从breakPoint处断点下载, 成功的响应交给callback处理, 错误的响应码交给listener.fail
     */
    public void download(String url, final DownloadListener listener, long breakPoint, final Callback callback) {
        // Asks for bytes from breakPoint to the end, e.g. 1024 gives "bytes=1024-"; a 206 Partial
        // Content reply counts as successful.
        Request request = new Request.Builder().url(url).header("Range", "bytes=" + breakPoint + "-").build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures go to the caller's Callback, not to listener.
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is handed over on this worker thread and closed right after, so the
                // callback must read the body before it returns.
                if (response.isSuccessful()) {
                    callback.onResponse(call, response);
                } else {
                    // Error codes, such as 404 or 416 for an unsatisfiable range, go to
                    // listener.fail with the status message.
                    listener.fail(response.code(), response.message());
                }
                response.close();
            }
        });
    }

    /**
     * 连接WebSocket, 事件在UI线程交给listener
     */
    public void wbsSconnect(final Activity activity, String url, final WsStatusListener listener) {
        // Each event arrives on OkHttp's WebSocket thread and is reposted with runOnUiThread, so
        // listener methods run on the UI thread in arrival order.
        CLIENT.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, final Response response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onOpen(response);
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(text);
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, final ByteString bytes) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(bytes);
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, final int code, final String reason) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onClosing(code, reason);
                    }
                });
            }

            @Override
            public void onClosed(WebSocket webSocket, final int code, final String reason) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onClosed(code, reason);
                    }
                });
            }

            @Override
            public void onFailure(WebSocket webSocket, final Throwable t, final Response response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(t, response);
                    }
                });
            }
        });
    }
}
