/*
 * Adds the hand and finger codes of a fingerprint key to the id, type, user type and name
 * inherited from GatewayDeviceKey.
 */
package com.zentevel.smartcloudlock.Model;

/**
 * 蓝牙设备钥匙：网关钥匙的字段，加上指纹的手、手指
 */
public class BluetoothDeviceKey extends GatewayDeviceKey {

    private int hand;
    private int finger;

    public int getHand() {
        return hand;
    }

    public void setHand(int hand) {
        this.hand = hand;
    }

    public int getFinger() {
        return finger;
    }

    public void setFinger(int finger) {
        this.finger = finger;
    }
}
