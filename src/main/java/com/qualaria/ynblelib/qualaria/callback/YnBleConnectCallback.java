package com.qualaria.ynblelib.qualaria.callback;

import android.bluetooth.BluetoothGatt;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;

/**
 * 连接回调，都在主线程；按需覆盖
 */
public abstract class YnBleConnectCallback {
    // 开始连接
    public void onStartConnect() {}
    // 连接失败
    public void onConnectFail(BleDevice bleDevice, BleException exception) {}
    // 连接成功
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {}
    // 发现服务，之后开启 indicate
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {}
    // 断开，isActiveDisConnected 为主动断开
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {}
}
