/*
 * Fills 256 entries with the digit i mod 10; for example, index 255 gives '5'.
 */
package com.zentevel.smartcloudlock.Utils;

/**
 * 临时密码表：genCkey 结果的每个字节 (0-255) 查表得到一位 ASCII 数字
 */
public class QualariaHash {

    public static final byte[] OTP_TA = new byte[256];

    static {
        for (int i = 0; i < OTP_TA.length; i++) {
            OTP_TA[i] = (byte) ('0' + i % 10);
        }
    }
}
