/*
 * Shows one floating button on the activity's decor view, placed at the left edge and centred
 * vertically; tapping it opens the SDK web page with mark "account" and type 3 as the request
 * code. getInstance keeps one manager per activity and replaces it when a different activity is
 * passed, which drops the old manager's button reference. createView adds the button and
 * removeView takes it off again.
 */
package com.sp.sdk.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.sp.sdk.activity.SPWebviewActivity;
import com.sp.sdk.core.MasterAPI;
import com.sp.sdk.utils.XCommUtil;

/**
 * 游戏界面上的悬浮按钮, 点击打开SDK账号页
 */
public class FloatManager {
    private static FloatManager sInstance;
    private final Activity activity;
    private Button floatView;

    private FloatManager(Activity activity) {
        this.activity = activity;
    }

    public static FloatManager getInstance(Activity activity) {
        // Activities are compared by identity, so a recreated activity gets a fresh manager with
        // no button yet.
        if (sInstance == null || sInstance.activity != activity) {
            sInstance = new FloatManager(activity);
        }
        return sInstance;
    }

    public void createView() {
        // A second call while the button is shown adds nothing, so only one button is ever added
        // per manager.
        if (floatView != null) {
            return;
        }
        floatView = new Button(activity);
        floatView.setText("账号");
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // gameurl is read at click time, so the page opens whatever URL MasterAPI holds at
                // that moment.
                XCommUtil.startWebViewActivity(activity, MasterAPI.getInstance().gameurl, null, "account", 3, SPWebviewActivity.class);
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(floatView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public void removeView() {
        if (floatView != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
            // Clearing the field lets a later createView add a fresh button.
            floatView = null;
        }
    }
}
