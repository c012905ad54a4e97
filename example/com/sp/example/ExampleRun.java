/*
 * Drives the example game under Robolectric against SdkServer on port 18080. startServer and
 * startGame prepare the server and a fresh GameActivity. await pumps the main looper until a
 * condition holds, and awaitLine, openPage, callPage and clickDialog build on it to read printed
 * results, pick up started SDK pages, call their JavaScript bridge and click dialog buttons. run
 * goes through channel login, role data, pay and logout. It then sets server.channelLoginMoved so
 * the next login opens the SDK page, where it registers and logs in before paying and confirming
 * exit; the server is shut down in finally when a wait fails.
 */
package com.sp.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.activity.SPWebviewActivity;
import com.sp.sdk.core.MainController;
import com.sp.sdk.core.MasterAPI;
import com.sp.sdk.utils.FileManagerUtils;
import com.sp.sdk.utils.XResourceUtil;

import org.evvovia.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.SdkServer;

/**
 * The example run: the SDK's server stand-in on 127.0.0.1:18080 (the port of assets/*.properties)
 * and the example game under Robolectric, printing each result the SDK gives the game.
 * Its static helpers also serve the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * The client id is the string resource named pupu_client_id, looked up by name; the caller
     * must shut the server down, as run does in its finally block.
     */
    public static SdkServer startServer() {
        Application app = RuntimeEnvironment.getApplication();
        SdkServer server = new SdkServer(app.getString(XResourceUtil.getStringId(app, "pupu_client_id")));
        server.start(18080);
        return server;
    }

    /** Starts the game with its permissions granted and waits for init and the server's config. */
    public static ActivityController<GameActivity> startGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Deletes the files under BASE_FILE_PATH so MasterAPI.init finds no login system file
        // saved by an earlier run; a missing directory gives null and the loop is skipped.
        File[] files = new File(FileManagerUtils.BASE_FILE_PATH).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        // MasterAPI is a singleton, so gameurl is cleared first; the wait below then passes only
        // once this start sets it again.
        MasterAPI.getInstance().gameurl = null;
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        awaitLine(game, "init ");
        await(() -> MasterAPI.getInstance().gameurl != null);
        return controller;
    }

    /** Runs the UI thread until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        // Each pass runs the main looper's queued tasks, then sleeps 5 ms so other threads can
        // post work; the wait fails after 10000 ms of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the game's next printed line that starts with prefix, and takes it. */
    public static String awaitLine(GameActivity game, String prefix) {
        String[] found = new String[1];
        await(() -> {
            for (String line : game.results) {
                if (line.startsWith(prefix)) {
                    found[0] = line;
                    // Removing from the list while iterating works only because the return ends
                    // the loop at once; just the earliest match is taken, so two lines with one
                    // prefix need two calls.
                    game.results.remove(line);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Opens the SDK page that the game started last. */
    public static SPWebviewActivity openPage(Activity game) {
        Intent[] page = new Intent[1];
        await(() -> {
            // Each call pops one recorded start, dropping intents for other activities;
            // Robolectric only records the start, so the page is built from the captured intent
            // below.
            ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
            if (started != null && SPWebviewActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                page[0] = started.intent;
            }
            return page[0] != null;
        });
        return Robolectric.buildActivity(SPWebviewActivity.class, page[0]).setup().get();
    }

    public static WebView webView(SPWebviewActivity page) {
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the page's JavaScript does: SPSDK.invoke(method, json). */
    public static void callPage(SPWebviewActivity page, String method, String json) {
        ((SPWebviewActivity.JsBridge) shadowOf(webView(page)).getJavascriptInterface("SPSDK")).invoke(method, json);
    }

    public static void clickDialog(int buttonId) {
        ((MainDialog) ShadowDialog.getLatestDialog()).findViewById(buttonId).performClick();
    }

    @Test
    public void run() {
        SdkServer server = startServer();
        try {
            ActivityController<GameActivity> controller = startGame();
            GameActivity game = controller.get();
            System.out.println("-- channel login, role data, pay, logout");
            game.login();
            awaitLine(game, "login ");
            game.enterGame("10086", "勇者", "1", "s1", 1);
            game.pay("p60", "60钻石", "6");
            // One pay call yields two lines, one starting "pay 7" and one "pay 404"; both are
            // consumed.
            awaitLine(game, "pay 7");
            awaitLine(game, "pay 404");
            MainController.getInstance().logout();
            awaitLine(game, "logout");
            System.out.println("-- the server moves this channel to the SDK's own login (status 8)");
            server.channelLoginMoved = true;
            game.login();
            SPWebviewActivity page = openPage(game);
            callPage(page, "registerWithPassword", "{\"username\":\"player1\",\"password\":\"secret1\",\"method_name\":\"onResult\"}");
            // Login waits until the server holds one register request, so it cannot run ahead of
            // registration.
            await(() -> server.received("register").size() == 1);
            callPage(page, "loginByPassword", "{\"username\":\"player1\",\"password\":\"secret1\",\"method_name\":\"onResult\"}");
            awaitLine(game, "login 1");
            System.out.println("-- the SDK's own pay and exit");
            game.pay("p60", "60钻石", "6");
            awaitLine(game, "pay 7");
            game.exitGame();
            // mydialog_btn2 is the exit dialog's confirm button, so the game gets exit code 1.
            clickDialog(R.id.mydialog_btn2);
            awaitLine(game, "exit ");
            controller.pause().stop().destroy();
        } finally {
            server.shutdown();
        }
    }
}
