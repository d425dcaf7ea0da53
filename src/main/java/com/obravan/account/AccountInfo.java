/*
 * A mutable bean whose getters and setters do no checks, so any value, null included, is stored
 * exactly as given. It starts with platform 0, sex 0 and audit -1, while the string fields and ext
 * start null. Validation reads these fields, so a provider has to fill the ones the game needs
 * before handing the object over.
 */
package com.obravan.account;

import org.json.JSONObject;

/**
 * Account of the channel SDK (or the saved local account): platform, ids and profile fields that
 * validation hands to the game as the sdk* fields.
 */
public class AccountInfo {
    /**
     * Stays 0 until a provider sets it.
     */
    private int platform = 0;
    private String id;
    private String name;
    private String avatarUrl;
    /**
     * 0 is the default when the SDK gives no value.
     */
    private int sex = 0;
    private String nickname;
    /**
     * -1 means no audit state.
     */
    private int audit = -1;
    /**
     * Holds the very object passed to setExt.
     */
    private JSONObject ext;
    private String unionId;
    private String openId;

    public AccountInfo() {
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getAudit() {
        return audit;
    }

    public void setAudit(int audit) {
        this.audit = audit;
    }

    public JSONObject getExt() {
        return ext;
    }

    /**
     * Stores the caller's JSONObject itself, so later changes the caller makes to it show through
     * getExt.
     */
    public void setExt(JSONObject ext) {
        this.ext = ext;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
