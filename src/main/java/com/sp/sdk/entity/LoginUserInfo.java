/*
 * Read-only Gson target for an account-login response: top-level status, message, session and
 * timestamp plus a nested user object.
 */
package com.sp.sdk.entity;

/**
 * SDK账号登录接口返回的数据(Gson解析)
 */
public class LoginUserInfo {
    private int status;
    private String msg;
    private String session_id;
    private long timestamp;
    /**
     * Null when the response has no user key, so check it before reading the token or username.
     */
    private User user;

    public int getStatus() { return status; }
    public String getMsg() { return msg; }
    public String getSession_id() { return session_id; }
    public long getTimestamp() { return timestamp; }
    public User getUser() { return user; }

    public static class User {
        private String username;
        private String token;
        private String phone;
        private String id_card;

        public String getUsername() { return username; }
        public String getToken() { return token; }
        public String getPhone() { return phone; }
        public String getId_card() { return id_card; }
    }
}
