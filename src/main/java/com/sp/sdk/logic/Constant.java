package com.sp.sdk.logic;

/**
 * 运行时配置: 日志TAG, 服务端地址, websocket地址
 */
public class Constant {
    public static String TAG = "SPSDK";
    public static String BASE_URL;
    public static String WS_URL;
}
