package com.sp.sdk;

import static com.sp.example.ExampleRun.await;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sp.example.ExampleRun;
import com.sp.example.GameActivity;
import com.sp.sdk.activity.SPWebviewActivity;
import com.sp.sdk.core.MainController;
import com.ss.android.common.lib.EventUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import cn.uc.gamesdk.UCGameSdk;
import standin.SdkServer;

/** Each test: a new process (SDK not initialised), the server stand-in, the example game. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected SdkServer server;
    protected ActivityController<GameActivity> controller;
    protected GameActivity game;

    @Before
    public void setUp() throws Exception {
        server = ExampleRun.startServer();
        for (String name : new String[]{"isInit", "isRunSplash"}) {
            Field field = MainController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(MainController.getInstance(), false);
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.shutdown();
        UCGameSdk.setPaid(false);
        EventUtils.PURCHASES.clear();
    }

    protected void start() {
        controller = ExampleRun.startGame();
        game = controller.get();
    }

    /** Starts the game on the SDK's own login system (1) and opens its login page. */
    protected SPWebviewActivity openLoginPage() {
        server.loginSwift = 1;
        start();
        game.login();
        return ExampleRun.openPage(game);
    }

    /** The SDK's own login through its page, as a player registers and logs in there. */
    protected void ownLogin(String username) {
        SPWebviewActivity page = openLoginPage();
        callPage(page, "registerWithPassword", json("username", username, "password", "secret1"));
        callPage(page, "loginByPassword", json("username", username, "password", "secret1"));
        ExampleRun.awaitLine(game, "login 1");
    }

    /** A page call's JSON, answered to the JS function "cb". */
    protected static String json(String... keyValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.addProperty(keyValues[i], keyValues[i + 1]);
        }
        object.addProperty("method_name", "cb");
        return object.toString();
    }

    /** Calls the page's SPSDK.invoke and waits for the string handed to its JS function cb. */
    protected static String callPage(SPWebviewActivity page, String method, String json) {
        ExampleRun.webView(page).loadUrl("about:blank");
        ShadowWebView webView = shadowOf(ExampleRun.webView(page));
        ExampleRun.callPage(page, method, json);
        await(() -> webView.getLastLoadedUrl().startsWith("javascript:cb("));
        String url = webView.getLastLoadedUrl();
        return JsonParser.parseString(url.substring("javascript:cb(".length(), url.length() - 1)).getAsString();
    }

    protected static int status(String result) {
        return JsonParser.parseString(result).getAsJsonObject().get("status").getAsInt();
    }

    /** The view under root showing text (or with that hint), or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(((TextView) root).getHint())))) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
