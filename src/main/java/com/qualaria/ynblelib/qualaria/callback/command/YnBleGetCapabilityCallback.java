package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.YnBleCapability;

/**
 * 获取锁的能力值
 */
public interface YnBleGetCapabilityCallback {
    // 能力值
    void onSuccess(YnBleCapability ynBleCapability);
    // 失败
    void onFail();

}
