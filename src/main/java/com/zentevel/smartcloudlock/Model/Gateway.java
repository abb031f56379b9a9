/*
 * Describes one device of the account as returned by the cloud device list: identity (uuid, mac,
 * sn, model), names, thumbnail and online state. It is Serializable, so the launcher screen can
 * pass it as an Intent extra. Every field but sn has a getter.
 */
package com.zentevel.smartcloudlock.Model;

import java.io.Serializable;

public class Gateway implements Serializable {

    private String uuid;
    private String displayName;
    private String thumbnail;
    private String mac;
    private String sn;
    private String model;
    /**
     * This is the launcher row label when it is not null; otherwise displayName is shown.
     */
    private String nickName;
    /**
     * The online state is kept as text, unlike the int used in SubDevice.
     */
    private String onlineState;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(String onlineState) {
        this.onlineState = onlineState;
    }
}
