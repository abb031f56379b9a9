/*
 * Converts between byte arrays and lowercase hex strings, two digits per byte.
 */
package com.qualaria.ynblelib.clj.utils;

/**
 * 十六进制字符串与字节数组互转
 */
public class HexUtil {

    public static byte[] hexStringToBytes(String hex) {
        // The length is halved by integer division, so a trailing odd digit is ignored: "0a1"
        // gives one byte, 0x0a.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps negative bytes in 00–ff: -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
