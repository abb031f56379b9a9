/*
 * Serializable record of one Bluetooth lock: mac, uuid, model, display and nick names, and whether
 * the current account manages it. The nick name has a setter but no getter here, so only
 * displayName can be read back as a name.
 */
package com.zentevel.smartcloudlock.Model;

import java.io.Serializable;

public class YnBluetoothDevice implements Serializable {

    private String mac;
    private String uuid;
    private String model;
    private String displayName;
    private String nickName;
    /**
     * True for a manager account; false by default.
     */
    private boolean manager;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isManager() {
        return manager;
    }

    public void setManager(boolean manager) {
        this.manager = manager;
    }
}
