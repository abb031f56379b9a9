package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 获取版本信息
 */
public interface YnBleGetVersionCallback {
    // 硬件版本，软件版本
    void onSuccess(String hardwareVersion, String softwareVersion);
    // 失败
    void onFail();

}
