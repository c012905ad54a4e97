/*
 * Checks what the SDK sends after login and how exit works. Role reports and the valid-user report
 * must reach the mock server with the fields the game passed. Exit takes one of two paths. With
 * the channel working, its AlertDialog decides. When channel init fails, or the own login system
 * is active, the SDK's MainDialog decides. In both paths declining gives "exit 404 取消退出", and
 * confirming gives "exit 1 退出游戏".
 */
package com.sp.sdk;

import static com.sp.example.ExampleRun.await;
import static com.sp.example.ExampleRun.awaitLine;
import static com.sp.example.ExampleRun.clickDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sp.sdk.core.MainController;

import org.evvovia.lib.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

/** Role data, valid user, exit. */
public class GameDataAndExitTest extends SdkTestBase {

    @Test
    public void roleDataAndValidUserAreReported() {
        start();
        game.login();
        // Result lines read "login status message username …", so index 3 is the username.
        String username = awaitLine(game, "login 1").split(" ")[3];
        // The last argument differs: with 1 the level reaches the server as 0 although "15" is
        // passed, and with 3 it arrives as 15.
        game.enterGame("r9", "法师", "15", "s2", 1);
        game.enterGame("r9", "法师", "15", "s2", 3);
        MainController.getInstance().validUser("s2", 1);
        // Reports go out asynchronously, so the test waits for both role reports and the
        // valid-user report before reading them.
        await(() -> server.received("enter_game").size() == 2 && server.received("valid_user").size() == 1);
        JsonObject created = server.received("enter_game").get(0);
        assertEquals(username, created.get("username").getAsString());
        assertEquals("法师", created.get("role").getAsString());
        assertEquals("0", created.get("role_level").getAsString());
        assertEquals("15", server.received("enter_game").get(1).get("role_level").getAsString());
        assertEquals("1", server.received("valid_user").get(0).get("valid_user_type").getAsString());
    }

    @Test
    public void channelExitAsksThroughTheChannel() {
        start();
        game.exitGame();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button of the channel's exit dialog declines, so the activity keeps running
        // and the game gets 404.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.isFinishing());
        assertEquals("exit 404 取消退出", awaitLine(game, "exit "));
    }

    @Test
    public void sdkExitDialogWhenChannelCannotExit() throws AliLackActivityException {
        start();
        SDKParams params = new SDKParams();
        params.put("gameParams", new ParamInfo());
        // Re-initialising the UC SDK with empty game parameters fails with init 404, which leaves
        // the channel unable to exit, so exitGame falls back to the SDK dialog.
        UCGameSdk.defaultSdk().initSdk(game, params);
        assertEquals("init 404 初始化失败", awaitLine(game, "init "));
        game.exitGame();
        // btn1 declines, cancelling the dialog also declines, and only btn2 confirms exit.
        clickDialog(R.id.mydialog_btn1);
        assertEquals("exit 404 取消退出", awaitLine(game, "exit "));
        game.exitGame();
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("exit 404 取消退出", awaitLine(game, "exit "));
        game.exitGame();
        clickDialog(R.id.mydialog_btn2);
        assertEquals("exit 1 退出游戏", awaitLine(game, "exit "));
    }

    @Test
    public void ownLoginSystemExitsThroughSdkDialog() {
        // With loginSwift set to 1 the mock server puts the SDK on its own login system, whose
        // exit also goes through the SDK dialog.
        server.loginSwift = 1;
        start();
        game.exitGame();
        clickDialog(R.id.mydialog_btn1);
        assertEquals("exit 404 取消退出", awaitLine(game, "exit "));
        game.exitGame();
        clickDialog(R.id.mydialog_btn2);
        assertEquals("exit 1 退出游戏", awaitLine(game, "exit "));
    }
}
