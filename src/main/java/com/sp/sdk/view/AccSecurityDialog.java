/*
 * Builds its form in code and posts the trimmed name and ID number as bd_name and bd_idcard. On
 * each reply it shows a toast with the server message, or with the raw reply when there is no
 * message. It closes itself only when the status is 0, and after every attempt it reports 1 or 404
 * to the callback, if one is set. A failed attempt leaves the form open so the user can correct
 * the fields and submit again.
 */
package com.sp.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sp.sdk.core.callback.CertificationCallback;
import com.sp.sdk.core.callback.NativeCallback;
import com.sp.sdk.logic.H5AccountHandler;
import com.sp.sdk.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号安全(实名认证)框: 姓名 + 身份证号, 经H5AccountHandler.verifyIdCard提交服务端
 */
public class AccSecurityDialog extends Dialog {
    private CertificationCallback certificationCallback;

    public AccSecurityDialog(final Activity activity) {
        super(activity);
        setTitle("实名认证");
        // Back press cannot close the dialog, so a successful verification is the only path that
        // dismisses it.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);
        final EditText nameEdit = new EditText(activity);
        nameEdit.setHint("真实姓名");
        final EditText idCardEdit = new EditText(activity);
        idCardEdit.setHint("身份证号码");
        Button submit = new Button(activity);
        submit.setText("提交认证");
        layout.addView(nameEdit);
        layout.addView(idCardEdit);
        layout.addView(submit);
        setContentView(layout);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("bd_name", nameEdit.getText().toString().trim());
                    jsonObject.put("bd_idcard", idCardEdit.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each click creates a new handler and sends a new request, so repeated clicks
                // send repeated verifications.
                new H5AccountHandler(activity).verifyIdCard(jsonObject, new NativeCallback() {
                    @Override
                    public void onResult(String resultStr) {
                        // Starts as an empty object, so an unparseable reply still yields status
                        // -1 and the raw reply text as the toast.
                        JSONObject result = new JSONObject();
                        try {
                            result = new JSONObject(resultStr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only status 0 counts as verified. Example: a reply
                        // {"status":0,"msg":"认证成功"} closes the dialog and reports 1 with that
                        // message; status 1 or a missing status keeps it open and reports 404.
                        boolean verified = result.optInt("status", -1) == 0;
                        ToastUtils.toastShort(activity, result.optString("msg", resultStr));
                        if (verified) {
                            dismiss();
                        }
                        if (certificationCallback != null) {
                            // Fires after every attempt, failed ones included; optString without a
                            // default gives "" when the reply has no msg.
                            certificationCallback.onResult(verified ? 1 : 404, result.optString("msg"));
                        }
                    }
                });
            }
        });
    }

    /**
     * 每次认证的结果: 1 认证成功, 404 失败
     */
    public void setCertificationCallback(CertificationCallback callback) {
        certificationCallback = callback;
    }
}
