/*
 * Builds one request body as JSON. The constructor can add device, version, current user and
 * stored session id, and callers add their own keys with put. getHttpParams then appends the game
 * id, channel and method name, serializes everything, and encrypts the text when asked.
 */
package com.sp.sdk.entity;

import android.content.Context;

import com.sp.sdk.core.MasterAPI;
import com.sp.sdk.logic.Constant;
import com.sp.sdk.utils.AESEncryptor;
import com.sp.sdk.utils.XDeviceManager;
import com.sp.sdk.utils.XPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成请求参数: 接口参数 + 游戏参数 + 设备参数, 可AES加密
 */
public class ParamsGenerate {
    /**
     * Must be set before getHttpParams is called with flag 1; otherwise AESEncryptor returns null,
     * as it does for a key of invalid length.
     */
    public static String ENCRYPT_KEY;
    private final JSONObject params = new JSONObject();

    public ParamsGenerate(Context context) {
        this(context, true);
    }

    /**
     * @param common 是否附加设备号、版本、当前用户等公共参数
     */
    public ParamsGenerate(Context context, boolean common) {
        if (common) {
            put("device", XDeviceManager.getInstance().getImei(context));
            put("ver", XDeviceManager.getVersionName(context));
            put("username", MasterAPI.getInstance().getUsername());
            // Read from the sessionId preference, with an empty string when it is unset.
            put("session_id", XPreferenceUtil.getPreference(context, "sessionId", ""));
        }
    }

    public void put(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param method 接口方法名
     * @param flag   1: AES加密
     */
    public String getHttpParams(String method, int flag) {
        MasterAPI.GameParams gameParams = MasterAPI.getInstance().getGameParams();
        // Written on every call, so any same-named key added earlier through put is overwritten.
        put("game_id", gameParams.getGameId());
        put("sp_channel", gameParams.getChannel());
        put("method", method);
        String json = params.toString();
        // flag 1 returns Base64 AES ciphertext made with ENCRYPT_KEY and a fixed IV; any other
        // flag returns the plain JSON.
        return flag == 1 ? AESEncryptor.encrypt(ENCRYPT_KEY, "1234567890123456", json) : json;
    }

    public String getPrefixURL(String path) {
        // Plain concatenation, so a slash must come from either BASE_URL or path.
        return Constant.BASE_URL + path;
    }
}
