/*
 * Fixes key type 1 (labelled 指纹 in the key list) and records hand and finger, which have setters
 * only.
 */
package com.zentevel.smartcloudlock.Model;

/**
 * 指纹钥匙
 */
public class QualariaFingerprintKey extends QualariaKey {

    private int hand;
    private int finger;

    public QualariaFingerprintKey() {
        setKeyType(1);
    }

    public void setHand(int hand) {
        this.hand = hand;
    }

    public void setFinger(int finger) {
        this.finger = finger;
    }
}
