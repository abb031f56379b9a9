package com.qualaria.ynblelib.qualaria.callback;

import com.qualaria.ynblelib.clj.data.BleDevice;

/**
 * 扫描并连接回调：先扫描，找到设备再按 YnBleConnectCallback 连接
 */
public abstract class YnBleScanAndConnectCallback extends YnBleConnectCallback {
    // 扫描开始
    public void onScanStarted(boolean success) {}
    // 扫描结束，找到的设备，没找到为 null（此时不连接）
    public void onScanFinished(BleDevice scanResult) {}
}
