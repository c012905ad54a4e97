/*
 * Named bag of key/value pairs kept in a JSONObject. put prints and swallows any JSONException, so
 * a rejected value is not stored.
 */
package com.sp.sdk.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道(CP)参数
 */
public class CPParams {
    private final String cpName;
    private final JSONObject cpData = new JSONObject();

    public CPParams(String cpName) {
        this.cpName = cpName;
    }

    public void put(String key, Object value) {
        try {
            cpData.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCpName() {
        return cpName;
    }

    /**
     * Returns the live object, so changes made by the caller show up in later reads.
     */
    public JSONObject getCPData() {
        return cpData;
    }
}
