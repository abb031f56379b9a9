/*
 * Fixes key type 3, which the key list labels 感应卡.
 */
package com.zentevel.smartcloudlock.Model;

/**
 * 感应卡钥匙
 */
public class QualariaRficKEY extends QualariaKey {

    public QualariaRficKEY() {
        setKeyType(3);
    }
}
