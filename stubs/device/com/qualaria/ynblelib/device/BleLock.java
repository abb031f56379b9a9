// Stands in for the lock hardware: the Bluetooth smart door lock as a GATT peripheral on Robolectric's Bluetooth shadows.
package com.qualaria.ynblelib.device;

import static com.qualaria.ynblelib.qualaria.YnBleManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.YnBleHistoryType;
import com.qualaria.ynblelib.qualaria.YnBleUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * The lock keeps its state in a JSONObject in the seed's "lock" format: userKey, capability, options (hex),
 * battery, users [{index, type, property (1 admin), password}], journal of unsynced user changes
 * [{operation (1 add, 0 delete), index, type, property}], history [{type, index, time (seconds)}] (the seed's
 * "ago" is turned into "time" at load), randSeed and rands (hex) once generated.
 */
public class BleLock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final int MAX_ADMIN = 3;
    public static final int RAND_COUNT = 20;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String mac;
    private final JSONObject state;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private long clockOffset;
    private int historySent;
    private byte[] challenge;
    private boolean authed;
    private boolean outOfRange;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic indicate;

    /** Turns Bluetooth LE on (feature, adapter, permissions) and places a lock with this state at mac. */
    public static BleLock place(String mac, JSONObject lock) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        BleLock bleLock = new BleLock(mac, lock);
        shadowOf(device).setGattConnectionInterceptor(bleLock);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return bleLock;
    }

    private BleLock(String mac, JSONObject lock) {
        this.mac = mac;
        state = JSON.parseObject(lock.toJSONString());
        for (Object o : state.getJSONArray("history")) {
            JSONObject h = (JSONObject) o;
            h.put("time", now() - h.getLongValue("ago"));
            h.remove("ago");
        }
    }

    /** The live state (see the class comment); tests read users, journal, history from it. */
    public JSONObject state() {
        return state;
    }

    /** Test hook: out of range the lock gets no frames, so it answers nothing (the link itself stays up). */
    public void setOutOfRange(boolean outOfRange) {
        this.outOfRange = outOfRange;
    }

    /** The lock's clock in seconds, set by the time sync. */
    public long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        indicate = new BluetoothGattCharacteristic(INDICATE_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        indicate.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(indicate);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(indicate);
        gatt = newGatt;
        app = shadowGatt.getGattCallback();
        authed = false;
        challenge = null;
        // 包一层应用的回调，看到应用写来的命令
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                if (!outOfRange) {
                    receive(characteristic.getValue());
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(mac);
            }
        });
    }

    // 应答 [cmd][状态][数据]，经 indicate 特征值发出
    private void answer(byte cmd, byte status, byte[] payload) {
        final byte[] frame = ByteBuffer.allocate(2 + payload.length).put(cmd).put(status).put(payload).array();
        final BluetoothGatt g = gatt;
        // On a phone, BluetoothGatt callbacks come on a binder thread unless a handler is passed
        // at connect; this stub posts every answer to the main looper, so the app sees nothing
        // until the test idles that looper, for example with StartRunner.settle or
        // ShadowLooper.idleMainLooper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A real peripheral sends indications only after the client writes the enable
                // value to the CCCD descriptor; this stub never checks that descriptor and
                // indicates every answer whether or not the app turned indications on.
                indicate.setValue(frame);
                app.onCharacteristicChanged(g, indicate, frame);
            }
        });
    }

    private void answer(byte cmd, byte status) {
        answer(cmd, status, new byte[0]);
    }

    private void receive(byte[] frame) {
        byte cmd = frame[0];
        ByteBuffer data = ByteBuffer.wrap(frame, 1, frame.length - 1);
        byte[] payload = Arrays.copyOfRange(frame, 1, frame.length);
        byte[] userKey = HexUtil.hexStringToBytes(state.getString("userKey"));
        JSONArray users = state.getJSONArray("users");
        JSONArray journal = state.getJSONArray("journal");
        JSONArray history = state.getJSONArray("history");
        if (cmd == CMD_GET_CHALLENGE) {
            challenge = randomBytes();
            answer(cmd, EOK, challenge);
            return;
        }
        if (cmd == CMD_REQ_AUTH) {
            authed = challenge != null && Arrays.equals(payload, YnBleUtils.genCkey(userKey, challenge));
            answer(cmd, authed ? EOK : EFAIL);
            return;
        }
        if (cmd == CMD_SHARE) {
            // 分享：新增一把蓝牙钥匙
            if (!Arrays.equals(payload, YnBleUtils.genCkey(userKey, HexUtil.hexStringToBytes(mac.replace(":", ""))))) {
                answer(cmd, EFAIL);
                return;
            }
            int index = 1;
            while (find(index) != null) {
                index++;
            }
            JSONObject user = new JSONObject();
            user.put("index", index);
            user.put("type", 6);
            user.put("property", 0);
            users.add(user);
            record(journal, 1, user);
            addHistory(YnBleHistoryType.BLUETOOTH_ADD, index);
            answer(cmd, EOK, ByteBuffer.allocate(2).putShort((short) index).array());
            return;
        }
        if (!authed) {
            answer(cmd, EFAIL);
            return;
        }
        switch (cmd) {
            case CMD_GET_CAPABILITY:
                answer(cmd, EOK, HexUtil.hexStringToBytes(state.getString("capability")));
                break;
            case CMD_SYNC_TIME_BATTERY:
                clockOffset = (data.getInt() & 0xFFFFFFFFL) - System.currentTimeMillis() / 1000;
                answer(cmd, EOK, new byte[]{(byte) state.getIntValue("battery")});
                break;
            case CMD_GET_USER_STATISTICS:
                answer(cmd, EOK, ByteBuffer.allocate(4).putShort((short) users.size()).putShort((short) journal.size()).array());
                break;
            case CMD_SYNC_USER:
                for (Object o : journal) {
                    JSONObject j = (JSONObject) o;
                    answer(cmd, EOK, ByteBuffer.allocate(5).put(j.getByteValue("operation")).put(user(j)).array());
                }
                journal.clear();
                answer(cmd, EOK);
                break;
            case CMD_FORCE_SYNC_USER:
                for (Object o : users) {
                    answer(cmd, EOK, user((JSONObject) o));
                }
                journal.clear();
                answer(cmd, EOK);
                break;
            case CMD_SYNC_HISTORY:
                for (; historySent < history.size(); historySent++) {
                    JSONObject h = history.getJSONObject(historySent);
                    answer(cmd, EOK, ByteBuffer.allocate(7).put(h.getByteValue("type"))
                            .putShort(h.getShortValue("index")).putInt((int) h.getLongValue("time")).array());
                }
                answer(cmd, EOK, new byte[]{YnBleHistoryType.FINISH, 0, 0, 0, 0, 0, 0});
                break;
            case CMD_GET_OPTIONS:
                answer(cmd, EOK, HexUtil.hexStringToBytes(state.getString("options")));
                break;
            case CMD_SET_OPTIONS:
                state.put("options", HexUtil.bytesToHexString(payload));
                answer(cmd, EOK);
                break;
            case CMD_UNLOCK:
                addHistory(YnBleHistoryType.BLUETOOTH_UNLOCK, 0);
                answer(cmd, EOK);
                break;
            case CMD_UNBIND:
                users.clear();
                journal.clear();
                history.clear();
                historySent = 0;
                answer(cmd, EOK);
                break;
            case CMD_MODIFY_USER:
                modifyUser(data, users);
                break;
            case CMD_CLEAR_USER: {
                JSONObject user = find(data.getShort());
                if (user == null) {
                    answer(cmd, EFAIL, Arrays.copyOf(payload, 2));
                } else if (user.getIntValue("property") == 1 && admins() == 1) {
                    answer(cmd, EDELONLYADMIN, Arrays.copyOf(payload, 2));
                } else {
                    users.remove(user);
                    record(journal, 0, user);
                    addHistory(30 + historyUnit(user.getIntValue("type")), user.getIntValue("index"));
                    answer(cmd, EOK, Arrays.copyOf(payload, 2));
                }
                break;
            }
            case CMD_GEN_RAND_TBL: {
                byte[] seed = randomBytes();
                JSONArray rands = new JSONArray();
                answer(cmd, EOK, seed);
                for (int i = 0; i < RAND_COUNT; i++) {
                    byte[] rand = randomBytes();
                    rands.add(HexUtil.bytesToHexString(rand));
                    answer(cmd, EOK, rand);
                }
                state.put("randSeed", HexUtil.bytesToHexString(seed));
                state.put("rands", rands);
                answer(cmd, EOK);
                break;
            }
            default:
                answer(cmd, EFAIL);
        }
    }

    // 修改属性或密码：唯一管理员不能降级，管理员最多 MAX_ADMIN 个，密码不能与别的钥匙重复
    private void modifyUser(ByteBuffer data, JSONArray users) {
        JSONObject user = find(data.getShort());
        data.get();
        int property = data.get();
        byte[] pwd = new byte[data.get()];
        data.get(pwd);
        String password = pwd.length == 0 ? null : new String(pwd);
        if (user == null) {
            answer(CMD_MODIFY_USER, EFAIL);
            return;
        }
        boolean admin = user.getIntValue("property") == 1;
        if (admin && property != 1 && admins() == 1) {
            answer(CMD_MODIFY_USER, EFAIL, user(user));
            return;
        }
        if (!admin && property == 1 && admins() >= MAX_ADMIN) {
            answer(CMD_MODIFY_USER, EADMINFULL, user(user));
            return;
        }
        for (Object o : users) {
            if (o != user && password != null && password.equals(((JSONObject) o).getString("password"))) {
                answer(CMD_MODIFY_USER, EPWDEXIST, user(user));
                return;
            }
        }
        user.put("property", property);
        if (password != null) {
            user.put("password", password);
        }
        answer(CMD_MODIFY_USER, EOK, user(user));
    }

    // [编号 2][类型 1][属性 1]
    private byte[] user(JSONObject u) {
        return ByteBuffer.allocate(4).putShort(u.getShortValue("index")).put(u.getByteValue("type"))
                .put(u.getByteValue("property")).array();
    }

    private JSONObject find(int index) {
        for (Object o : state.getJSONArray("users")) {
            if (((JSONObject) o).getIntValue("index") == index) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private int admins() {
        int n = 0;
        for (Object o : state.getJSONArray("users")) {
            n += ((JSONObject) o).getIntValue("property") == 1 ? 1 : 0;
        }
        return n;
    }

    private void record(JSONArray journal, int operation, JSONObject user) {
        JSONObject j = new JSONObject();
        j.put("operation", operation);
        j.put("index", user.get("index"));
        j.put("type", user.get("type"));
        j.put("property", user.get("property"));
        journal.add(j);
    }

    private void addHistory(int type, int index) {
        JSONObject h = new JSONObject();
        h.put("type", type);
        h.put("index", index);
        h.put("time", now());
        state.getJSONArray("history").add(h);
    }

    // 钥匙类型在 YnBleHistoryType 里的个位：1-6 同类型，人脸 (8) 为 7
    private static int historyUnit(int type) {
        return type == 8 ? 7 : type;
    }

    private byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }
}
