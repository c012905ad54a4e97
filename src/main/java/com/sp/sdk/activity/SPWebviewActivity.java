/*
 * Hosts one WebView for an SDK page. onCreate either POSTs the intent's postData JSON as a
 * url-encoded form or loads the url, and exposes JsBridge to the page as "SPSDK". Page calls are
 * posted to the UI thread and dispatched by name through reflection to H5AccountHandler. Results
 * return as "action_js_callback_result" broadcasts while the activity lives and are passed to the
 * page's named JavaScript function. A page marked "login" closes itself on a broadcast once
 * MasterAPI holds no login callback.
 */
package com.sp.sdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sp.sdk.core.MasterAPI;
import com.sp.sdk.entity.ParamsGenerate;
import com.sp.sdk.logic.H5AccountHandler;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * SDK网页(登录页、账号页、支付页). 页面通过 SPSDK.invoke(方法名, json) 调用H5AccountHandler的同名方法,
 * 结果经"action_js_callback_result"广播回到页面的JS函数methodName(resultStr)
 */
public class SPWebviewActivity extends Activity {
    private WebView webView;
    private String mark;
    private H5AccountHandler handler;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String methodName = intent.getStringExtra("methodName");
            if (!TextUtils.isEmpty(methodName)) {
                // quote turns the result into a JavaScript string literal, so {"a":1} arrives as
                // onResult("{\"a\":1}").
                webView.loadUrl("javascript:" + methodName + "(" + JSONObject.quote(intent.getStringExtra("resultStr")) + ")");
            }
            // MasterAPI's login wrapper clears its callback on success or failure, so a null
            // callback here means the login has ended.
            if ("login".equals(mark) && MasterAPI.getInstance().getLoginCallback() == null) {
                finish(); // 已登录, 关闭登录页
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new H5AccountHandler(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsBridge(), "SPSDK");
        setContentView(webView);
        // Registered before the page loads and unregistered in onDestroy.
        registerReceiver(resultReceiver, new IntentFilter("action_js_callback_result"));
        Intent intent = getIntent();
        mark = intent.getStringExtra("mark");
        if (intent.getIntExtra("type", 0) == 1) {
            webView.postUrl(intent.getStringExtra("url"), formData(intent.getStringExtra("postData")));
        } else {
            webView.loadUrl(intent.getStringExtra("url"));
        }
    }

    /**
     * Joins the JSON fields as key=value pairs with & and UTF-8 URL-encoded values, so {"a":"x y"}
     * gives "a=x+y". Field order follows JSONObject.keys, and null or bad JSON leaves the form as
     * built so far.
     */
    private static byte[] formData(String postData) {
        StringBuilder form = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(postData);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                form.append(form.length() > 0 ? "&" : "").append(key).append('=')
                        .append(URLEncoder.encode(jsonObject.getString(key), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return form.toString().getBytes();
    }

    /**
     * 调用H5AccountHandler中的同名public方法, 参数按类型给出: JSONObject(页面数据), ParamsGenerate(新建)
     */
    private void callHandler(String method, String params) {
        try {
            // Null or empty params are parsed as {}.
            JSONObject jsonObject = new JSONObject(TextUtils.isEmpty(params) ? "{}" : params);
            // getMethods also lists inherited public methods, so only ones declared by
            // H5AccountHandler count; the first with the name wins, and an unknown name does
            // nothing.
            for (Method m : H5AccountHandler.class.getMethods()) {
                if (m.getDeclaringClass() == H5AccountHandler.class && m.getName().equals(method)) {
                    Class<?>[] types = m.getParameterTypes();
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        args[i] = types[i] == JSONObject.class ? jsonObject
                                : types[i] == ParamsGenerate.class ? new ParamsGenerate(this) : null;
                    }
                    m.invoke(handler, args);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class JsBridge {
        @JavascriptInterface
        public void invoke(final String method, final String params) {
            // JavaScript interface methods are called off the UI thread, so the call is posted to
            // it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callHandler(method, params);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(resultReceiver);
        webView.destroy();
        super.onDestroy();
    }
}
