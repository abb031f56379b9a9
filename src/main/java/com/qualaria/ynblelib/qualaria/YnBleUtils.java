/*
 * Derives the 16-byte codes used for lock authentication and share commands: one AES-128 ECB block
 * of the data, zero-padded or cut to 16 bytes, encrypted with the given key.
 */
package com.qualaria.ynblelib.qualaria;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 工具
 */
public class YnBleUtils {

    /**
     * AES-128 (ECB, 不填充) 用 key 加密 data，data 先补零或截断到 16 字节；结果 16 字节
     */
    public static byte[] genCkey(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Arrays.copyOf pads with zeros or truncates: a 6-byte MAC gets 10 zero bytes.
            return cipher.doFinal(Arrays.copyOf(data, 16));
        } catch (Exception e) {
            // Checked crypto errors, such as a key of the wrong length, are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
