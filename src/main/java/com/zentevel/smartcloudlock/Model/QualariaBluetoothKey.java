/*
 * Fixes key type 6, which the key list labels 蓝牙.
 */
package com.zentevel.smartcloudlock.Model;

/**
 * 蓝牙钥匙（分享用户）
 */
public class QualariaBluetoothKey extends QualariaKey {

    public QualariaBluetoothKey() {
        setKeyType(6);
    }
}
