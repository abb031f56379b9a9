/*
 * Implements the lock command protocol on top of BleManager. connect and scanAndConnect set up the
 * link; send frames each command as [cmd][payload] and writes it; receive parses each reply,
 * [cmd][status][data], and dispatches it by command byte to the callback set through the matching
 * setter. Commands and connection calls are posted to the main handler, so sending and receiving
 * share authed, randSeed and rands on one thread. Authentication takes two steps inside receive:
 * the challenge reply triggers CMD_REQ_AUTH carrying genCkey(userKey, challenge), and that reply
 * sets authed. Each callback must be set before its command's reply arrives.
 */
package com.qualaria.ynblelib.qualaria;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualaria.ynblelib.clj.BleManager;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanAndConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.command.*;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/****************************************************
 * description: 锁的蓝牙命令。命令可在任意线程调用，都转到主线程执行；回调都在主线程。
 * 命令末尾的 boolean log：enableLog(true) 时是否把这条命令写进日志，不影响回调。
 ********************************************************/

public class YnBleManager {

    // 一个服务：写特征值 (app -> 锁)，indicate 特征值 (锁 -> app)
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Passed to BleManager.connect, which looks up the write and indicate characteristics under
     * SERVICE_UUID by these UUIDs.
     */
    public static final UUID WRITE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID INDICATE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    // 命令字。app -> 锁: [cmd][数据]；锁 -> app: [cmd][状态][数据]。数字大端，时间为秒，钥匙编号 2 字节，每帧不超过 20 字节
    public static final byte CMD_GET_CHALLENGE = 0x01;      // -> [16 字节随机挑战]
    public static final byte CMD_REQ_AUTH = 0x02;           // [genCkey(用户密钥, 挑战)] ->
    public static final byte CMD_GET_CAPABILITY = 0x03;     // -> [能力值 4]
    public static final byte CMD_SYNC_TIME_BATTERY = 0x04;  // [时间 4] -> [电量 1]
    public static final byte CMD_GET_USER_STATISTICS = 0x05;// -> [钥匙总数 2][未同步数 2]
    public static final byte CMD_SYNC_USER = 0x06;          // 每帧 -> [操作 1][编号 2][类型 1][属性 1]，结束帧无数据
    public static final byte CMD_FORCE_SYNC_USER = 0x07;    // 每帧 -> [编号 2][类型 1][属性 1]，结束帧无数据
    public static final byte CMD_SYNC_HISTORY = 0x08;       // 每帧 -> [YnBleHistoryType 1][编号 2][时间 4]，类型 FINISH 结束
    public static final byte CMD_GET_OPTIONS = 0x09;        // -> [配置 4]
    public static final byte CMD_SET_OPTIONS = 0x0A;        // [配置 4] ->
    public static final byte CMD_UNLOCK = 0x0B;
    public static final byte CMD_UNBIND = 0x0C;
    public static final byte CMD_MODIFY_USER = 0x0D;        // [编号 2][类型 1][属性 1][密码长度 1][密码] -> [编号 2][类型 1][属性 1]
    public static final byte CMD_CLEAR_USER = 0x0E;         // [编号 2] -> [编号 2]
    public static final byte CMD_GEN_RAND_TBL = 0x0F;       // 首帧 -> [种子 16]，之后每帧 [随机数 16]，结束帧无数据
    public static final byte CMD_SHARE = 0x10;              // [genCkey(用户密钥, MAC)] -> [新蓝牙钥匙编号 2]，无需认证

    // 状态码
    public static final byte EOK = 0;
    /**
     * send also builds a local [cmd, EFAIL] reply when a write cannot be queued.
     */
    public static final byte EFAIL = 1;
    public static final byte EADMINFULL = 2;
    public static final byte EPWDEXIST = 3;
    public static final byte EDELONLYADMIN = 4;

    /**
     * Created eagerly; init must run before any command because it creates the handler and the
     * key.
     */
    private static YnBleManager instance = new YnBleManager();

    private BleManager bleManager = BleManager.getInstance();
    private Handler handler;
    private String tag;
    /**
     * 16 bytes decoded from the 32-digit hex key and used as the AES key for authentication and
     * share codes.
     */
    private byte[] userKey;
    private boolean logEnabled;
    /**
     * Set only by a CMD_REQ_AUTH reply; cleared at each connect and on each disconnect.
     */
    private boolean authed;
    /**
     * While true, a connect or scanAndConnect runnable is parked in heldConnect instead of
     * running; a newer one replaces an older one.
     */
    private boolean fakeConnect;
    private Runnable heldConnect;
    /**
     * Also marks the phase of CMD_GEN_RAND_TBL: null means the next data frame is the seed.
     */
    private String randSeed;
    private List<YnBleTempPswRand> rands;

    private YnBleIndicateCallback indicateCallback;
    private YnBleRequestAuthCallback requestAuthCallback;
    private YnBleGetCapabilityCallback getCapabilityCallback;
    private YnBleSyncTimeBatteryCallback syncTimeBatteryCallback;
    private YnBleGetUserStatisticsCallback getUserStatisticsCallback;
    private YnBleSyncUserCallback syncUserCallback;
    private YnBleForceSyncUserCallback forceSyncUserCallback;
    private YnBleSyncHistoryCallback syncHistoryCallback;
    private YnBleEnrollUserCallback enrollUserCallback;
    private YnBleModifyUserCallback modifyUserCallback;
    private YnBleClearUserCallback clearUserCallback;
    private YnBleUnBindCallback unBindCallback;
    private YnBleUnLockCallback unLockCallback;
    private YnBleGetVersionCallback getVersionCallback;
    private YnBleGetOptionsCallback getOptionsCallback;
    private YnBleSetOptionsCallback setOptionsCallback;
    private YnBleGenRandTblCallback genRandTblCallback;

    public static YnBleManager getInstance() {
        return instance;
    }

    /**
     * tag 为日志标签，userKey 为 32 位十六进制的用户密钥
     */
    public void init(Application application, String tag, String userKey) {
        // BleManager is initialised first so its adapter and handler exist before any call is
        // forwarded.
        bleManager.init(application);
        handler = new Handler(Looper.getMainLooper());
        this.tag = tag;
        // 32 hex digits become 16 bytes, the AES-128 key length genCkey needs.
        this.userKey = HexUtil.hexStringToBytes(userKey);
        authed = false;
        fakeConnect = false;
        heldConnect = null;
    }

    public void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public boolean isSupportBle() {
        return bleManager.isSupportBle();
    }

    public boolean isBlueEnable() {
        return bleManager.isBlueEnable();
    }

    public void scanAndConnect(final String mac, final long timeout, final YnBleScanAndConnectCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fakeConnect) {
                    // The runnable parks itself, so setFakeConnect(false) posts the same request
                    // again; by then fakeConnect is false and it runs.
                    heldConnect = this;
                    return;
                }
                bleManager.scan(mac, timeout, new BleManager.ScanListener() {
                    @Override
                    public void onScanStarted(boolean success) {
                        callback.onScanStarted(success);
                    }

                    @Override
                    public void onScanFinished(BleDevice device) {
                        // Null means the scan timed out; connect is attempted only when a device
                        // was found, reusing the same callback.
                        callback.onScanFinished(device);
                        if (device != null) {
                            connect(device, callback);
                        }
                    }
                });
            }
        });
    }

    public void connect(final String mac, final YnBleConnectCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fakeConnect) {
                    heldConnect = this;
                    return;
                }
                // Connects by MAC without scanning.
                connect(bleManager.getDevice(mac), callback);
            }
        });
    }

    private void connect(BleDevice device, final YnBleConnectCallback callback) {
        // Authentication holds per connection, so each attempt starts unauthenticated.
        authed = false;
        callback.onStartConnect();
        bleManager.connect(device, SERVICE_UUID, WRITE_UUID, INDICATE_UUID, new BleManager.GattListener() {
            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                callback.onConnectSuccess(device, gatt, status);
            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                callback.onConnectFail(device, exception);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                callback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onIndicate(boolean success) {
                // Replies arrive as indications, so commands are only answered once
                // onCharacteristicChangedSuccess has been seen; indicateCallback must be set
                // before connecting.
                if (success) {
                    indicateCallback.onCharacteristicChangedSuccess();
                } else {
                    indicateCallback.onCharacteristicChangedFail();
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                authed = false;
                callback.onDisConnected(isActiveDisConnected, device, gatt, status);
            }

            @Override
            public void onReceive(byte[] data) {
                // Each indication frame is parsed as a lock reply.
                receive(data);
            }
        });
    }

    public void cancelScan() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bleManager.cancelScan();
            }
        });
    }

    // 主动断开，onDisConnected(true, ...) 随后在主线程回调
    public void disconnectAllDevice() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bleManager.disconnect();
            }
        });
    }

    public void destroy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any parked connect is dropped rather than run, then the scan is stopped and the
                // link closed.
                heldConnect = null;
                fakeConnect = false;
                bleManager.cancelScan();
                bleManager.disconnect();
            }
        });
    }

    // 已连接且认证的是这台设备
    public boolean isAuthed(BleDevice bleDevice) {
        // Needs a non-null device, a successful auth on this link, and a live connection to the
        // same MAC.
        return bleDevice != null && authed && bleManager.isConnected(bleDevice.getMac());
    }

    // true: connect / scanAndConnect 先挂起（只留最后一个），false 时执行挂起的那个
    public void setFakeConnect(boolean fakeConnect) {
        // Not posted, so it runs on the caller's thread; on switching off, the single parked
        // runnable is posted and cleared.
        this.fakeConnect = fakeConnect;
        if (!fakeConnect && heldConnect != null) {
            handler.post(heldConnect);
            heldConnect = null;
        }
    }

    // 分享命令（十六进制）：[CMD_SHARE][genCkey(用户密钥, MAC 6 字节)]
    public String genShareCmd(String mac) {
        // "AA:BB:CC:DD:EE:FF" loses its colons, giving 12 hex digits and 6 bytes, which genCkey
        // zero-pads to 16 and encrypts with the user key.
        byte[] ckey = YnBleUtils.genCkey(userKey, HexUtil.hexStringToBytes(mac.replace(":", "")));
        // 17 bytes, the command byte plus the 16-byte ckey, returned as 34 hex characters.
        return HexUtil.bytesToHexString(ByteBuffer.allocate(17).put(CMD_SHARE).put(ckey).array());
    }

    public void bleCmdReqAuth() {
        // Authentication begins by asking for the challenge; receive sends CMD_REQ_AUTH when the
        // challenge arrives.
        send(CMD_GET_CHALLENGE, new byte[0], true);
    }

    public void bleCmdGetCapability() {
        send(CMD_GET_CAPABILITY, new byte[0], true);
    }

    public void bleCmdSyncTimeBattery() {
        // Epoch seconds cast to int and written as 4 big-endian bytes, ByteBuffer's default order.
        send(CMD_SYNC_TIME_BATTERY, ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)).array(), true);
    }

    public void bleCmdGetUserStatistics() {
        send(CMD_GET_USER_STATISTICS, new byte[0], true);
    }

    public void bleCmdSyncUser() {
        send(CMD_SYNC_USER, new byte[0], true);
    }

    public void bleCmdForceSyncUser() {
        send(CMD_FORCE_SYNC_USER, new byte[0], true);
    }

    public void bleCmdSyncHistory() {
        send(CMD_SYNC_HISTORY, new byte[0], true);
    }

    public void bleCmdGetOptions(boolean log) {
        send(CMD_GET_OPTIONS, new byte[0], log);
    }

    public void bleCmdSetOptions(YnBleOptions ynBleOptions, boolean log) {
        send(CMD_SET_OPTIONS, ynBleOptions.toOptionsBitMap(), log);
    }

    public void bleCmdUnLock(boolean log) {
        send(CMD_UNLOCK, new byte[0], log);
    }

    public void bleCmdUnBind(boolean log) {
        send(CMD_UNBIND, new byte[0], log);
    }

    // password 为 null 时只改属性
    public void bleCmdModifyUser(int index, int type, int property, String password, boolean log) {
        byte[] pwd = password == null ? new byte[0] : password.getBytes();
        // The payload is index 2 bytes, type 1, property 1, length 1 and then the password; with
        // "123456" it is 11 bytes, and a null password gives length 0. getBytes uses the platform
        // default charset.
        send(CMD_MODIFY_USER, ByteBuffer.allocate(5 + pwd.length).putShort((short) index).put((byte) type)
                .put((byte) property).put((byte) pwd.length).put(pwd).array(), log);
    }

    public void bleCmdClearUser(short index, boolean log) {
        // A 2-byte big-endian index: 5 sends 0e 00 05.
        send(CMD_CLEAR_USER, ByteBuffer.allocate(2).putShort(index).array(), log);
    }

    public void bleCmdGenRandTbl(boolean log) {
        send(CMD_GEN_RAND_TBL, new byte[0], log);
    }

    private void send(final byte cmd, final byte[] payload, final boolean log) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The frame is built on the main thread, just before the write.
                byte[] frame = ByteBuffer.allocate(1 + payload.length).put(cmd).put(payload).array();
                // A frame is logged only when both the per-command flag and enableLog are on.
                if (log && logEnabled) {
                    Log.d(tag, "write " + HexUtil.bytesToHexString(frame));
                }
                // 写不出去按 EFAIL 回调
                if (!bleManager.write(frame)) {
                    // A refused write is fed back through receive as [cmd, EFAIL], so the
                    // command's onFail fires; for CMD_GEN_RAND_TBL this also clears randSeed.
                    receive(new byte[]{cmd, EFAIL});
                }
            }
        });
    }

    // 解析锁的应答 [cmd][状态][数据]
    private void receive(byte[] frame) {
        // The payload excludes the command and status bytes: reply 05 00 00 0a 00 03 gives status
        // EOK and payload 00 0a 00 03.
        byte status = frame[1];
        boolean ok = status == EOK;
        byte[] payload = Arrays.copyOfRange(frame, 2, frame.length);
        // ByteBuffer reads big-endian, as the protocol defines.
        ByteBuffer data = ByteBuffer.wrap(payload);
        switch (frame[0]) {
            case CMD_GET_CHALLENGE:
                if (ok) {
                    // The challenge payload is encrypted with the user key and sent back; the
                    // lock's answer comes back through the CMD_REQ_AUTH case.
                    send(CMD_REQ_AUTH, YnBleUtils.genCkey(userKey, payload), true);
                } else {
                    requestAuthCallback.onFail();
                }
                break;
            case CMD_REQ_AUTH:
                authed = ok;
                if (ok) {
                    requestAuthCallback.onSuccess();
                } else {
                    requestAuthCallback.onFail();
                }
                break;
            case CMD_GET_CAPABILITY:
                if (ok) {
                    getCapabilityCallback.onSuccess(new YnBleCapability(payload));
                } else {
                    getCapabilityCallback.onFail();
                }
                break;
            case CMD_SYNC_TIME_BATTERY:
                if (ok) {
                    // The mask reads the battery byte as 0–255.
                    syncTimeBatteryCallback.onSuccess(data.get() & 0xFF);
                } else {
                    syncTimeBatteryCallback.onFail();
                }
                break;
            case CMD_GET_USER_STATISTICS:
                if (ok) {
                    // Reads total keys, then unsynced keys: for payload 00 0a 00 03 this gives 10
                    // and 3.
                    getUserStatisticsCallback.onSuccess(data.getShort(), data.getShort());
                } else {
                    getUserStatisticsCallback.onFail();
                }
                break;
            case CMD_SYNC_USER:
                if (!ok) {
                    syncUserCallback.onFail();
                } else if (payload.length == 0) {
                    syncUserCallback.onSyncFinish();
                } else {
                    int operation = data.get();
                    int keyId = data.getShort();
                    int keyType = data.get();
                    // Fields are read in wire order, and the property byte, read last, is passed
                    // before keyType.
                    syncUserCallback.onSuccess(operation, keyId, data.get(), keyType);
                }
                break;
            case CMD_FORCE_SYNC_USER:
                if (!ok) {
                    forceSyncUserCallback.onFail();
                } else if (payload.length == 0) {
                    forceSyncUserCallback.onSyncFinish();
                } else {
                    int keyId = data.getShort();
                    int keyType = data.get();
                    forceSyncUserCallback.onSuccess(keyId, data.get(), keyType);
                }
                break;
            case CMD_SYNC_HISTORY:
                if (!ok) {
                    syncHistoryCallback.onFail();
                } else if (payload[0] == YnBleHistoryType.FINISH) {
                    syncHistoryCallback.onSyncFinish();
                } else {
                    // Arguments are evaluated left to right, so type, id and time are read in wire
                    // order; the time is taken as unsigned, so ff ff ff ff gives 4294967295.
                    syncHistoryCallback.onSuccess(data.get(), data.getShort(), data.getInt() & 0xFFFFFFFFL);
                }
                break;
            case CMD_GET_OPTIONS:
                if (ok) {
                    getOptionsCallback.onSuccess(new YnBleOptions(payload));
                } else {
                    getOptionsCallback.onFail();
                }
                break;
            case CMD_SET_OPTIONS:
                if (ok) {
                    setOptionsCallback.onSuccess();
                } else {
                    setOptionsCallback.onFail();
                }
                break;
            case CMD_UNLOCK:
                if (ok) {
                    unLockCallback.onSuccess();
                } else {
                    unLockCallback.onFail();
                }
                break;
            case CMD_UNBIND:
                if (ok) {
                    unBindCallback.onSuccess();
                } else {
                    unBindCallback.onFail();
                }
                break;
            case CMD_MODIFY_USER:
                if (ok) {
                    int keyId = data.getShort();
                    int keyType = data.get();
                    // The reply repeats the key id, type and property in wire order.
                    modifyUserCallback.onSuccess(keyId, keyType, data.get());
                } else if (status == EADMINFULL) {
                    // The byte at payload offset 2 is passed to onAdminFull.
                    modifyUserCallback.onAdminFull(payload[2]);
                } else if (status == EPWDEXIST) {
                    modifyUserCallback.onPasswordExist();
                } else {
                    modifyUserCallback.onFail();
                }
                break;
            case CMD_CLEAR_USER:
                if (ok) {
                    // The lock echoes the cleared key's id.
                    clearUserCallback.onSuccess(data.getShort());
                } else if (status == EDELONLYADMIN) {
                    clearUserCallback.onDelOnlyAdmin();
                } else {
                    clearUserCallback.onFail();
                }
                break;
            case CMD_GEN_RAND_TBL:
                // Multi-frame exchange: the first non-empty frame sets the seed and a fresh list,
                // each further non-empty frame adds one random, and an empty frame delivers both.
                // Frames seed, r1, r2, empty give onSuccess(seed, [r1, r2]); a failure at any
                // point clears the seed.
                if (!ok) {
                    randSeed = null;
                    genRandTblCallback.onFail();
                } else if (payload.length == 0) {
                    List<YnBleTempPswRand> list = rands;
                    String seed = randSeed;
                    // Clearing the seed lets the next command begin a new table.
                    randSeed = null;
                    genRandTblCallback.onSuccess(seed, list);
                } else if (randSeed == null) {
                    randSeed = HexUtil.bytesToHexString(payload);
                    rands = new ArrayList<>();
                } else {
                    YnBleTempPswRand rand = new YnBleTempPswRand();
                    rand.setRand(HexUtil.bytesToHexString(payload));
                    rands.add(rand);
                }
                break;
        }
    }

    /**
     * receive calls these callbacks without null checks, so each must be set before sending the
     * command that uses it; a later call replaces the earlier callback.
     */
    public void setIndicateCallback(YnBleIndicateCallback callback) {
        indicateCallback = callback;
    }

    public void setRequestAuthCallback(YnBleRequestAuthCallback callback) {
        requestAuthCallback = callback;
    }

    public void setGetCapabilityCallback(YnBleGetCapabilityCallback callback) {
        getCapabilityCallback = callback;
    }

    public void setSyncTimeBatteryCallback(YnBleSyncTimeBatteryCallback callback) {
        syncTimeBatteryCallback = callback;
    }

    public void setGetUserStatisticsCallback(YnBleGetUserStatisticsCallback callback) {
        getUserStatisticsCallback = callback;
    }

    public void setSyncUserCallback(YnBleSyncUserCallback callback) {
        syncUserCallback = callback;
    }

    public void setForceSyncUserCallback(YnBleForceSyncUserCallback callback) {
        forceSyncUserCallback = callback;
    }

    public void setSyncHistoryCallback(YnBleSyncHistoryCallback callback) {
        syncHistoryCallback = callback;
    }

    public void setEnrollUserCallback(YnBleEnrollUserCallback callback) {
        enrollUserCallback = callback;
    }

    public void setModifyUserCallback(YnBleModifyUserCallback callback) {
        modifyUserCallback = callback;
    }

    public void setClearUserCallback(YnBleClearUserCallback callback) {
        clearUserCallback = callback;
    }

    public void setUnBindCallback(YnBleUnBindCallback callback) {
        unBindCallback = callback;
    }

    public void setUnLockCallback(YnBleUnLockCallback callback) {
        unLockCallback = callback;
    }

    public void setGetVersionCallback(YnBleGetVersionCallback callback) {
        getVersionCallback = callback;
    }

    public void setGetOptionsCallback(YnBleGetOptionsCallback callback) {
        getOptionsCallback = callback;
    }

    public void setSetOptionsCallback(YnBleSetOptionsCallback callback) {
        setOptionsCallback = callback;
    }

    public void setGenRandTblCallback(YnBleGenRandTblCallback callback) {
        genRandTblCallback = callback;
    }
}
