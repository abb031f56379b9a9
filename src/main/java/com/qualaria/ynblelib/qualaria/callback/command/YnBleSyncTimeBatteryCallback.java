package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 同步时间并获取电量
 */
public interface YnBleSyncTimeBatteryCallback {
    // 电量百分比
    void onSuccess(int battery);
    // 失败
    void onFail();

}
