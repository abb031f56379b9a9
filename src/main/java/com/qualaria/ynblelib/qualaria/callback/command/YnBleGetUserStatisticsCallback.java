package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 获取钥匙数量
 */
public interface YnBleGetUserStatisticsCallback {
    // 钥匙总数，未同步的变更数
    void onSuccess(int totalUser, int unSyncUser);
    // 失败
    void onFail();

}
