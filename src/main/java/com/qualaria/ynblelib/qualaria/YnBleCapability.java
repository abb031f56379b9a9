/*
 * Holds one flag per lock feature and converts between those flags and a packed bit map with one
 * bit per feature. The byte-array constructor reads bits 0 to 6 of the first byte and bits 0 to 7
 * of the second into the fields. toCapabilityBitMap packs the fields back at the same positions.
 * Between the two, each flag can be read or changed on its own through a getter and setter pair,
 * so a map can be decoded, edited and re-encoded. The class implements Serializable, so an
 * instance can pass through Java serialization as one object.
 */
package com.qualaria.ynblelib.qualaria;

import java.io.Serializable;

/****************************************************
 * description: 锁的可用功能
 ********************************************************/

public class YnBleCapability implements Serializable {

    private boolean fingerprintCapability;  // 指纹功能
    private boolean passwordCapability;     // 密码功能
    private boolean rficCapability;         // ic 卡功能
    private boolean remoteCapability;       // 遥控功能
    private boolean keyCapability;          // 门锁机械钥匙功能
    private boolean bluetoothCapability;    // 蓝牙功能
    private boolean faceCapability;         // 人脸识别功能
    private boolean screenCapability;       // OLED , LCD 屏幕功能
    private boolean rtcCapability;          // 时钟功能
    private boolean batteryCheckCapability; // 电池电量检测功能
    private boolean slidingClosureCapability;//推拉锁功能
    private boolean passagewayCapability;   // 通道模式功能
    private boolean antiThiefCapability;    // 防盗锁功能
    private boolean humanDetectCapability;  // 人体红外检测
    private boolean tempPasswordCapability; // 临时密码功能

    public YnBleCapability() {}

    /**
     * Needs an array of at least two bytes. Only indexes 0 and 1 are read and anything after them
     * is ignored, so a shorter array throws ArrayIndexOutOfBoundsException and a null one throws
     * NullPointerException. Bit 7 of the first byte has no field and is dropped.
     */
    public YnBleCapability(byte[] capabilityBitMap) {

        // Each flag shifts its bit down to position 0 and masks it with 0x01. For example, b0 =
        // 0x23 (binary 00100011) sets fingerprint, password and bluetooth and clears the other
        // four.
        byte b0 = capabilityBitMap[0];
        fingerprintCapability = ((b0&0x01) == 0x01);
        passwordCapability    = (((b0>>1)&0x01) == 0x01);
        rficCapability        = (((b0>>2)&0x01) == 0x01);
        remoteCapability      = (((b0>>3)&0x01) == 0x01);
        keyCapability         = (((b0>>4)&0x01) == 0x01);
        bluetoothCapability   = (((b0>>5)&0x01) == 0x01);
        faceCapability        = (((b0>>6)&0x01) == 0x01);

        byte b1 = capabilityBitMap[1];
        screenCapability         = ((b1&0x01) == 0x01);
        rtcCapability            = (((b1>>1)&0x01) == 0x01);
        batteryCheckCapability   = (((b1>>2)&0x01) == 0x01);
        slidingClosureCapability = (((b1>>3)&0x01) == 0x01);
        passagewayCapability     = (((b1>>4)&0x01) == 0x01);
        antiThiefCapability      = (((b1>>5)&0x01) == 0x01);
        humanDetectCapability    = (((b1>>6)&0x01) == 0x01);
        // Bit 7 still decodes correctly although byte is signed: 0x80 is -128, which widens to
        // 0xFFFFFF80, shifts right by 7 to 0xFFFFFFFF, and masks to 1.
        tempPasswordCapability   = (((b1>>7)&0x01) == 0x01);

    }

    /**
     * Encodes the flags at the same positions the constructor reads them. Decoding and then
     * encoding keeps bytes 0 and 1 as they were, except bit 7 of byte 0, which comes back as 0.
     */
    public byte[] toCapabilityBitMap() {
        // Four bytes are returned but only the first two are written. Bytes 2 and 3 stay 0 because
        // Java zero-fills new arrays.
        byte[] capabilityBitMap = new byte[4];

        capabilityBitMap[0]  = (byte) ((fingerprintCapability  ? 0x01: 0x00 )      |
                                      (passwordCapability     ? 0x01: 0x00 )<<1    |
                                      (rficCapability         ? 0x01: 0x00 )<<2    |
                                      (remoteCapability       ? 0x01: 0x00 )<<3    |
                                      (keyCapability          ? 0x01: 0x00 )<<4    |
                                      (bluetoothCapability    ? 0x01: 0x00 )<<5    |
                                      (faceCapability         ? 0x01: 0x00 )<<6    );


        // With every flag true this gives 0xFF, which the byte cast stores as -1. Only the bit
        // pattern matters here, not the signed value.
        capabilityBitMap[1]  = (byte) ((screenCapability         ? 0x01: 0x00 )     |
                                      (rtcCapability            ? 0x01: 0x00 )<<1    |
                                      (batteryCheckCapability   ? 0x01: 0x00 )<<2    |
                                      (slidingClosureCapability ? 0x01: 0x00 )<<3    |
                                      (passagewayCapability     ? 0x01: 0x00 )<<4    |
                                      (antiThiefCapability      ? 0x01: 0x00 )<<5    |
                                      (humanDetectCapability    ? 0x01: 0x00 )<<6    |
                                      (tempPasswordCapability   ? 0x01: 0x00 )<<7    );
        return capabilityBitMap;

    }

    /**
     * Each getter and setter below only reads or writes its one field. A change reaches the bit
     * map only when toCapabilityBitMap is called again.
     */
    public boolean isFingerprintCapability() {
        return fingerprintCapability;
    }

    public void setFingerprintCapability(boolean fingerprintCapability) {
        this.fingerprintCapability = fingerprintCapability;
    }

    public boolean isPasswordCapability() {
        return passwordCapability;
    }

    public void setPasswordCapability(boolean passwordCapability) {
        this.passwordCapability = passwordCapability;
    }

    public boolean isRficCapability() {
        return rficCapability;
    }

    public void setRficCapability(boolean rficCapability) {
        this.rficCapability = rficCapability;
    }

    public boolean isRemoteCapability() {
        return remoteCapability;
    }

    public void setRemoteCapability(boolean remoteCapability) {
        this.remoteCapability = remoteCapability;
    }

    public boolean isKeyCapability() {
        return keyCapability;
    }

    public void setKeyCapability(boolean keyCapability) {
        this.keyCapability = keyCapability;
    }

    public boolean isBluetoothCapability() {
        return bluetoothCapability;
    }

    public void setBluetoothCapability(boolean bluetoothCapability) {
        this.bluetoothCapability = bluetoothCapability;
    }

    public boolean isFaceCapability() {
        return faceCapability;
    }

    public void setFaceCapability(boolean faceCapability) {
        this.faceCapability = faceCapability;
    }

    public boolean isScreenCapability() {
        return screenCapability;
    }

    public void setScreenCapability(boolean screenCapability) {
        this.screenCapability = screenCapability;
    }

    public boolean isRtcCapability() {
        return rtcCapability;
    }

    public void setRtcCapability(boolean rtcCapability) {
        this.rtcCapability = rtcCapability;
    }

    public boolean isBatteryCheckCapability() {
        return batteryCheckCapability;
    }

    public void setBatteryCheckCapability(boolean batteryCheckCapability) {
        this.batteryCheckCapability = batteryCheckCapability;
    }

    public boolean isSlidingClosureCapability() {
        return slidingClosureCapability;
    }

    public void setSlidingClosureCapability(boolean slidingClosureCapability) {
        this.slidingClosureCapability = slidingClosureCapability;
    }

    public boolean isPassagewayCapability() {
        return passagewayCapability;
    }

    public void setPassagewayCapability(boolean passagewayCapability) {
        this.passagewayCapability = passagewayCapability;
    }

    public boolean isAntiThiefCapability() {
        return antiThiefCapability;
    }

    public void setAntiThiefCapability(boolean antiThiefCapability) {
        this.antiThiefCapability = antiThiefCapability;
    }

    public boolean isHumanDetectCapability() {
        return humanDetectCapability;
    }

    public void setHumanDetectCapability(boolean humanDetectCapability) {
        this.humanDetectCapability = humanDetectCapability;
    }

    public boolean isTempPasswordCapability() {
        return tempPasswordCapability;
    }

    public void setTempPasswordCapability(boolean tempPasswordCapability) {
        this.tempPasswordCapability = tempPasswordCapability;
    }
}
