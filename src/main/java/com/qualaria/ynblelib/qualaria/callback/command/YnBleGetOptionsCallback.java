package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.YnBleOptions;

/**
 * 获取配置参数
 */
public interface YnBleGetOptionsCallback {
    // 配置参数
    void onSuccess(YnBleOptions ynBleOptions);
    // 失败
    void onFail();

}
