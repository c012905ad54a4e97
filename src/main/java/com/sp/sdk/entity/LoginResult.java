/*
 * Login outcome, filled through setters or parsed by Gson from the server response. Gson matches
 * the snake_case field names, such as session_id and is_real_auth, to JSON keys, so they must stay
 * as declared.
 */
package com.sp.sdk.entity;

/**
 * 登录结果, 服务端返回的登录数据也由Gson解析到此类
 */
public class LoginResult {
    private int status;
    private String msg;
    private String username;
    private String session_id;
    private String token;
    /**
     * Kept as a double, so fractional amounts survive parsing.
     */
    private double money;
    private long timestamp;
    /**
     * Stays false when the key is absent, since Gson leaves unmatched fields at their Java
     * defaults.
     */
    private boolean is_real_auth;
    private String resultStr;

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getMsg() { return msg; }
    public void setMsg(String msg) { this.msg = msg; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getSession_id() { return session_id; }
    public void setSession_id(String session_id) { this.session_id = session_id; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public double getMoney() { return money; }
    public void setMoney(double money) { this.money = money; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public boolean isIs_real_auth() { return is_real_auth; }
    public void setIs_real_auth(boolean is_real_auth) { this.is_real_auth = is_real_auth; }
    public String getResultStr() { return resultStr; }
    public void setResultStr(String resultStr) { this.resultStr = resultStr; }
}
