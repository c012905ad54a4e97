/*
 * Row object for the ACCOUNT table, which AccountDao maps field by field and CommonUtil reads and
 * writes to remember accounts used to log in.
 */
package com.sp.sdk.entity;

/**
 * 本地保存的登录账号(greenDAO实体, 表见AccountDao)
 */
public class Account {
    /**
     * Null until the first insert, when AccountDao.updateKeyAfterInsert fills it from the SQLite
     * row id.
     */
    private Long id;
    /**
     * Unique column in the table, so CommonUtil looks rows up by it.
     */
    private String username;
    private String password;
    private int gameId;
    private String type;
    private String mark;
    /**
     * Soft-delete flag that CommonUtil sets instead of removing the row.
     */
    private boolean deleted;
    /**
     * Epoch milliseconds of the last save, used to sort accounts newest first.
     */
    private long time;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public int getGameId() { return gameId; }
    public void setGameId(int gameId) { this.gameId = gameId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getMark() { return mark; }
    public void setMark(String mark) { this.mark = mark; }
    public boolean getDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
}
