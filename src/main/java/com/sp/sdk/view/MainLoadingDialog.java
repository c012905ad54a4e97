/*
 * Progress dialog built in code: a spinner beside a line of text that setMessage can change while
 * the dialog is shown. Touches outside the dialog don't close it, but the back key still can,
 * because the dialog stays cancelable.
 */
package com.sp.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载框: 进度圈 + 文字
 */
public class MainLoadingDialog extends Dialog {
    private final TextView messageView;

    public MainLoadingDialog(Activity activity, String message) {
        super(activity);
        // requestWindowFeature has to run before setContentView, otherwise the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(activity));
        messageView = new TextView(activity);
        messageView.setPadding(30, 0, 0, 0);
        messageView.setText(message);
        layout.addView(messageView);
        setContentView(layout);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
