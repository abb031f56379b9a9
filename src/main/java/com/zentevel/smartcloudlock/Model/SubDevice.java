/*
 * Record of a sub-device's mac, battery level and online state, with setters only; the state is an
 * int, unlike Gateway's text state.
 */
package com.zentevel.smartcloudlock.Model;

public class SubDevice {

    private String mac;
    private int battery;
    private int onlineState;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setOnlineState(int onlineState) {
        this.onlineState = onlineState;
    }
}
