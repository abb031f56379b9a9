/*
 * Wraps a BluetoothDevice so it can be passed in an Intent or Bundle. writeToParcel writes the
 * device as a nested Parcelable, and the Parcel constructor, reached through CREATOR, reads it
 * back with BluetoothDevice's class loader. getMac returns that device's address.
 */
package com.qualaria.ynblelib.clj.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个蓝牙设备（可放进 Intent 传递）
 */
public class BleDevice implements Parcelable {

    private BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    protected BleDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are in the contents, so no flags are set.
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
