/*
 * Mutable holder for a player's role and server details, passed to setGameData on IChannelAPI or
 * IGameController. Every field except dataType is a String, including level and roleCTime, so
 * numeric values travel as text.
 */
package com.sp.sdk.entity;

/**
 * 游戏角色数据
 */
public class GameData {
    private String roleId;
    private String roleName;
    private String level;
    private String roleCTime;
    private String serverid;
    private String serverName;
    private String gameName;
    /**
     * IGameController.setGameData also takes a separate dataType argument alongside this object.
     */
    private int dataType;

    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    public String getRoleCTime() { return roleCTime; }
    public void setRoleCTime(String roleCTime) { this.roleCTime = roleCTime; }
    public String getServerid() { return serverid; }
    public void setServerid(String serverid) { this.serverid = serverid; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getGameName() { return gameName; }
    public void setGameName(String gameName) { this.gameName = gameName; }
    public int getDataType() { return dataType; }
    public void setDataType(int dataType) { this.dataType = dataType; }
}
