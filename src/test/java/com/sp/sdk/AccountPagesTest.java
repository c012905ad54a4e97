/*
 * Drives the SDK's account web page from tests: they tap the floating 账号 button, catch the
 * SPWebviewActivity that starts, and invoke named page calls, checking the status each reply
 * carries. The calls share one mock-server session, so order matters. The phone bind needs a
 * step-0 request before its code step, and the last password change uses the password set by the
 * phone reset just before it. Another test points the SDK at a server whose reply cannot be
 * decoded and checks that a failure without a message still reaches the page's JS callback.
 */
package com.sp.sdk;

import static com.sp.example.ExampleRun.await;
import static com.sp.example.ExampleRun.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sp.example.ExampleRun;
import com.sp.sdk.activity.SPWebviewActivity;
import com.sp.sdk.logic.Constant;
import com.sp.sdk.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The SDK's account page calls H5AccountHandler and each result comes back to its JS callback. */
public class AccountPagesTest extends SdkTestBase {

    /**
     * Depends on the float button that appears after login. The page must load the login URL that
     * init stored in MasterAPI.gameurl.
     */
    private SPWebviewActivity openAccountPage() {
        findText(game.getWindow().getDecorView(), "账号").performClick();
        SPWebviewActivity page = ExampleRun.openPage(game);
        assertEquals(server.url() + "sdk/page/login", shadowOf(ExampleRun.webView(page)).getLastLoadedUrl());
        return page;
    }

    @Test
    public void passwordPhoneAndIdCardPagesAnswerThePage() {
        ownLogin("player2");
        SPWebviewActivity page = openAccountPage();

        // A wrong old password answers -3, so the later change from secret3 is the one that takes
        // effect.
        assertEquals(-3, status(callPage(page, "changePassword", json("old_password", "nope", "password", "secret2"))));
        // Step 0 requests a code (0); step 1 with a wrong code answers -2, and the code read back
        // from the mock server then answers 0.
        assertEquals(0, status(callPage(page, "bindPhone", json("binding_phone", "13700000000", "binding_code", "", "step", "0"))));
        assertEquals(-2, status(callPage(page, "bindPhone", json("binding_phone", "13700000000", "binding_code", "1", "step", "1"))));
        String code = server.captchaFor("13700000000");
        assertEquals(0, status(callPage(page, "bindPhone", json("binding_phone", "13700000000", "binding_code", code, "step", "1"))));
        // An ID of three digits answers -1, and the 18-digit one answers 0.
        assertEquals(-1, status(callPage(page, "verifyIdCard", json("bd_name", "李四", "bd_idcard", "123"))));
        assertEquals(0, status(callPage(page, "verifyIdCard", json("bd_name", "李四", "bd_idcard", "110105194912310021"))));

        // The code is sent to the account name itself, so both phone steps can read it from the
        // server. Step 1 sets secret3, which the next change uses as the old password.
        callPage(page, "sendCaptcha", json("phone", "player2"));
        assertEquals(0, status(callPage(page, "verifyPhoneStep", json("username", "player2", "captcha", server.captchaFor("player2"), "step", "0"))));
        assertEquals(0, status(callPage(page, "submitPhoneStep", json("username", "player2", "code", server.captchaFor("player2"), "password", "secret3", "step", "1"))));
        assertEquals(0, status(callPage(page, "changePassword", json("old_password", "secret3", "password", "secret4"))));
        // A successful password change logs the game out, and the stored last-login account keeps
        // an empty password.
        assertEquals("logout", awaitLine(game, "logout"));
        assertEquals("", CommonUtil.getLastLoginAccount().getPassword());
    }

    @Test
    public void networkErrorWithoutMessageStillAnswersTheNativePage() throws IOException {
        SPWebviewActivity page = openLoginPage();
        MockWebServer broken = new MockWebServer();
        broken.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody("x")); // cut short: an EOFException with no message
        broken.start();
        // BASE_URL is a static field, so every later request in this test goes to the broken
        // server.
        Constant.BASE_URL = broken.url("/").toString();
        // method_name picks the JS function that receives the answer, checked below as a
        // javascript:Native( load.
        ExampleRun.callPage(page, "sendCaptcha", "{\"phone\":\"13800000000\",\"method_name\":\"Native\"}");
        ShadowWebView webView = shadowOf(ExampleRun.webView(page));
        // The answer arrives asynchronously, so the test polls until the WebView loads the
        // callback, which must carry the generic 操作失败 text.
        await(() -> webView.getLastLoadedUrl().startsWith("javascript:Native("));
        assertTrue(webView.getLastLoadedUrl().contains("操作失败"));
        broken.shutdown();
    }

    @Test
    public void accountListHidesDeletedAccountsAndLogoutAnswers() {
        ownLogin("player3");
        SPWebviewActivity page = openAccountPage();
        assertTrue(callPage(page, "getAccountList", json()).contains("\"username\":\"player3\""));
        // deleteAccount answers with the remaining list, which must no longer name player3, and a
        // fresh getAccountList agrees.
        assertFalse(callPage(page, "deleteAccount", json("username", "player3")).contains("player3"));
        assertFalse(callPage(page, "getAccountList", json()).contains("player3"));
        // logout2 answers 0 to the page and also reaches the game as a logout line.
        assertEquals(0, status(callPage(page, "logout2", json())));
        assertEquals("logout", awaitLine(game, "logout"));
    }
}
