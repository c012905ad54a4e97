/*
 * Gson target for server config; field names must match the JSON keys exactly, so renaming a field
 * breaks parsing.
 */
package com.sp.sdk.entity;

/**
 * 服务端下发的SDK配置(Gson解析)
 */
public class ConfigInfo {
    private int update_switch;
    private String download_url;
    private String notice;

    public int getUpdate_switch() { return update_switch; }
    public String getDownload_url() { return download_url; }
    public String getNotice() { return notice; }
}
