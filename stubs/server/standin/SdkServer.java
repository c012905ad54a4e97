// Stand-in for the game SDK's server: an in-memory HTTP + WebSocket server for the tests and
// the example run, built on OkHttp's MockWebServer. Not the real server; all state is in memory.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import java.io.*;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import okhttp3.mockwebserver.Dispatcher;
import okio.Buffer;

public class SdkServer {
  public int loginSwift = 0, adultVerify = 0, versionCode = 1, updateSwitch = 0;
  public String downloadUrl = "", notice = "";
  public String enterUrl = null; // null -> url() + "sdk/page/login"; "" -> empty
  public boolean payOpen = true, channelLoginMoved = false; // moved: channel-token login answers status 8
  public byte[] apk = APK; // what download/*.apk serves: by default bytes that are no package

  private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");
  private static final byte[] APK = new byte[300 * 1024];
  static { for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31 + (i >> 10)); }

  private static final class User {
    volatile String password, phone = "", idCard = "", token = hex();
    User(String password) { this.password = password; }
  }
  private record Order(String id, String username, double amount, long seq, boolean[] paid) {}

  private final String aesKey;
  private final Map<String, User> users = new ConcurrentHashMap<>();
  private final Map<String, String> captchas = new ConcurrentHashMap<>(), lastSent = new ConcurrentHashMap<>();
  private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session_id -> username
  private final Map<String, Order> orders = new ConcurrentHashMap<>();
  private final Map<String, List<WebSocket>> sockets = new ConcurrentHashMap<>(); // session_id -> sockets
  private final Map<String, List<JsonObject>> received = new ConcurrentHashMap<>();
  private final AtomicLong counter = new AtomicLong();
  private final SecureRandom random = new SecureRandom();
  private MockWebServer server;

  public SdkServer(String aesKey) { this.aesKey = aesKey; }

  public void start(int port) {
    server = new MockWebServer();
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest r) { return handle(r); }
    });
    try { server.start(InetAddress.getByName("127.0.0.1"), port); }
    catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public void shutdown() {
    try { if (server != null) server.shutdown(); } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public String url() { return "http://127.0.0.1:" + server.getPort() + "/"; }

  /** The last captcha sent to this phone (the test reads it like an SMS), or null. */
  public String captchaFor(String phone) { return lastSent.get(phone); }

  /** Every decoded request for this method, in arrival order (live, thread-safe). */
  public List<JsonObject> received(String method) {
    return received.computeIfAbsent(method, k -> new CopyOnWriteArrayList<>());
  }

  private MockResponse handle(RecordedRequest r) {
    HttpUrl u = r.getRequestUrl();
    String path = u == null ? "" : u.encodedPath();
    try {
      if ("GET".equals(r.getMethod())) {
        if (path.equals("/sdk/page/login")) return html(LOGIN_PAGE);
        if (path.equals("/sdk/page/pay")) return pay(u.queryParameter("order_id"));
        if (path.equals("/ws")) return webSocket(String.valueOf(u.queryParameter("session_id")));
        if (path.startsWith("/download/") && path.endsWith(".apk")) return download(apk, r.getHeader("Range"));
      } else if ("POST".equals(r.getMethod()) && path.startsWith("/sdk/")) {
        JsonObject q = decode(r.getBody().readUtf8());
        if (q == null) return new MockResponse().setResponseCode(400);
        String m = str(q, "method");
        received(m).add(q);
        return m.equals("pay_page") ? payPage(q)
            : new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(call(m, q).toString());
      }
      return new MockResponse().setResponseCode(404);
    } catch (RuntimeException e) {
      return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
    }
  }

  /** Form field "data": plain JSON, or AES/CBC/PKCS5 (IV "1234567890123456") + Base64 of it; null if undecodable. */
  private JsonObject decode(String body) {
    try {
      String data = null;
      for (String kv : body.split("&")) {
        String[] p = kv.split("=", 2);
        if (p.length == 2 && URLDecoder.decode(p[0], UTF_8).equals("data")) data = URLDecoder.decode(p[1], UTF_8).trim();
      }
      if (!data.startsWith("{")) {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(UTF_8), "AES"),
            new IvParameterSpec("1234567890123456".getBytes(UTF_8)));
        data = new String(c.doFinal(Base64.getMimeDecoder().decode(data.replace(' ', '+'))), UTF_8);
      }
      return JsonParser.parseString(data).getAsJsonObject();
    } catch (Exception e) {
      return null;
    }
  }

  private JsonObject call(String m, JsonObject q) {
    String name = str(q, "username"), pw = str(q, "password");
    User me = Optional.ofNullable(sessions.get(str(q, "session_id"))).map(users::get).orElse(null);
    switch (m) {
      case "activate": case "enter_game": case "valid_user": return obj("status", 0);
      case "config": return obj("status", 0, "config", obj("login_swift", "" + loginSwift,
          "enter_url", enterUrl == null ? url() + "sdk/page/login" : enterUrl, "adult_verify", "" + adultVerify,
          "buoy", "1", "native", "0", "channel_offline", 0, "download_url", downloadUrl,
          "version_code", versionCode, "update_switch", updateSwitch, "notice", notice));
      case "login": return channelLogin(q);
      case "register": {
        if (name.isEmpty() || pw.isEmpty()) return st(-1, "用户名或密码为空");
        User old = users.putIfAbsent(name, new User(pw));
        return old == null ? st(0, "注册成功") : old.password.equals(pw) ? st(1, "账号已注册") : st(-4, "账号已存在");
      }
      case "login_password": {
        User u = users.get(name);
        return u != null && u.password.equals(pw) ? loginInfo(name, u) : st(-3, "账号或密码错误");
      }
      case "captcha": {
        JsonElement send = q.get("send_captcha");
        if (send != null && send.isJsonPrimitive() && send.getAsString().matches("1(\\.0*)?")) {
          sendCode(name);
          return st(0, "验证码已发送");
        }
        if (!checkCode(name, str(q, "captcha"), true)) return st(-2, "验证码错误");
        return loginInfo(name, users.computeIfAbsent(name, k -> { User n = new User(hex()); n.phone = k; return n; }));
      }
      case "phone_step": {
        User u = users.get(name);
        if (u == null) return st(-6, "用户不存在");
        if ("0".equals(str(q, "step")))
          return checkCode(name, str(q, "captcha"), false) ? st(0, "验证通过") : st(-2, "验证码错误");
        if (!checkCode(name, str(q, "code"), true)) return st(-2, "验证码错误");
        u.password = pw;
        return st(0, "密码已修改");
      }
      case "change_password": {
        if (me == null) return st(-5, "未登录");
        if (!me.password.equals(str(q, "old_password"))) return st(-3, "原密码错误");
        me.password = pw;
        return st(0, "修改成功");
      }
      case "bind_phone": {
        if (me == null) return st(-5, "未登录");
        String phone = str(q, "phone"), code = str(q, "captcha");
        if (code.isEmpty()) { sendCode(phone); return st(0, "验证码已发送"); }
        if (!checkCode(phone, code, true)) return st(-2, "验证码错误");
        me.phone = phone;
        return st(0, "绑定成功");
      }
      case "verify_id_card": {
        String id = str(q, "id_card");
        if (str(q, "name").isEmpty() || !id.matches("\\d{17}[\\dXx]")) return st(-1, "身份信息有误");
        if (me != null) me.idCard = id;
        return st(0, "认证成功");
      }
      case "pay_system": return obj("status", 0, "bool", payOpen);
      case "pay_order": {
        Order o = newOrder(q);
        if (o == null) return st(-1, "订单金额有误");
        return obj("status", 0, "msg", "下单成功", "order_id", o.id, "amount", o.amount,
            "sign", md5(o.id + o.amount + aesKey));
      }
      case "pay_report": {
        String who = !name.isEmpty() ? name : sessions.getOrDefault(str(q, "session_id"), "");
        Order o = orders.values().stream().filter(x -> x.username.equals(who))
            .max(Comparator.comparingLong(Order::seq)).orElse(null);
        return o == null ? st(-1, "无订单") : obj("status", 0, "amount", "" + o.amount,
            "result", o.paid[0] ? "1" : "0", "order_id", o.id);
      }
      default: return st(-1, "未知方法");
    }
  }

  /** Channel-token login: data {"sid": "<gameId>-...", "gameId": ...}. */
  private JsonObject channelLogin(JsonObject q) {
    JsonElement d = q.get("data");
    JsonObject data;
    try { data = d.isJsonObject() ? d.getAsJsonObject() : JsonParser.parseString(d.getAsString()).getAsJsonObject(); }
    catch (RuntimeException e) { data = new JsonObject(); }
    String token = str(data, "sid");
    if (token.isEmpty() || !token.split("-", 2)[0].equals(str(data, "gameId"))) return st(-1, "渠道token无效");
    if (channelLoginMoved) return st(8, "该渠道已切换到SDK登录");
    String accountId = "ch" + (token.hashCode() & 0x7fffffff), name = "ch_" + accountId;
    boolean isNew = users.putIfAbsent(name, new User(hex())) == null;
    User u = users.get(name);
    u.token = hex();
    return obj("status", 0, "msg", "登录成功", "accountId", accountId, "username", name,
        "session_id", newSession(name), "token", u.token, "timestamp", System.currentTimeMillis() / 1000,
        "is_register", isNew);
  }

  private JsonObject loginInfo(String name, User u) {
    return obj("status", 0, "msg", "登录成功", "session_id", newSession(name),
        "timestamp", System.currentTimeMillis() / 1000,
        "user", obj("username", name, "token", u.token, "phone", u.phone, "id_card", u.idCard));
  }

  /** Order for the request's username (else its session's user); null unless amount > 0. */
  private Order newOrder(JsonObject q) {
    double a;
    try { a = Double.parseDouble(str(q, "amount").trim()); } catch (NumberFormatException e) { return null; }
    if (!(a > 0)) return null;
    String name = str(q, "username");
    if (name.isEmpty()) name = sessions.getOrDefault(q.has("_sid") ? str(q, "_sid") : str(q, "session_id"), "");
    long n = counter.incrementAndGet();
    Order o = new Order("SP" + System.currentTimeMillis() + n, name, a, n, new boolean[1]);
    orders.put(o.id, o);
    return o;
  }

  private MockResponse payPage(JsonObject q) {
    Order o = newOrder(q);
    if (o == null) return html("<p>订单金额有误</p>");
    return html("<h3>" + str(q, "product").replace("&", "&amp;").replace("<", "&lt;") + "</h3><p>金额："
        + o.amount + "</p><p><a id=\"pay\" href=\"" + url() + "sdk/page/pay?order_id=" + o.id + "\">立即支付</a></p>");
  }

  /** The pay link: marks the order paid and pushes it to every socket of its user's sessions. */
  private MockResponse pay(String orderId) {
    Order o = orderId == null ? null : orders.get(orderId);
    if (o == null) return new MockResponse().setResponseCode(404);
    o.paid[0] = true;
    String msg = obj("status", 0, "order_id", o.id, "amount", "" + o.amount, "send", true).toString();
    sessions.forEach((sid, user) -> {
      if (user.equals(o.username)) sockets.getOrDefault(sid, List.of()).forEach(ws -> ws.send(msg));
    });
    return html("<p>支付成功</p>");
  }

  private MockResponse webSocket(String sid) {
    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response r) {
        sockets.computeIfAbsent(sid, k -> new CopyOnWriteArrayList<>()).add(ws);
      }
      @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
      @Override public void onClosed(WebSocket ws, int code, String reason) { drop(ws); }
      @Override public void onFailure(WebSocket ws, Throwable t, Response r) { drop(ws); }
      private void drop(WebSocket ws) { sockets.getOrDefault(sid, new ArrayList<>()).remove(ws); }
    });
  }

  /** The file; honours "Range: bytes=N-" (and N-M). */
  private static MockResponse download(byte[] apk, String range) {
    int n = apk.length;
    MockResponse m = new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
        .setHeader("Accept-Ranges", "bytes");
    Matcher r = RANGE.matcher(range == null ? "" : range.trim());
    if (!r.matches()) return m.setBody(new Buffer().write(apk));
    long from = Long.parseLong(r.group(1));
    long to = r.group(2).isEmpty() ? n - 1 : Math.min(Long.parseLong(r.group(2)), n - 1);
    if (from >= n || to < from) return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + n);
    return m.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + n)
        .setBody(new Buffer().write(apk, (int) from, (int) (to - from + 1)));
  }

  private String newSession(String name) {
    String sid = hex();
    sessions.put(sid, name);
    return sid;
  }

  private void sendCode(String phone) {
    String code = String.format("%06d", random.nextInt(1_000_000));
    captchas.put(phone, code);
    lastSent.put(phone, code);
  }

  private boolean checkCode(String phone, String code, boolean consume) {
    String c = captchas.get(phone);
    return c != null && c.equals(code) && (!consume || captchas.remove(phone, c));
  }

  private static String str(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  /** A JSON object from key, value pairs (String, Number, Boolean or JsonElement values). */
  private static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      Object v = kv[i + 1];
      o.add((String) kv[i], v instanceof JsonElement e ? e : v instanceof Number x ? new JsonPrimitive(x)
          : v instanceof Boolean b ? new JsonPrimitive(b) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
    }
    return o;
  }

  private static JsonObject st(int status, String msg) { return obj("status", status, "msg", msg); }

  private static MockResponse html(String body) {
    return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
  }

  private static String hex() { return UUID.randomUUID().toString().replace("-", ""); }

  private static String md5(String s) {
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** The SDK's own login page: each button calls SPSDK.invoke(name, json) with method_name "onResult". */
  private static final String LOGIN_PAGE = loginPage();

  private static String loginPage() {
    String actions = "loginByPassword:username,password sendCaptcha:phone loginByCaptcha:username,captcha "
        + "quickRegisterByImei: registerWithPassword:username,password getAccountList: deleteAccount:username "
        + "changePassword:old_password,password bindPhone:binding_phone,binding_code,step verifyIdCard:bd_name,bd_idcard "
        + "verifyPhoneStep:username,captcha:0 submitPhoneStep:username,code,password:1 logout2:";
    Set<String> fields = new LinkedHashSet<>();
    StringBuilder buttons = new StringBuilder();
    for (String a : actions.split(" ")) {
      String[] p = (a + ": ").split(":"); // name, fields, step (" " when none)
      fields.addAll(Arrays.asList(p[1].split(",")));
      buttons.append(String.format("<button onclick=\"call('%s','%s','%s')\">%1$s</button> ", p[0], p[1], p[2].trim()));
    }
    StringBuilder b = new StringBuilder("<h3>SDK 账号</h3>");
    fields.stream().filter(f -> !f.isBlank()).forEach(f -> b.append("<input id=\"" + f + "\" placeholder=\"" + f + "\"><br>"));
    return b.append(buttons).append("<pre id=\"out\"></pre><script>\n"
        + "function call(m, fields, step) { var o = {method_name: 'onResult'};\n"
        + "  fields.split(',').forEach(function (f) { if (f) o[f] = document.getElementById(f).value; });\n"
        + "  if (step) o.step = step;\n  SPSDK.invoke(m, JSON.stringify(o)); }\n"
        + "function onResult(str) { document.getElementById('out').textContent = str; }\n</script>").toString();
  }
}
