/*
 * Loads the SDK and game property files from assets at init, keeps them in static fields and
 * installs SPChannelAPI as MainController's channel. The getters return null before init or for a
 * file that failed to load. getJrttType falls back to 0 when the game config is missing.
 */
package com.sp.sdk.core;

import android.content.Context;

import com.sp.channel.SPChannelAPI;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * SDK入口: 游戏启动时先调用init, 再通过MainController调用各功能
 */
public class MainSDK {
    private static Properties sSdkBaseConfig;
    private static Properties sGameConfig;

    /**
     * 读取assets中的plugin_config.properties(SDK配置)和game_config.properties(游戏配置), 接入渠道
     */
    public static void init(Context context) {
        sSdkBaseConfig = loadProperties(context, "plugin_config.properties");
        sGameConfig = loadProperties(context, "game_config.properties");
        MainController.getInstance().setChannelAPI(new SPChannelAPI());
    }

    private static Properties loadProperties(Context context, String name) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(name), "UTF-8")) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Properties getSdkBaseConfig() {
        return sSdkBaseConfig;
    }

    public static Properties getGameConfig() {
        return sGameConfig;
    }

    /**
     * 头条数据上报开关(game_config.properties中的JRTT), 1为开启
     */
    public static int getJrttType() {
        // Properties.load drops leading spaces and trim removes trailing ones, so "JRTT= 1 " gives
        // 1; a non-number throws NumberFormatException.
        return sGameConfig == null ? 0 : Integer.parseInt(sGameConfig.getProperty("JRTT", "0").trim());
    }
}
