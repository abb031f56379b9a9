package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * indicate 通道开启结果
 */
public interface YnBleIndicateCallback {
    // 开启成功
    void onCharacteristicChangedSuccess();
    // 开启失败
    void onCharacteristicChangedFail();

}
