/*
 * Dialog over the mydialog layout with a title, a message and two buttons. The title, message,
 * right button text and right button listener are applied at once. The left button's text,
 * visibility and listener are only recorded by their setters and applied in show(), so they must
 * be set before showing. Cancelling by back key or outside touch calls the cancel listener with
 * the left button as its view.
 */
package com.sp.sdk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.evvovia.lib.R;

/**
 * 通用提示框(mydialog布局): 左按钮为"其他"(隐藏时为"取消"), 右按钮为"确定";
 * 对话框被取消(返回键/点外部)时也回调"取消"
 */
public class MainDialog extends Dialog {
    private final TextView titleView;
    private final TextView tipView;
    private final Button leftButton;
    private final Button confirmButton;
    private boolean cancelGone;
    private boolean otherGone;
    private String cancelText;
    private String otherText;
    private View.OnClickListener cancelListener;
    private View.OnClickListener otherListener;

    public MainDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mydialog);
        titleView = findViewById(R.id.mydialog_title);
        tipView = findViewById(R.id.mydialog_message);
        leftButton = findViewById(R.id.mydialog_btn1);
        confirmButton = findViewById(R.id.mydialog_btn2);
        // The listener reads cancelListener when the dialog is cancelled, so one set later still
        // applies; with none set, cancelling reports nothing.
        super.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onClick(leftButton);
                }
            }
        });
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setTipText(String text) {
        tipView.setText(text);
    }

    public void setCancelText(String text) {
        cancelText = text;
    }

    public void setOtherText(String text) {
        otherText = text;
    }

    public void setConfimText(String text) {
        confirmButton.setText(text);
    }

    public void setCancelIsGone(boolean gone) {
        cancelGone = gone;
    }

    public void setOhterIsGone(boolean gone) {
        otherGone = gone;
    }

    /**
     * Overloads Dialog's method with a click listener, used both on the left button when the other
     * option is hidden and on cancel by back key or outside touch.
     */
    public void setOnCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setOnOhterListener(View.OnClickListener listener) {
        otherListener = listener;
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        confirmButton.setOnClickListener(listener);
    }

    @Override
    public void show() {
        // The button is hidden only when both flags are set; MasterAPI.exit sets cancelGone true
        // and otherGone false, so the button shows otherText and runs otherListener.
        leftButton.setVisibility(otherGone && cancelGone ? View.GONE : View.VISIBLE);
        leftButton.setText(otherGone ? cancelText : otherText);
        leftButton.setOnClickListener(otherGone ? cancelListener : otherListener);
        super.show();
    }
}
