/*
 * Fixed path prefixes and short method-name strings; nothing is computed, so changing a value
 * changes what is sent wherever it is used.
 */
package com.sp.sdk.logic;

/**
 * 服务端接口路径及方法名
 */
public class LoginUrls {
    /**
     * Same value as the default of Constant.TAG.
     */
    public static final String TAG = "SPSDK";
    /**
     * A relative path, not the same field as Constant.BASE_URL, which ParamsGenerate.getPrefixURL
     * prepends.
     */
    public static final String BASE_URL = "sdk/api";
    public static final String BASE = "sdk/user";

    public static final String ACTIVATE = "activate";
    public static final String CONFIG = "config";
    public static final String LOGIN = "login";
    public static final String PAY_ORDER = "pay_order";
    public static final String PAY_SYSTEM = "pay_system";
    public static final String PAY_PAGE = "pay_page";
    public static final String PAY_REPORT = "pay_report";
    public static final String ENTER_GAME = "enter_game";
    public static final String VALID_USER = "valid_user";
    public static final String CAPTCHA = "captcha";
    public static final String PHONE_STEP = "phone_step";
    public static final String CHANGE_PASSWORD = "change_password";
    public static final String BIND_PHONE = "bind_phone";
    public static final String VERIFY_ID_CARD = "verify_id_card";
    public static final String LOGIN_PASSWORD = "login_password";
    public static final String REGISTER = "register";
}
