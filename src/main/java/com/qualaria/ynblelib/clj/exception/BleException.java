/*
 * Checked exception carrying a failure message, such as a connect status.
 */
package com.qualaria.ynblelib.clj.exception;

/**
 * 蓝牙操作失败的原因
 */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
