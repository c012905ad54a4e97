/*
 * Sends account actions requested by an H5 page to the login server and reports each outcome back
 * as an in-app broadcast. The actions cover captcha, phone verification, login, registration,
 * password change, phone binding, ID checks, the saved-account list and logout. Most actions put
 * fields into a ParamsGenerate, place its getHttpParams output under the single form key "data",
 * and post it to the BASE prefix URL through the OkHttp singleton. Results go out as
 * action_js_callback_result intents that carry the method name and a JSON result string. When the
 * method name is "Native", a second com.sp.loginpage intent tells the native login page which step
 * finished or failed. The methodName and resultStr fields are shared by all calls, and the
 * asynchronous callbacks and private helpers read them when they run.
 */
package com.sp.sdk.logic;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.sp.sdk.core.MainController;
import com.sp.sdk.core.MainSDK;
import com.sp.sdk.core.MasterAPI;
import com.sp.sdk.core.callback.CertificationCallback;
import com.sp.sdk.core.callback.NativeCallback;
import com.sp.sdk.core.callback.SPCallback;
import com.sp.sdk.entity.Account;
import com.sp.sdk.entity.LoginResult;
import com.sp.sdk.entity.LoginUserInfo;
import com.sp.sdk.entity.ParamsGenerate;
import com.sp.sdk.http.OKHttpCallback;
import com.sp.sdk.http.OkHttp;
import com.sp.sdk.http.OkHttpParams;
import com.sp.sdk.utils.AESEncryptor;
import com.sp.sdk.utils.CommonUtil;
import com.sp.sdk.utils.ToastUtils;
import com.sp.sdk.utils.XDeviceManager;
import com.sp.sdk.utils.XPreferenceUtil;
import com.sp.sdk.utils.XResourceUtil;
import com.sp.sdk.view.AccSecurityDialog;

import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one Activity, which supplies the context for HTTP requests,
 * preferences, string resources, the UI thread and every broadcast.
 */
public class H5AccountHandler {

    private Activity activity;
    /**
     * Set from method_name when a request starts, and read later by callbacks, reportResult,
     * onLoginSuccess and onRegisterSuccess at the moment they run. A callback therefore carries
     * whichever name was set last on this instance. Several methods keep a final local copy
     * instead, but their failure paths still go through reportResult, which reads this field.
     */
    private String methodName;
    /**
     * Holds the last result text. The login and register callbacks set it to the raw server text,
     * reportResult sets it to JSON, and logout2 sets it to its own JSON. onLoginSuccess and
     * onRegisterSuccess broadcast it, so it must be set before they run.
     */
    private String resultStr;

    public H5AccountHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * 处理结果返回
     */
    private void reportResult(String resultStr) {
        // Stays -1 for plain-text messages, so the Native error tip shows -1 unless a JSON status
        // is parsed below.
        int status = -1;
        // A null message, such as an exception with no message, becomes the default failure text,
        // which keeps the startsWith calls below from throwing.
        if (resultStr == null) {
            resultStr = "操作失败";
        }
        try {
            // Text starting with "{" passes through unchanged. Anything else is wrapped, so
            // "timeout" becomes {"status":-1,"msg":"timeout"}. If the wrap throws, the field keeps
            // its earlier value.
            if (resultStr.startsWith("{")) {
                this.resultStr = resultStr;
            } else {
                JSONObject object = new JSONObject();
                object.put("status", -1);
                object.put("msg", resultStr);
                this.resultStr = object.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The JS callback broadcast is sent for every report, whatever the message was.
        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", methodName);
        intent.putExtra("resultStr", this.resultStr);
        sendAppBroadcast(intent);
        // Native callers also get an error tip on the login page, with the status appended to the
        // message.
        if ("Native".equals(methodName)) {
            String msg = resultStr;
            // For JSON input, the message and status are read from it; a missing status reads as
            // 0. Example: {"status":-3,"msg":"x"} yields "x[错误码: -3]", while plain "timeout"
            // yields "timeout[错误码: -1]".
            if (resultStr.startsWith("{")) {
                try {
                    JSONObject object = new JSONObject(resultStr);
                    msg = object.optString("msg");
                    status = object.optInt("status");
                } catch (JSONException e) {
                    // Text that starts with "{" but does not parse gets the default failure text
                    // and keeps status -1.
                    msg = "操作失败";
                }
            }
            msg += "[错误码: " + status + "]";
            Intent pageIntent = new Intent();
            pageIntent.setAction("com.sp.loginpage");
            pageIntent.putExtra("Native", "error_tip");
            pageIntent.putExtra("msg", msg);
            sendAppBroadcast(pageIntent);
        }
    }

    /**
     * 发送验证码
     *
     * @param jsonObject json数据
     * @param paramsGenerate 参数配置类
     */
    public void sendCaptcha(JSONObject jsonObject, ParamsGenerate paramsGenerate) {
        // optString returns "" for missing keys, so an absent phone is sent as an empty username
        // rather than null.
        String phone = jsonObject.optString("phone");
        methodName = jsonObject.optString("method_name");
        // The send_captcha flag of 1 marks this as a captcha request. loginByCaptcha posts to the
        // same CAPTCHA endpoint with a captcha field instead. The caller's ParamsGenerate is
        // changed in place.
        paramsGenerate.put("username", phone);
        paramsGenerate.put("send_captcha", 1);
        String params = paramsGenerate.getHttpParams(LoginUrls.CAPTCHA, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(LoginUrls.BASE);
        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<Object>() {
            @Override
            public void onSuccess(String resultStr, Object data) {
                Log.i("SPH5", "resultStr : " + resultStr);
                try {
                    JSONObject resultObject = new JSONObject(resultStr);
                    int status = resultObject.optInt("status");
                    // On status 0, the raw server text is forwarded unchanged, and Native callers
                    // also get a verification_code page event. Any other status goes through
                    // reportResult, which broadcasts the server's JSON as-is.
                    if (status == 0) {
                        Intent intent = new Intent();
                        intent.setAction("action_js_callback_result");
                        intent.putExtra("type", "h5_result");
                        intent.putExtra("methodName", methodName);
                        intent.putExtra("resultStr", resultStr);
                        sendAppBroadcast(intent);
                        if ("Native".equals(methodName)) {
                            Intent pageIntent = new Intent();
                            pageIntent.setAction("com.sp.loginpage");
                            pageIntent.putExtra("Native", "verification_code");
                            sendAppBroadcast(pageIntent);
                        }
                    } else {
                        reportResult(resultStr);
                    }
                } catch (JSONException e) {
                    // When the body is not JSON, an empty body reports the parse error message,
                    // and non-empty text is reported as-is; reportResult then wraps it with status
                    // -1.
                    if (TextUtils.isEmpty(resultStr)) {
                        reportResult(e.getMessage());
                    } else {
                        reportResult(resultStr);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A transport failure is reported with the exception message; a null message
                // becomes the default failure text.
                reportResult(e.getMessage());
            }
        });
    }

    /**
     * 验证码验证
     *
     * @param jsonObject JSON数据
     * @param callback 结果回调接口
     */
    public void verifyPhoneStep(JSONObject jsonObject, NativeCallback callback) {
        // With optString, a missing step is "", so step.equals never sees null.
        String step = jsonObject.optString("step");
        methodName = jsonObject.optString("method_name");
        // Unlike sendCaptcha, this builds its own ParamsGenerate, so no caller state is changed.
        ParamsGenerate paramsGenerate = new ParamsGenerate(activity);
        paramsGenerate.put("type", "phone");
        paramsGenerate.put("step", step);
        paramsGenerate.put("username", jsonObject.optString("username"));
        // Only step "0" adds the captcha. Step "1" and every other value send just type, step and
        // username.
        if (step.equals("0")) {
            paramsGenerate.put("captcha", jsonObject.optString("captcha"));
        } else if (step.equals("1")) {
        }
        String params = paramsGenerate.getHttpParams(LoginUrls.PHONE_STEP, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(LoginUrls.BASE);
        Log.i("SPH5", "send_url : " + url);
        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<Object>() {
            @Override
            public void onSuccess(String resultStr, Object data) {
                Log.i("SPH5", "resultStr : " + resultStr);
                // The native callback gets the raw text first. The broadcast then follows for
                // every server response, with no status check; only transport failures go through
                // reportResult.
                if (callback != null) {
                    callback.onResult(resultStr);
                }
                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", methodName);
                intent.putExtra("resultStr", resultStr);
                sendAppBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                reportResult(e.getMessage());
            }
        });
    }

    /**
     * 提交验证信息，修改密码
     *
     * @param jsonObject JSON数据
     * @param paramsGenerate 参数配置类
     * @param callback 结果回调接口
     */
    public void submitPhoneStep(JSONObject jsonObject, ParamsGenerate paramsGenerate, NativeCallback callback) {
        String code = jsonObject.optString("code");
        String password = jsonObject.optString("password");
        String username = jsonObject.optString("username");
        // The final local is captured by the success callback, so a later request on this instance
        // cannot change the name this broadcast carries.
        final String methodName = jsonObject.optString("method_name");
        paramsGenerate.put("type", "phone");
        paramsGenerate.put("step", jsonObject.optString("step"));
        paramsGenerate.put("code", code);
        paramsGenerate.put("password", password);
        paramsGenerate.put("username", username);
        // Posts to the same PHONE_STEP endpoint as verifyPhoneStep. The step value from the page
        // decides which stage the server handles.
        String params = paramsGenerate.getHttpParams(LoginUrls.PHONE_STEP, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(LoginUrls.BASE);
        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<Object>() {
            @Override
            public void onSuccess(String resultStr, Object data) {
                Log.i("SPH5", "resultStr : "+resultStr);
                Log.i("SPH5", "data : "+data);
                // The raw response reaches the callback and the broadcast whatever its status.
                if (callback != null) {
                    callback.onResult(resultStr);
                }
                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", methodName);
                intent.putExtra("resultStr", resultStr);
                sendAppBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                // Failure reporting goes through reportResult and uses the methodName field, not
                // the local above.
                reportResult(e.getMessage());
            }
        });
    }

    /**
     * 验证码登录
     *
     * @param jsonObject json数据
     * @param paramsGenerate 参数配置类
     */
    public void loginByCaptcha(JSONObject jsonObject, ParamsGenerate paramsGenerate) {
        final String mobile = jsonObject.optString("username");
        final String captcha = jsonObject.optString("captcha");
        methodName = jsonObject.optString("method_name");
        paramsGenerate.put("username", mobile);
        paramsGenerate.put("captcha", captcha);
        String params = paramsGenerate.getHttpParams(LoginUrls.CAPTCHA, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(LoginUrls.BASE);
        // Loading text for the OKHttpCallback, looked up by resource name at call time.
        String message = activity.getString(XResourceUtil.getStringId(activity, "sp_login_loding"));
        // The typed callback receives a LoginUserInfo parsed from the response along with the raw
        // text.
        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<LoginUserInfo>(message) {
            @Override
            public void onSuccess(String resultStr, LoginUserInfo data) {
                handleLogin(resultStr, data);
            }

            void handleLogin(String resultStr, LoginUserInfo loginUserInfo) {
                // Stores the raw server text, which onLoginSuccess later broadcasts as its result
                // string.
                H5AccountHandler.this.resultStr = resultStr;
                if (loginUserInfo.getStatus() == 0) {
                    // The ID card number decides below whether real-name certification is required
                    // before login completes.
                    String idCard = loginUserInfo.getUser().getId_card();// 身份证号码
                    // The returned account is not used here.
                    CommonUtil.getLoginAccount(loginUserInfo.getUser().getUsername());
                    LoginResult loginResult = new LoginResult();
                    loginResult.setStatus(loginUserInfo.getStatus());
                    loginResult.setUsername(loginUserInfo.getUser().getUsername());
                    loginResult.setSession_id(loginUserInfo.getSession_id());
                    loginResult.setToken(loginUserInfo.getUser().getToken());
                    loginResult.setMsg(loginUserInfo.getMsg());
                    loginResult.setTimestamp(loginUserInfo.getTimestamp());
                    // For captcha logins, the IMEI encrypted with ENCRYPT_KEY takes the place of a
                    // password, and it is stored with the account by onLoginSuccess.
                    final String encryptStr = AESEncryptor.encrypt(ParamsGenerate.ENCRYPT_KEY,
                            "1234567890123456", XDeviceManager.getInstance().getImei(activity));
                    // The phone from the response is saved before the branch, so it is stored even
                    // if certification is never completed.
                    XPreferenceUtil.savePreference(activity, "phone",loginUserInfo.getUser().getPhone());
                    // When ID verification is switched on (value 1) and the user has no ID card,
                    // login waits for the certification dialog. Otherwise it completes at once.
                    if (1 == MasterAPI.getInstance().mIsIdcardVerify && TextUtils.isEmpty(idCard)) {
                       showRealNameRequired(loginResult, encryptStr);
                    } else {
                        // 如果登录成功则回调及广播登录信息
                        onLoginSuccess(loginResult, encryptStr);
                    }
                } else {
                    // Any nonzero login status is reported with the server's own JSON.
                    reportResult(resultStr);
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                reportResult(e.getMessage());
                // Called with an empty username, reportTeaAgentLogin sends nothing, so no login
                // event goes out on failure.
                reportTeaAgentLogin("");
            }
        });
    }

    /**
     * 修改密码
     *
     * @param jsonObject JSON数据
     * @param callback 结果回调接口
     */
    public void changePassword(JSONObject jsonObject, final NativeCallback callback) {
        // The old and new passwords are sent together; the server compares them.
        String oldPassword = jsonObject.optString("old_password");
        String newPassword = jsonObject.optString("password");
        final String methodName = jsonObject.optString("method_name");
        ParamsGenerate paramsGenerate = new ParamsGenerate(activity);
        paramsGenerate.put("password", newPassword);
        paramsGenerate.put("old_password", oldPassword);
        String params = paramsGenerate.getHttpParams(LoginUrls.CHANGE_PASSWORD, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(LoginUrls.BASE);
        // The string passed to the callback constructor is the loading text shown while the change
        // is in progress.
        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<Object>("修改中...") {
            @Override
            public void onSuccess(String resultStr, Object data) {
                // The callback gets the raw text before any parsing, whatever the status is.
                if (callback != null) {
                    callback.onResult(resultStr);
                }
                try {
                    JSONObject resultObject = new JSONObject(resultStr);
                    int status = resultObject.optInt("status");
                    // On status 0, the saved password of the last login account is cleared and
                    // saved, and logout runs on the UI thread. The user must then log in again
                    // with the new password.
                    if (status == 0) {
                        Account lastLoginAccount = CommonUtil.getLastLoginAccount();
                        lastLoginAccount.setPassword("");
                        CommonUtil.saveLoginAccount(lastLoginAccount);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                MainController.getInstance().logout();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A non-JSON reply skips the account update and logout, but the broadcast
                    // below is still sent.
                    e.printStackTrace();
                }
                // The broadcast follows in every success-path case and carries the raw server
                // text.
                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", methodName);
                intent.putExtra("resultStr", resultStr);
                sendAppBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                reportResult(e.getMessage());
            }
        });
    }

    /**
     * 绑定手机号码
     *
     * @param jsonObject JSON数据
     * @param callback 结果回调接口
     */
    public void bindPhone(JSONObject jsonObject, final NativeCallback callback) {

        // Reads the page's binding_phone and binding_code keys and sends them to the server as
        // phone and captcha.
        String phone = jsonObject.optString("binding_phone");
        String captcha = jsonObject.optString("binding_code");
        String step = jsonObject.optString("step");
        final String methodName = jsonObject.optString("method_name");

        ParamsGenerate paramsGenerate = new ParamsGenerate(activity);
        paramsGenerate.put("phone", phone);
        paramsGenerate.put("captcha", captcha);
        // Step is passed through unchanged, so one method serves every stage of binding.
        paramsGenerate.put("step", step);

        String params = paramsGenerate.getHttpParams(LoginUrls.BIND_PHONE, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(LoginUrls.BASE);

        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<Object>() {
            @Override
            public void onSuccess(String resultStr, Object data) {
                // The raw response reaches the callback and the broadcast whatever its status.
                if (callback != null) {
                    callback.onResult(resultStr);
                }
                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", methodName);
                intent.putExtra("resultStr", resultStr);
                sendAppBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                reportResult(e.getMessage());
            }
        });
    }

    /**
     * 身份验证
     *
     * @param jsonObject JSON数据
     */
    public void verifyIdCard(JSONObject jsonObject, final NativeCallback callback) {
        // Reads the page's bd_name and bd_idcard keys and sends them to the server as name and
        // id_card.
        String username = jsonObject.optString("bd_name");
        String idCard = jsonObject.optString("bd_idcard");
        // This method writes the shared field rather than a local, so its success broadcast reads
        // whatever name is current when the response arrives.
        methodName = jsonObject.optString("method_name");

        ParamsGenerate paramsGenerate = new ParamsGenerate(activity);
        paramsGenerate.put("name", username);
        paramsGenerate.put("id_card", idCard);

        String params = paramsGenerate.getHttpParams(LoginUrls.VERIFY_ID_CARD, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(LoginUrls.BASE);

        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<Object>("认证中...") {
            @Override
            public void onSuccess(String resultStr, Object data) {
                // The raw response reaches the callback and the broadcast; no status is checked
                // here.
                if (callback != null) {
                    callback.onResult(resultStr);
                }
                Intent intent = new Intent();
                intent.setAction("action_js_callback_result");
                intent.putExtra("type", "h5_result");
                intent.putExtra("methodName", methodName);
                intent.putExtra("resultStr", resultStr);
                sendAppBroadcast(intent);
            }

            @Override
            public void onFailure(Exception e) {
                reportResult(e.getMessage());
            }
        });
    }

    /**
     * 获取SDK中保存的账号列表
     *
     * @param jsonObject JSON数据
     */
    public void getAccountList(JSONObject jsonObject) {
        final String methodName = jsonObject.optString("method_name");
        // Only accounts not marked deleted are included.
        List<Account> accountList = CommonUtil.getNotDeleteAccounts();
        JSONArray accountArray = new JSONArray();
        try {
            // Each account goes through Gson and is then re-parsed, so the array holds JSON
            // objects rather than quoted strings. An empty list yields "[]". A parse error stops
            // the loop, and the accounts added so far are still sent.
            if (accountList.size() > 0) {
                for (Account account : accountList) {
                    Gson gson = new Gson();
                    String accountStr = gson.toJson(account);
                    JSONObject object = new JSONObject(accountStr);
                    accountArray.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", methodName);
        // The result here is a JSON array of accounts, not a status object, so the page must
        // handle a different shape for this method.
        intent.putExtra("resultStr", accountArray.toString());
        sendAppBroadcast(intent);
    }

    /**
     * 删除SDK中保存的账号信息
     *
     * @param jsonObject JSON数据
     */
    public void deleteAccount(JSONObject jsonObject) {
        final String methodName = jsonObject.optString("method_name");
        String username = jsonObject.optString("username");
        // 更新当前帐号为已删除状态
        CommonUtil.deleteLoginAccount(username);
        // 获取未被删除的用户帐号
        List<Account> accountList = CommonUtil.getNotDeleteAccounts();
        // Builds the remaining accounts in the same shape as getAccountList, so the page can
        // redraw its list from this reply alone.
        JSONArray accountArray = new JSONArray();
        try {
            if (accountList.size() > 0) {
                for (Account account : accountList) {
                    Gson gson = new Gson();
                    String accountStr = gson.toJson(account);
                    JSONObject object = new JSONObject(accountStr);
                    accountArray.put(object);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", methodName);
        intent.putExtra("resultStr", accountArray.toString());
        sendAppBroadcast(intent);
    }

    /**
     * 密码登录
     *
     * @param jsonObject JSON数据
     * @param paramsGenerate 登录参数
     */
    public void loginByPassword(JSONObject jsonObject, ParamsGenerate paramsGenerate) {
        // This plain password is posted to the server and later passed to onLoginSuccess as the
        // password to store.
        final String username = jsonObject.optString("username");
        final String password = jsonObject.optString("password");
        methodName = jsonObject.optString("method_name");
        paramsGenerate.put("username", username);
        paramsGenerate.put("password", password);
        String params = paramsGenerate.getHttpParams(LoginUrls.LOGIN_PASSWORD, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(LoginUrls.BASE);
        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<LoginUserInfo>() {
            @Override
            public void onSuccess(String resultStr, LoginUserInfo data) {
                handleLogin(resultStr, data);
            }

            void handleLogin(String resultStr, LoginUserInfo loginUserInfo) {
                // Stores the raw server text, which onLoginSuccess later broadcasts.
                H5AccountHandler.this.resultStr = resultStr;
                if (loginUserInfo.getStatus() == 0) {
                    // Looked up before onLoginSuccess saves anything, so it reflects what was
                    // stored by earlier logins on this device.
                    Account account = CommonUtil.getLoginAccount(loginUserInfo
                            .getUser().getUsername());

                    LoginResult loginResult = new LoginResult();
                    loginResult.setStatus(loginUserInfo.getStatus());
                    loginResult.setUsername(loginUserInfo.getUser().getUsername());
                    loginResult.setSession_id(loginUserInfo.getSession_id());
                    loginResult.setToken(loginUserInfo.getUser().getToken());
                    loginResult.setMsg(loginUserInfo.getMsg());
                    loginResult.setTimestamp(loginUserInfo.getTimestamp());
                    // With ID verification on, an account already saved with type "1" skips the
                    // dialog; onLoginSuccess and onRegisterSuccess both set that type. Any other
                    // account, or none, must pass certification first.
                    if (1 == MasterAPI.getInstance().mIsIdcardVerify) {
                        if (account != null && "1".equals(account.getType())) {
                            onLoginSuccess(loginResult, password);
                        } else {
                            showRealNameRequired(loginResult, password);
                        }
                    } else {
                        // 如果登录成功则回调及广播登录信息
                        onLoginSuccess(loginResult, password);
                    }
                } else if (loginUserInfo.getStatus() == -1 || loginUserInfo.getStatus() == -5) {
                    reportResult("账号信息已过期,请重新输入密码进行登陆");
                } else {
                    reportResult(resultStr);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // As with captcha login, the empty username makes reportTeaAgentLogin send
                // nothing.
                e.printStackTrace();
                reportResult(e.getMessage());
                reportTeaAgentLogin("");
            }
        });
    }

    /**
     * IMEI快速注册
     *
     * @param jsonObject JSON数据
     * @param params 注册参数
     */
    public void quickRegisterByImei(JSONObject jsonObject, ParamsGenerate params) {
        // The "" argument is the value used when no IMEI is available, and it leads to the random
        // branch below.
        String imei = XDeviceManager.getInstance().getImei(activity, "");
        String username;
        String password;
        // 如果没IMEI则用户名采用随机数; 密码采用随机数, 本机已注册过则沿用保存的密码
        if (TextUtils.isEmpty(imei)) {
            username = "" + (int)(Math.random() * 1000000000);
            password = "" + (100000 + new SecureRandom().nextInt(900000));
        } else {
            // With an IMEI, that IMEI is the username. A saved non-empty password is reused, so
            // registering the same device again sends the same credentials.
            username = imei;
            Account saved = CommonUtil.getLoginAccount(imei);
            password = saved != null && !TextUtils.isEmpty(saved.getPassword()) ? saved.getPassword()
                    : "" + (100000 + new SecureRandom().nextInt(900000));
        }
        methodName = jsonObject.optString("method_name");
        params.put("username", username);
        params.put("password", password);
        String paramString = params.getHttpParams(LoginUrls.REGISTER, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", paramString);
        String url = params.getPrefixURL(LoginUrls.BASE);
        String message = activity.getString(XResourceUtil.getStringId(activity, "register"));
        // 请求注册接口
        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<Object>(message) {
            @Override
            public void onSuccess(String resultStr, Object data) {
                boolean success = false;
                try {
                    // Set before parsing, so onRegisterSuccess broadcasts the raw server text.
                    H5AccountHandler.this.resultStr = resultStr;
                    JSONObject resultObject = new JSONObject(resultStr);
                    int status = resultObject.optInt("status");
                    // Statuses 0 and 1 both complete registration and report back. Only 0 counts
                    // as success for the ad event and the registration event.
                    if (status == 0) {
                        // 如果注册成功，则回调登录结果
                        success = true;
                        onRegisterSuccess(true, username, password);
                    } else if (status == 1) {
                        onRegisterSuccess(true, username, password);
                    } else {
                        reportResult(resultStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    reportResult(e.getMessage());
                }
                // Runs for every response that reaches onSuccess, but not for transport failures.
                reportRegister("quickRegister", username, success);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                reportResult(e.getMessage());
            }
        });
    }

    /**
     * 登出游戏
     *
     * @param jsonObject JSON数据
     */
    public void logout2(JSONObject jsonObject) {
        methodName = jsonObject.optString("method_name");
        // Logout runs first, and the result always reports status 0 regardless of what logout did.
        MainController.getInstance().logout();
        try {
            JSONObject resultObject = new JSONObject();
            resultObject.put("status", 0);
            resultObject.put("msg", "登出成功");
            resultStr = resultObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to an empty JSON object if building the result fails.
            resultStr = "{}";
        }
        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", methodName);
        intent.putExtra("resultStr", resultStr);
        sendAppBroadcast(intent);
    }

    /**
     * 密码注册
     *
     * @param jsonObject JSON数据
     * @param paramsGenerate 注册参数
     */
    public void registerWithPassword(JSONObject jsonObject, ParamsGenerate paramsGenerate) {
        final String username = jsonObject.optString("username");
        final String password = jsonObject.optString("password");
        // Written to the shared field, which onRegisterSuccess and reportResult read when the
        // response arrives.
        methodName = jsonObject.optString("method_name");
        paramsGenerate.put("username", username);
        paramsGenerate.put("password", password);
        String params = paramsGenerate.getHttpParams(LoginUrls.REGISTER, 1);
        OkHttpParams okHttpParams = new OkHttpParams();
        okHttpParams.put("data", params);
        String url = paramsGenerate.getPrefixURL(LoginUrls.BASE);

        OkHttp.getInstance(activity).post(url, okHttpParams, true, new OKHttpCallback<Object>() {
            @Override
            public void onSuccess(String resultStr, Object data) {
                boolean success = false;
                try {
                    H5AccountHandler.this.resultStr = resultStr;
                    JSONObject resultObject = new JSONObject(resultStr);
                    int status = resultObject.optInt("status");
                    // Only status 0 completes registration here. Unlike quick registration, status
                    // 1 is reported as a failure.
                    if (status == 0) {
                        success = true;
                        // 如果注册成功则回调登录结果
                        onRegisterSuccess(false, username, password);
                    } else {
                        reportResult(resultStr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    reportResult(e.getMessage());
                }
                // Sends the ad and registration events, with success false for any nonzero or
                // unparsed status.
                reportRegister("register", username, success);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                reportResult(e.getMessage());
            }
        });
    }

    /**
     * 登录成功后的回调处理
     *
     * @param data 返回的数据
     */
    private void onLoginSuccess(LoginResult data, String encryPwd) {
        // Session, token, timestamp and login info are saved, and the host is notified with code
        // 1, only when a login callback is registered.
        SPCallback<LoginResult> loginEventCallback = MasterAPI.getInstance().getLoginCallback();
        if (loginEventCallback != null) {
            String sessionId = data.getSession_id();
            String token = data.getToken();
            long timestamp = data.getTimestamp();
            MasterAPI.getInstance().setUsername(data.getUsername());
            XPreferenceUtil.savePreference(activity, "sessionId", sessionId);
            XPreferenceUtil.savePreference(activity, "token", token);
            XPreferenceUtil.savePreference(activity, "timestamp", timestamp + "");
            // This local only exists inside the if block. The broadcast below uses the resultStr
            // field instead, which holds the raw server text set by handleLogin.
            String resultStr = new Gson().toJson(data);
            XPreferenceUtil.savePreference(activity, "loginInfo", resultStr);
            loginEventCallback.onSuccess(1, data);
        }
        // 添加本次登录账号
        CommonUtil.saveLoginAccount(activity, data.getUsername(), encryPwd, "cslogin");
        Account account = CommonUtil.getLoginAccount(data.getUsername());
        if (account != null) {
            account.setType("1");
            CommonUtil.saveLoginAccount(account, "cslogin");
        }
        // Sends the login event only when getJrttType is 1 and the username is non-empty.
        reportTeaAgentLogin(data.getUsername());
        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        intent.putExtra("type", "h5_result");
        intent.putExtra("methodName", methodName);
        // Carries the resultStr field, so it must already have been set by the login callback.
        intent.putExtra("resultStr", resultStr);
        sendAppBroadcast(intent);
        // Both login kinds send the same phone_login event to Native callers.
        if ("Native".equals(methodName)) {
            Intent pageIntent = new Intent();
            pageIntent.setAction("com.sp.loginpage");
            pageIntent.putExtra("Native", "phone_login");
            sendAppBroadcast(pageIntent);
        }
    }

    /**
     * 注册成功后的回调处理
     *
     * @param username 用户名
     * @param password 密码
     */
    private void onRegisterSuccess(boolean isQuickGame, String username, String password) {

        // 添加本次注册账号
        CommonUtil.saveLoginAccount(activity, username, password, "csregister");
        // Saved once under the "csregister" tag, then fetched again, marked type "1" and saved
        // under "cslogin", just as after a login.
        Account account = CommonUtil.getLoginAccount(username);
        if (account != null) {
            account.setType("1");
            CommonUtil.saveLoginAccount(account, "cslogin");
        }
        Intent intent = new Intent();
        intent.setAction("action_js_callback_result");
        // Quick registration reports as a normal h5_result, and password registration as
        // h5_result_register; both include the username.
        intent.putExtra("type", isQuickGame ? "h5_result" :
            "h5_result_register");
        intent.putExtra("methodName", methodName);
        // The raw server text set by the register callback just before this call.
        intent.putExtra("resultStr", this.resultStr);
        intent.putExtra("username", username);
        sendAppBroadcast(intent);
        // Native callers get quick_register for both kinds of registration.
        if ("Native".equals(methodName)) {
            Intent pageIntent = new Intent();
            pageIntent.setAction("com.sp.loginpage");
            pageIntent.putExtra("Native", "quick_register");
            sendAppBroadcast(pageIntent);
        }
    }

    /**
     * 注册后的回调处理
     *
     * @param registType 注册类型
     * @param username 用户名
     * @param success 是否注册成功
     */
    private void reportRegister(String registType, String username, boolean success) {
        // The ad event is sent only for a successful registration, with params {"username": ...}.
        if (success) {
            Intent intent = new Intent();
            intent.setAction("com.sp.ad");
            intent.putExtra("ad_type", "ad_register");
            JSONObject adObject = new JSONObject();
            try {
                adObject.put("username", username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("ad_params", adObject.toString());
            sendAppBroadcast(intent);
        }
        // 把注册信息广播给客户端
        if (MainSDK.getJrttType() == 1) {
            // Sent only when getJrttType is 1, and sent for failed attempts too, with is_success
            // false.
            Intent intent = new Intent();
            intent.setAction("action_js_callback_result");
            intent.putExtra("type", "tea_agent_register");
            intent.putExtra("regist_type", registType);
            intent.putExtra("is_success", success);
            sendAppBroadcast(intent);
        }
    }

    /**
     * 登录后的回调处理
     *
     * @param username 用户名
     */
    private void reportTeaAgentLogin(String username) {
        // 把登录信息广播给客户端
        if (MainSDK.getJrttType() == 1 && !TextUtils.isEmpty(username)) {
            // An empty username sends nothing, which is why the login failure paths pass "".
            Intent intent = new Intent();
            intent.setAction("action_js_callback_result");
            intent.putExtra("type", "tea_agent");
            intent.putExtra("username", username);
            sendAppBroadcast(intent);
        }
    }

    /**
     * 在本应用内发送广播
     *
     * @param intent 广播内容
     */
    private void sendAppBroadcast(Intent intent) {
        // Setting the package limits delivery to receivers inside this application.
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    /**
     * 弹出实名认证框
     *
     * @param loginResult 登录结果对象
     */
    private void showRealNameRequired(final LoginResult loginResult, final String passwd) {
        // The toast and dialog are built inside runOnUiThread, so callers do not need to be on the
        // UI thread. When already on the UI thread, the runnable runs at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.toastShort(activity, "必须实名认证，才能正常登录游戏");
                AccSecurityDialog mAccDialog = new AccSecurityDialog(activity);
                mAccDialog.setCertificationCallback(new CertificationCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        // Only code 1 completes the login. Any other result leaves it unfinished,
                        // with no login broadcast, no saved account and no host callback.
                        if (code == 1) {
                            onLoginSuccess(loginResult, passwd); // 实名认证通过, 完成登录
                        }
                    }
                });
                // Showing the dialog returns at once; the login only continues if the
                // certification callback later receives code 1.
                mAccDialog.show();
            }
        });
    }
}
