/*
 * Runs the example game's pay flows against the in-memory server and checks what each side
 * records. It covers channel pay, where the server creates the order and UCGameSdk reports event 7
 * and then unpaid or paid. It also covers a zero amount that the server refuses, and the SDK's own
 * pay page, opened in SPWebviewActivity and followed by a pay_report when it closes. The last case
 * is a paid order pushed back from the server, which ends in a com.sp.ad broadcast and, from one
 * yuan up, an EventUtils purchase. Every test logs in first because orders are bound to the
 * logged-in username or session. Results are read through awaitLine, which returns a line starting
 * with the given prefix, and through server.received(method).
 */
package com.sp.sdk;

import static com.sp.example.ExampleRun.await;
import static com.sp.example.ExampleRun.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sp.example.ExampleRun;
import com.sp.sdk.activity.SPWebviewActivity;
import com.ss.android.common.lib.EventUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.uc.gamesdk.UCGameSdk;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Channel pay, the SDK's own pay, pay notices. */
public class PayTest extends SdkTestBase {

    /**
     * Channel login leaves the server's loginSwift at its default 0, unlike ownLogin in the base
     * class, which sets it to 1.
     */
    private void channelLogin() {
        start();
        // The role id r1 and server id s1 set here come back in the pay_order request as extra and
        // _sid, which is asserted below.
        game.enterGame("r1", "勇者", "10", "s1", 2);
        game.login();
        awaitLine(game, "login 1");
    }

    @Test
    public void channelPayOrdersFromServerAndReportsUnpaidOrPaid() {
        channelLogin();
        game.pay("p60", "60钻石", "6");
        // Split on spaces, field 3 is the order id that the final pay line repeats and field 4 is
        // the amount. UCGameSdk parses the amount "6" into a float, so it prints as 6.0.
        String[] created = awaitLine(game, "pay 7").split(" ");
        assertEquals("6.0", created[4]);
        // The server logs each decoded POST under its method in arrival order, and amount stays
        // the string the game passed.
        JsonObject order = server.received("pay_order").get(0);
        assertEquals("6", order.get("amount").getAsString());
        assertEquals("r1", order.get("extra").getAsString());
        assertEquals("s1", order.get("_sid").getAsString());
        // Without setPaid, event 8 carries no order, so the game reports code 404 for the same
        // order id and amount.
        assertEquals("pay 404 支付失败 " + created[3] + " 6.0", awaitLine(game, "pay "));

        // paid is static in UCGameSdk, and tearDown sets it back to false so later tests start
        // unpaid.
        UCGameSdk.setPaid(true);
        game.pay("p60", "60钻石", "6");
        awaitLine(game, "pay 7");
        assertTrue(awaitLine(game, "pay ").startsWith("pay 1 支付成功 "));
    }

    @Test
    public void refusedOrderShowsServerMessageAndSkipsChannel() {
        channelLogin();
        // The server makes no order unless the amount parses above 0. It answers status -1 with
        // "订单金额有误", which the game toasts after "支付请求失败: ".
        game.pay("p0", "免费", "0");
        await(() -> server.received("pay_order").size() == 1);
        await(() -> "支付请求失败: 订单金额有误".equals(ShadowToast.getTextOfLatestToast()));
        // This runs the tasks queued on the main looper, where UCGameSdk posts its events, so an
        // empty results list shows that no pay event reached the game.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.results.isEmpty());
    }

    @Test
    public void ownPayOpensPayPageAndReportsWhenItCloses() {
        ownLogin("payer1");
        // With payOpen false, pay_system answers bool false, and the game reports pay 7 with three
        // nulls and toasts that pay is not open.
        server.payOpen = false;
        game.pay("p60", "60钻石", "6");
        assertEquals("pay 7 null null null", awaitLine(game, "pay "));
        await(() -> "支付暂未开放".equals(ShadowToast.getTextOfLatestToast()));

        server.payOpen = true;
        game.pay("p60", "60钻石", "6");
        awaitLine(game, "pay 7");
        SPWebviewActivity page = ExampleRun.openPage(game);
        assertEquals(server.url() + "sdk/api", page.getIntent().getStringExtra("url"));
        // The method pay_page in postData makes the server answer with HTML instead of JSON.
        assertTrue(page.getIntent().getStringExtra("postData").contains("pay_page"));
        page.finish();
        // This hands the page's cancel result back to the game. The pay_report that follows
        // carries the logged-in username even though nothing was paid.
        shadowOf(game).receiveResult(page.getIntent(), Activity.RESULT_CANCELED, null);
        await(() -> server.received("pay_report").size() == 1);
        assertEquals("payer1", server.received("pay_report").get(0).get("username").getAsString());
    }

    /** What the pay page's WebView does: POST the page's data, then the player follows its pay link. */
    private void payOnPage(String money) throws IOException {
        game.pay("p", "钻石", money);
        awaitLine(game, "pay 7");
        Intent intent = ExampleRun.openPage(game).getIntent();
        // The data field of postData holds the request. The server's decode accepts it either as
        // plain JSON or as AES plus Base64.
        String data = JsonParser.parseString(intent.getStringExtra("postData")).getAsJsonObject().get("data").getAsString();
        OkHttpClient client = new OkHttpClient();
        try (Response page = client.newCall(new Request.Builder().url(intent.getStringExtra("url"))
                .post(new FormBody.Builder().add("data", data).build()).build()).execute()) {
            // The pay page links to sdk/page/pay with the new order's id, which is "SP" followed
            // by digits, so \w+ matches all of it.
            Matcher link = Pattern.compile("sdk/page/pay\\?order_id=\\w+").matcher(page.body().string());
            assertTrue(link.find());
            // Following the link marks the order paid and pushes it to the WebSockets of the
            // user's sessions.
            client.newCall(new Request.Builder().url(server.url() + link.group()).build()).execute().close();
        }
    }

    @Test
    public void paidOrderPushedOverWebSocketIsBroadcastAndReportedFromOneYuan() throws IOException {
        ownLogin("payer2");
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        payOnPage("6");
        await(() -> broadcasts.stream().anyMatch(i -> "com.sp.ad".equals(i.getAction())
                && "ad_purchase".equals(i.getStringExtra("ad_type"))));
        // The 6-yuan order is recorded once, with success true and amount 6; the other fields are
        // empty strings or 0.
        assertEquals(List.of(",,,0,,,true,6"), EventUtils.PURCHASES);

        broadcasts.clear();
        // 0.5 is still a valid order and is still broadcast, but the purchase list stays at one
        // entry, so amounts under one yuan are not passed to EventUtils.
        payOnPage("0.5");
        await(() -> broadcasts.stream().anyMatch(i -> "com.sp.ad".equals(i.getAction())));
        assertEquals(1, EventUtils.PURCHASES.size());
    }
}
