/*
 * Exercises every login path against the mock server. Channel login verifies the token, saves the
 * account, and shows the server notice. A status-8 answer switches to the own login web page and
 * back, with the choice cached in a file. A forced update blocks login. Register, password,
 * captcha and quick-register login work on the own page, followed by the float button and the
 * shake gesture. Closing the page cancels login, real-name checks are needed when required, and
 * logout reaches the game.
 */
package com.sp.sdk;

import static com.sp.example.ExampleRun.await;
import static com.sp.example.ExampleRun.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sp.example.ExampleRun;
import com.sp.sdk.activity.MainDialog;
import com.sp.sdk.activity.SPWebviewActivity;
import com.sp.sdk.core.MainController;
import com.sp.sdk.core.MasterAPI;
import com.sp.sdk.entity.Account;
import com.sp.sdk.utils.CommonUtil;
import com.sp.sdk.utils.FileManagerUtils;
import com.sp.sdk.view.AccSecurityDialog;
import com.sp.sdk.view.FloatManager;

import org.evvovia.lib.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Channel login, forced update, the SDK's own login, real name, logout. */
public class LoginTest extends SdkTestBase {

    /**
     * Reads the login-system choice the SDK caches for game 1001 on external storage.
     */
    private String loginSys() {
        return FileManagerUtils.readFile(FileManagerUtils.BASE_FILE_PATH + "/sp_1001_login_sys.json");
    }

    @Test
    public void channelLoginVerifiesTokenSavesAccountAndStartsNotice() {
        server.notice = "今晚维护";
        start();
        game.login();
        String[] line = awaitLine(game, "login ").split(" ");
        assertEquals("1", line[1]);
        // The sid that the SDK forwards from the channel login starts with 123456-.
        assertTrue(server.received("login").get(0).getAsJsonObject("data").get("sid").getAsString().startsWith("123456-"));
        Account account = CommonUtil.getLoginAccount(line[3]);
        assertEquals(1001, account.getGameId());
        // Opening a database under another name and switching back must not lose the account; its
        // password reads the same afterwards.
        CommonUtil.DB_NAME = "other.db";
        CommonUtil.getDaoSession();
        CommonUtil.DB_NAME = "127.0.0.1";
        assertEquals(account.getPassword(), CommonUtil.getLoginAccount(line[3]).getPassword());
        // The notice text from the server ends up in a view on the game window.
        assertNotNull(findText(game.getWindow().getDecorView(), "今晚维护"));
    }

    @Test
    public void loginSystemSwitchesOnStatus8BothWays() {
        server.channelLoginMoved = true;
        start();
        game.login();
        // A moved channel login sends the game to the own login page and caches status 1.
        assertEquals(server.url() + "sdk/page/login", ExampleRun.openPage(game).getIntent().getStringExtra("url"));
        assertEquals(1, MasterAPI.getInstance().getLoginSys());
        assertTrue(loginSys().contains("\"status\":1"));

        server.channelLoginMoved = false;
        // With gameurl emptied and the server no longer moving, the next login goes through the
        // channel again and caches status 0.
        MasterAPI.getInstance().gameurl = "";
        game.login();
        assertTrue(awaitLine(game, "login ").startsWith("login 1 登录成功 ch_"));
        assertTrue(loginSys().contains("\"status\":0"));
    }

    @Test
    public void channelLoginErrorsReachTheGameAndTheMessageShows() {
        start();
        // With the server down, the game gets a 404 line and the message also shows as a toast.
        server.shutdown();
        game.login();
        assertTrue(awaitLine(game, "login ").startsWith("login 404 "));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forcedUpdateStopsLogin() {
        // updateSwitch 1 with a download URL makes init show the install prompt; login then
        // answers 404 with null fields.
        server.downloadUrl = server.url() + "download/game.apk";
        server.updateSwitch = 1;
        start();
        MainDialog dialog = (MainDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本,是否安装?", ((TextView) dialog.findViewById(R.id.mydialog_message)).getText().toString());
        game.login();
        assertEquals("login 404 游戏版本过低需要更新才能游玩 null null null", awaitLine(game, "login "));
    }

    @Test
    public void ownLoginByPasswordShowsFloatButtonAndShakeShowsItAgain() {
        // The accelerometer is added before the SDK creates its SensorManagerHelper; without it
        // getDefaultSensor returns null and the helper never registers.
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        SPWebviewActivity page = openLoginPage();
        assertEquals(0, status(callPage(page, "registerWithPassword", json("username", "player1", "password", "secret1"))));
        // A wrong password answers -3 to the page and sends nothing to the game.
        assertEquals(-3, status(callPage(page, "loginByPassword", json("username", "player1", "password", "wrong"))));
        assertTrue(game.results.isEmpty());
        assertEquals(0, status(callPage(page, "loginByPassword", json("username", "player1", "password", "secret1"))));
        String[] line = awaitLine(game, "login 1").split(" ");
        assertEquals("player1", line[3]);
        // Both password attempts reach the server, the page finishes after success, and the float
        // button appears.
        assertEquals(2, server.received("login_password").size());
        assertTrue(page.isFinishing());
        assertNotNull(findText(game.getWindow().getDecorView(), "账号"));

        FloatManager.getInstance(game).removeView();
        // Example: {30, 0, 9.8} is about 3.22 g, above 2.5, and a timestamp of 1 s is 500 ms past
        // lastShakeTime 0, so the shake brings the button back.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{30f, 0f, 9.8f}).setTimestamp(1_000_000_000L).build());
        assertNotNull(findText(game.getWindow().getDecorView(), "账号"));
    }

    @Test
    public void ownLoginByCaptchaAndQuickRegister() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("860000012345678");
        SPWebviewActivity page = openLoginPage();
        assertEquals(0, status(callPage(page, "quickRegisterByImei", json())));
        // The generated password must not be the IMEI's last eight digits.
        assertNotEquals("12345678", server.received("register").get(0).get("password").getAsString());
        // A second quick register with the same IMEI answers 1 instead of 0.
        assertEquals(1, status(callPage(page, "quickRegisterByImei", json())));
        assertEquals(0, status(callPage(page, "sendCaptcha", json("phone", "13800000000"))));
        assertEquals(-2, status(callPage(page, "loginByCaptcha", json("username", "13800000000", "captcha", "000000x"))));
        // The answer is not checked here; the login line arrives asynchronously and is awaited
        // below.
        callPage(page, "loginByCaptcha", json("username", "13800000000", "captcha", server.captchaFor("13800000000")));
        assertTrue(awaitLine(game, "login ").startsWith("login 1 登陆成功 13800000000 "));
    }

    @Test
    public void closingLoginPageCancelsLogin() {
        SPWebviewActivity page = openLoginPage();
        page.finish();
        // A cancelled result from the page tells the game 用户取消登陆 with null fields.
        shadowOf(game).receiveResult(page.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals("login 404 用户取消登陆 null null null", awaitLine(game, "login "));
    }

    @Test
    public void realNameRequiredBeforeLoginAndOnRequest() {
        // adultVerify 1 makes login stop for real-name verification after the captcha succeeds.
        server.adultVerify = 1;
        SPWebviewActivity page = openLoginPage();
        callPage(page, "sendCaptcha", json("phone", "13900000000"));
        // ExampleRun.callPage is used and the dialog is awaited separately, because login stays
        // pending until verification passes.
        ExampleRun.callPage(page, "loginByCaptcha", json("username", "13900000000", "captcha", server.captchaFor("13900000000")));
        await(() -> ShadowDialog.getLatestDialog() instanceof AccSecurityDialog);
        AccSecurityDialog dialog = (AccSecurityDialog) ShadowDialog.getLatestDialog();
        findText(dialog.getWindow().getDecorView(), "真实姓名").setText("张三");
        findText(dialog.getWindow().getDecorView(), "身份证号码").setText("12345");
        findText(dialog.getWindow().getDecorView(), "提交认证").performClick();
        await(() -> server.received("verify_id_card").size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The failed attempt keeps the dialog open, since it dismisses only on status 0, and the
        // game still has no login result.
        assertTrue(game.results.isEmpty());
        findText(dialog.getWindow().getDecorView(), "身份证号码").setText("11010519491231002X");
        findText(dialog.getWindow().getDecorView(), "提交认证").performClick();
        assertTrue(awaitLine(game, "login ").startsWith("login 1 登陆成功 13900000000 "));

        List<String> answers = new ArrayList<>();
        // showCertification opens the same dialog on request; its callback receives code 1 and the
        // server message.
        MainController.getInstance().showCertification((code, msg) -> answers.add(code + " " + msg));
        AccSecurityDialog certification = (AccSecurityDialog) ShadowDialog.getLatestDialog();
        findText(certification.getWindow().getDecorView(), "真实姓名").setText("张三");
        findText(certification.getWindow().getDecorView(), "身份证号码").setText("11010519491231002X");
        findText(certification.getWindow().getDecorView(), "提交认证").performClick();
        await(() -> !answers.isEmpty());
        assertEquals("1 认证成功", answers.get(0));
    }

    @Test
    public void logoutCallsGameClearsSessionAndLogsOutOfChannel() {
        start();
        game.login();
        awaitLine(game, "login 1");
        MainController.getInstance().logout();
        // Two logout lines reach the game, one per expected source. After awaitLine has taken
        // both, none is left in results, and the SDK username is cleared.
        assertEquals("logout", awaitLine(game, "logout"));
        assertNull(MasterAPI.getInstance().getUsername());
        assertEquals("logout", awaitLine(game, "logout"));
        assertFalse(game.results.contains("logout"));
    }
}
