/*
 * Two no-argument hooks report whether setting options succeeded or failed.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleSetOptionsCallback {
    // 设置成功
    void onSuccess();
    // 设置失败
    void onFail();

}
