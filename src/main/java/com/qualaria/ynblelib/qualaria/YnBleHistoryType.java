/*
 * Names the one-byte codes for lock history entries: unlocks 1 to 9, freezes 11 to 17, additions
 * 21 to 27, deletions 31 to 37, an anti-theft alarm at 51, and 0 as an end marker. The class holds
 * only constants and has no behaviour.
 */
package com.qualaria.ynblelib.qualaria;

/**
 * 历史记录类型
 */

public class YnBleHistoryType {
    // 用户信息
    public static final byte FINGERPRINT_UNLOCK = 1;
    public static final byte PASSWORD_UNLOCK = 2;
    public static final byte RFIC_UNLOCK = 3;
    public static final byte KEY_UNLOCK = 4;
    public static final byte REMOTE_UNLOCK = 5;
    public static final byte BLUETOOTH_UNLOCK = 6;
    public static final byte FACE_UNLOCK = 8;
    public static final byte TEMP_PASSWORD_UNLOCK = 9;

    /**
     * In the freeze, add and delete groups, the ones digit names the method as in unlock codes 1
     * to 6. Face is the exception: it uses 7 in these groups but 8 for unlock.
     */
    public static final byte FINGERPRINT_FREEZE = 11;
    public static final byte PASSWORD_FREEZE = 12;
    public static final byte RFIC_FREEZE = 13;
    public static final byte KEY_FREEZE = 14;
    public static final byte REMOTE_FREEZE = 15;
    public static final byte BLUETOOTH_FREEZE = 16;
    public static final byte FACE_FREEZE = 17;

    public static final byte FINGERPRINT_ADD = 21;
    public static final byte PASSWORD_ADD = 22;
    public static final byte RFIC_ADD = 23;
    public static final byte KEY_ADD = 24;
    public static final byte REMOTE_ADD = 25;
    public static final byte BLUETOOTH_ADD = 26;
    public static final byte FACE_ADD = 27;

    public static final byte FINGERPRINT_DELETE = 31;
    public static final byte PASSWORD_DELETE = 32;
    public static final byte RFIC_DELETE = 33;
    public static final byte KEY_DELETE = 34;
    public static final byte REMOTE_DELETE = 35;
    public static final byte BLUETOOTH_DELETE = 36;
    public static final byte FACE_DELETE = 37;

    // 报警信息
    public static final byte ANTITHEFT_ALARM = 51;

    // 结束标志
    public static final byte FINISH = 00;





}
