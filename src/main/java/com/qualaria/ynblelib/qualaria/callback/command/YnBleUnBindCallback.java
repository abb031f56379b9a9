package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 解绑（锁恢复初始状态）结果
 */
public interface YnBleUnBindCallback {
    // 解绑成功
    void onSuccess();
    // 失败
    void onFail();

}
