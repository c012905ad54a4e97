/*
 * Covers startup order and its answers. Init asks for the phone permission (107), then storage
 * (102), and only after both are granted loads config, reports activation, signals init success
 * and starts the splash activity. A refused permission shows a dialog that either reports init 404
 * or retries the request. Calls made before init answer 404 at once. After destroy, the message
 * receiver is gone and channel events no longer reach the game.
 */
package com.sp.sdk;

import static com.sp.example.ExampleRun.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sp.example.GameActivity;
import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.activity.SplashActivity;
import com.sp.sdk.core.MainController;
import com.sp.sdk.core.MasterAPI;
import com.sp.sdk.entity.LoginResult;
import com.sp.sdk.entity.PayOrder;
import com.sp.sdk.logic.MsgBroadcastReceiver;
import com.sp.sdk.utils.XCommUtil;

import org.evvovia.lib.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Init, server messages, lifecycle and the answers before init. */
public class InitTest extends SdkTestBase {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    @Test
    public void initAsksPermissionsThenLoadsConfigInitialisesChannelAndShowsSplash() {
        // setup runs the activity lifecycle, which starts init by requesting the phone permission;
        // no result reaches the game until it is granted.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        assertEquals(107, shadowOf(game).getLastRequestedPermission().requestCode);
        assertTrue(game.results.isEmpty());
        // The grant is set before onRequestPermissionsResult, so the SDK's recheck finds it and
        // moves on to the storage request 102.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        game.onRequestPermissionsResult(107, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{GRANTED});
        assertEquals(102, shadowOf(game).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        game.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{GRANTED});

        assertEquals("init 1 初始化成功", awaitLine(game, "init "));
        // gameurl is set asynchronously after the config reply, so the test polls before checking
        // it against the mock server's login page.
        com.sp.example.ExampleRun.await(() -> MasterAPI.getInstance().gameurl != null);
        assertEquals(1, server.received("activate").size());
        assertEquals("1001", server.received("config").get(0).get("game_id").getAsString());
        assertEquals(server.url() + "sdk/page/login", MasterAPI.getInstance().gameurl);

        Intent splash = shadowOf(game).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Activity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // Main-looper time is advanced by two seconds, within which the splash finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splashActivity.isFinishing());

        XCommUtil.sendBroadcast(game, "服务器消息");
        // The broadcast is delivered through the main looper, where MsgBroadcastReceiver shows its
        // text as a toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("服务器消息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionShowsDialogThatAnswers404OrRetries() {
        controller = Robolectric.buildActivity(GameActivity.class).setup(); // destroyed with the channel never started
        GameActivity game = controller.get();
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        // A denial shows a dialog titled 权限申请 with only the second button; cancelling it reports
        // init 404 with the reason.
        game.onRequestPermissionsResult(107, phone, new int[]{PackageManager.PERMISSION_DENIED});
        MainDialog dialog = (MainDialog) ShadowDialog.getLatestDialog();
        assertEquals("权限申请", ((TextView) dialog.findViewById(R.id.mydialog_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.mydialog_btn1).getVisibility());
        dialog.cancel();
        assertEquals("init 404 无法初始化SDK,请在设置里启用读取手机权限", awaitLine(game, "init "));

        // Deny again, grant in between, then press btn2: the retry finds the phone permission
        // granted and moves on to storage (102).
        game.onRequestPermissionsResult(107, phone, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(phone);
        ((MainDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mydialog_btn2).performClick();
        assertEquals(102, shadowOf(game).getLastRequestedPermission().requestCode);
    }

    @Test
    public void loginAndPayBeforeInitAnswer404() {
        List<String> answers = new ArrayList<>();
        // No await follows, so before init both login and pay must answer 404 synchronously.
        MainController.getInstance().login((LoginResult r) -> answers.add(r.getStatus() + " " + r.getMsg()));
        MainController.getInstance().pay("p1", "钻石", "钻石", "6", (PayOrder o) -> answers.add(o.getStatus() + " " + o.getMsg()));
        assertEquals(List.of("404 SDK未能正常初始化,请重启游戏", "404 SDK未能正常初始化,请重启游戏"), answers);
    }

    @Test
    public void destroyUnregistersMessageReceiverAndChannelEvents() {
        start();
        // Runs a full pause/stop/restart cycle before destroy, so any receiver registered along
        // the way must also be gone.
        controller.pause().stop().restart().start().resume().pause().stop().destroy();
        controller = null;
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof MsgBroadcastReceiver));
        // After destroy, a login reaches neither the server nor the game.
        game.login();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.received("login").isEmpty());
        assertTrue(game.results.isEmpty());
    }
}
