/*
 * Read-only view over a Properties object.
 */
package com.sp.sdk.entity;

import java.util.Properties;

/**
 * SDK基础配置(plugin_config.properties)
 */
public class ConfigParams {
    private final Properties properties;

    public ConfigParams(Properties properties) {
        this.properties = properties;
    }

    public String getString(String key) {
        return properties.getProperty(key);
    }

    public int getInt(String key) {
        // A missing key defaults to "0" and whitespace is trimmed, e.g. " 12 " gives 12; a
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(properties.getProperty(key, "0").trim());
    }
}
