/*
 * Wraps Android BLE for one device at a time. A scan filtered by MAC stops at the first match or
 * on a timeout. A connection then runs service discovery and turns on indications by writing the
 * CCCD, and after that each incoming characteristic value goes to the listener. Every GATT
 * callback passes through post, which delivers it on the main-thread Handler only if its gatt is
 * still the current one, so a closed or replaced connection goes silent. The public calls and
 * those callbacks share scanState, gatt, connected and activeDisconnect, and init must run first
 * because it sets context, adapter and handler.
 */
package com.qualaria.ynblelib.clj;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.data.BleScanState;
import com.qualaria.ynblelib.clj.exception.BleException;

import java.util.Collections;
import java.util.UUID;

/**
 * BLE 基础层：扫描、连接、发现服务、开启 indicate、写数据、断开。一次连一个设备。
 * 须在主线程调用；系统的蓝牙回调都转到主线程再交给监听者。
 */
public class BleManager {

    /**
     * Standard Client Characteristic Configuration Descriptor; writing ENABLE_INDICATION_VALUE to
     * it on the indicate characteristic asks the peripheral to send indications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // 扫描监听
    public interface ScanListener {
        void onScanStarted(boolean success);
        // 找到的设备，超时为 null
        void onScanFinished(BleDevice device);
    }

    // 连接监听
    public interface GattListener {
        void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status);
        void onConnectFail(BleDevice device, BleException exception);
        void onServicesDiscovered(BluetoothGatt gatt, int status);
        // indicate 开启结果
        void onIndicate(boolean success);
        void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
        // 设备发来的数据
        void onReceive(byte[] data);
    }

    /**
     * Created eagerly, but usable only after init supplies the context, adapter and handler.
     */
    private static BleManager instance = new BleManager();

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    /**
     * The result runnable and cancelScan both check it, so a scan ends once, whether by match,
     * timeout or cancel.
     */
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private ScanCallback scanCallback;
    /**
     * Kept so cancelScan can remove the pending timeout when a match or a cancel ends the scan
     * early.
     */
    private Runnable scanTimeout;
    /**
     * The current connection; post compares each callback's gatt with it, so nulling or replacing
     * it drops that connection's later callbacks.
     */
    private BluetoothGatt gatt;
    /**
     * Set on STATE_CONNECTED and cleared on STATE_DISCONNECTED; write and isConnected rely on it,
     * and it decides between onDisConnected and onConnectFail.
     */
    private boolean connected;
    /**
     * Reported in onDisConnected so the listener can tell a requested disconnect from a lost link;
     * connect resets it.
     */
    private boolean activeDisconnect;
    private UUID serviceUuid, writeUuid, indicateUuid;

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        context = application;
        // The adapter can be null where there is no Bluetooth, which isSupportBle and isBlueEnable
        // check.
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new Handler(Looper.getMainLooper());
        scanState = BleScanState.STATE_IDLE;
        gatt = null;
        connected = false;
    }

    public boolean isSupportBle() {
        // Both an adapter and the BLE system feature are required.
        return adapter != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    // 按 MAC 扫描，找到即停
    public void scan(String mac, long timeout, final ScanListener listener) {
        // The scanner is null while Bluetooth is off; this is reported as a failed start, and
        // onScanFinished is then not called.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.onScanStarted(false);
            return;
        }
        // State changes before onScanStarted, so getScanSate called inside that callback already
        // returns scanning.
        scanState = BleScanState.STATE_SCANNING;
        listener.onScanStarted(true);
        // On timeout cancelScan stops the scanner and resets the state, then null tells the
        // listener that nothing was found.
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                cancelScan();
                listener.onScanFinished(null);
            }
        };
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanState == BleScanState.STATE_SCANNING) {
                            cancelScan();
                            listener.onScanFinished(new BleDevice(result.getDevice()));
                        }
                    }
                });
            }
        };
        // The filter lets only the given MAC through, and low-latency mode scans at full duty;
        // with timeout 10000 the timeout runs 10 s later unless a match removes it first.
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(mac).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        handler.postDelayed(scanTimeout, timeout);
    }

    /**
     * Returns early unless a scan is running, so the timeout, the result path and an outside
     * cancel can each call it.
     */
    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        scanState = BleScanState.STATE_IDLE;
        // Removing the timeout keeps it from later reporting a null result for a scan that already
        // ended.
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    public BleDevice getDevice(String mac) {
        // Builds the device from the MAC without scanning; connect by MAC uses it.
        return new BleDevice(adapter.getRemoteDevice(mac));
    }

    public boolean isConnected(String mac) {
        // connected is checked first, so gatt is read only while a link is up; the MAC comparison
        // ignores case.
        return connected && gatt.getDevice().getAddress().equalsIgnoreCase(mac);
    }

    // 连接，连上后发现服务并开启 indicate 特征值
    public void connect(final BleDevice device, UUID service, UUID write, UUID indicate, final GattListener listener) {
        // Kept for enableIndicate and write, which run later on this connection.
        serviceUuid = service;
        writeUuid = write;
        indicateUuid = indicate;
        // The old connection is closed and gatt is reassigned below, so post discards that
        // connection's late callbacks.
        if (gatt != null) {
            gatt.close();
        }
        connected = false;
        activeDisconnect = false;
        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces LE on dual-mode
        // devices.
        gatt = device.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                post(g, new Runnable() {
                    @Override
                    public void run() {
                        // Success is reported before discoverServices, so the listener sees
                        // onConnectSuccess, then onServicesDiscovered, then onIndicate.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            connected = true;
                            listener.onConnectSuccess(device, g, status);
                            g.discoverServices();
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            // connected still false means the attempt never succeeded, so
                            // onConnectFail carries the status; otherwise onDisConnected reports
                            // whether disconnect() asked for it.
                            boolean wasConnected = connected;
                            connected = false;
                            // gatt is nulled before close so any later callback for g is dropped
                            // by post.
                            gatt = null;
                            g.close();
                            if (wasConnected) {
                                listener.onDisConnected(activeDisconnect, device, g, status);
                            } else {
                                listener.onConnectFail(device, new BleException("connect fail, status " + status));
                            }
                        }
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                post(g, new Runnable() {
                    @Override
                    public void run() {
                        // Forwarded even on a failed status; enableIndicate then finds no
                        // characteristic and reports onIndicate(false).
                        listener.onServicesDiscovered(g, status);
                        enableIndicate(g, listener);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
                post(g, new Runnable() {
                    @Override
                    public void run() {
                        // Only the CCCD is written by this class, so each descriptor-write result
                        // is taken as the indicate result.
                        listener.onIndicate(status == BluetoothGatt.GATT_SUCCESS);
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                // The value is read here on the callback thread, not later inside the posted
                // runnable.
                final byte[] data = characteristic.getValue();
                post(g, new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceive(data);
                    }
                });
            }
        }, BluetoothDevice.TRANSPORT_LE);
    }

    // 转到主线程，已关闭的连接的回调丢弃
    private void post(final BluetoothGatt g, final Runnable runnable) {
        // g == gatt is checked on the main thread when the runnable runs, so callbacks queued
        // before a close or reconnect are discarded.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (g == gatt) {
                    runnable.run();
                }
            }
        });
    }

    private void enableIndicate(BluetoothGatt g, GattListener listener) {
        // A missing service, a missing characteristic or a refused local enable each end in
        // onIndicate(false) with no descriptor write.
        BluetoothGattService service = g.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(indicateUuid);
        if (characteristic == null || !g.setCharacteristicNotification(characteristic, true)) {
            listener.onIndicate(false);
            return;
        }
        // setCharacteristicNotification only registers locally; the CCCD write is what tells the
        // device to indicate.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        // A write that cannot be queued fails at once; a queued one reports later through
        // onDescriptorWrite.
        if (!g.writeDescriptor(descriptor)) {
            listener.onIndicate(false);
        }
    }

    // 写到写特征值
    public boolean write(byte[] data) {
        // Returns false when no link is up; true only means the write was queued.
        if (!connected) {
            return false;
        }
        // The characteristic is looked up on each call from the UUIDs saved by connect.
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(writeUuid);
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    // 主动断开；正在连接的直接放弃
    public void disconnect() {
        if (gatt == null) {
            return;
        }
        // Set first so the coming onDisConnected reports a requested disconnect.
        activeDisconnect = true;
        // When connected, the system's STATE_DISCONNECTED callback closes gatt; while still
        // connecting, it is closed here and nulled, so post drops any later state change and the
        // listener hears neither a failure nor a disconnect.
        if (connected) {
            gatt.disconnect();
        } else {
            gatt.close();
            gatt = null;
        }
    }
}
