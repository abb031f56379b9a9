/*
 * Holds three switchable lock options and converts them to and from a bit map. They sit in bits 0,
 * 1 and 2 of the first byte, in the order passageway, antiThief, humanDetect.
 */
package com.qualaria.ynblelib.qualaria;

import java.io.Serializable;

/****************************************************
 * description: 锁的可选扩展功能
 ********************************************************/

public class YnBleOptions implements Serializable {

    private boolean passageway;     // 开启/关闭通道模式
    private boolean antiThief;      // 开启/关闭防盗锁
    private boolean humanDetect;    // 开启/关闭人体红外感应

    public YnBleOptions() {}

    /**
     * Reads only index 0, so a one-byte array is enough. An empty array throws
     * ArrayIndexOutOfBoundsException, and bits 3 to 7 are ignored.
     */
    public YnBleOptions(byte[] optionsBitMap) {

        byte b0 = optionsBitMap[0];
        passageway = ((b0&0x01) == 0x01);
        antiThief  = (((b0>>1)&0x01) == 0x01);
        humanDetect= (((b0>>2)&0x01) == 0x01);

    }

    public byte[] toOptionsBitMap() {
        // Like the capability map, this returns four bytes and leaves bytes 1 to 3 at 0. With all
        // three options on, byte 0 is 0x07.
        byte[] optionsBitMap = new byte[4];

        optionsBitMap[0]  = (byte) ((passageway   ? 0x01: 0x00 )     |
                                      (antiThief    ? 0x01: 0x00 )<<1    |
                                      (humanDetect  ? 0x01: 0x00 )<<2    );

        return optionsBitMap;

    }

    public boolean isPassageway() {
        return passageway;
    }

    public void setPassageway(boolean passageway) {
        this.passageway = passageway;
    }

    public boolean isAntiThief() {
        return antiThief;
    }

    public void setAntiThief(boolean antiThief) {
        this.antiThief = antiThief;
    }

    public boolean isHumanDetect() {
        return humanDetect;
    }

    public void setHumanDetect(boolean humanDetect) {
        this.humanDetect = humanDetect;
    }
}
