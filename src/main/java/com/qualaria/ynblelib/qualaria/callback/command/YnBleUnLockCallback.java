package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 开锁结果
 */
public interface YnBleUnLockCallback {
    // 开锁成功
    void onSuccess();
    // 失败
    void onFail();

}
