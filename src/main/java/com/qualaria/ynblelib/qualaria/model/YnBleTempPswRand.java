/*
 * Holds one random value of a temporary password table as a hex string in a plain bean.
 */
package com.qualaria.ynblelib.qualaria.model;

/**
 * 临时密码随机数（16 字节的十六进制）
 */
public class YnBleTempPswRand {

    private String rand;

    public String getRand() {
        return rand;
    }

    public void setRand(String rand) {
        this.rand = rand;
    }
}
