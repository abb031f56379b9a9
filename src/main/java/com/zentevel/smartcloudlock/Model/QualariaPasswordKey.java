/*
 * Fixes key type 2, which the key list labels 密码.
 */
package com.zentevel.smartcloudlock.Model;

/**
 * 密码钥匙
 */
public class QualariaPasswordKey extends QualariaKey {

    public QualariaPasswordKey() {
        setKeyType(2);
    }
}
