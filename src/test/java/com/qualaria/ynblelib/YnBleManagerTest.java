/*
 * Drives the shared YnBleManager against the BleLock placed from stubs/seed.json and checks, in
 * order, what its callbacks report. Every callback appends a short tag and its arguments to ev.
 * take idles the main looper and then drains ev, so each assertion sees exactly the events since
 * the previous take. connect re-inits the manager and reinstalls every callback before scanning.
 * The indicate callback itself requests auth, so the connect sequence always ends with the auth
 * result. The screen callback reconnects on every disconnect, which fakeConnectHoldsConnect builds
 * on.
 */
package com.qualaria.ynblelib;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qualaria.ynblelib.clj.BleManager;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.device.BleLock;
import com.qualaria.ynblelib.qualaria.*;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanAndConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.command.*;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// 像主界面那样驱动 YnBleManager，对面是 stubs/device 的锁
@RunWith(RobolectricTestRunner.class)
public class YnBleManagerTest {

    /**
     * Every test connects to this address, which is also the address placeLock places the lock
     * under.
     */
    private static final String MAC = "C8:FD:19:00:00:01";
    private final YnBleManager m = YnBleManager.getInstance();
    /**
     * Events in arrival order, filled by the callbacks and drained by take.
     */
    private final List<String> ev = new ArrayList<>();
    private BleLock lock;
    /**
     * Set by onScanFinished; isAuthed is asked about this device.
     */
    private BleDevice device;
    /**
     * seed and rands hold the latest random table reported to the gen-rand-table callback.
     */
    private String seed;
    private List<YnBleTempPswRand> rands;

    private final YnBleScanAndConnectCallback screen = new YnBleScanAndConnectCallback() {
        public void onScanStarted(boolean success) { ev.add("scan " + success); }
        public void onScanFinished(BleDevice d) { device = d; ev.add("found " + d.getMac()); }
        public void onStartConnect() { ev.add("start"); }
        public void onConnectSuccess(BleDevice d, BluetoothGatt gatt, int status) { ev.add("connected"); }
        public void onServicesDiscovered(BluetoothGatt gatt, int status) { ev.add("services"); }
        // Reconnects right away with itself as the callback, so a dropped link is followed by a
        // fresh start, connected, services sequence.
        public void onDisConnected(boolean active, BleDevice d, BluetoothGatt gatt, int status) {
            ev.add("disconnected " + active);
            m.connect(MAC, this);
        }
    };

    @Before
    public void placeLock() throws Exception {
        // Each test reads the same seed file and places the first device's lock entry, so every
        // test starts from the same lock state.
        JSONObject seedJson = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), "UTF-8"));
        lock = BleLock.place(MAC, seedJson.getJSONArray("devices").getJSONObject(0).getJSONObject("lock"));
    }

    private String take() {
        // Idling runs the queued main-looper work first, so replies posted there reach the log
        // before it is read.
        ShadowLooper.idleMainLooper();
        String s = ev.toString();
        // Clearing makes the next take return only what happened after this one.
        ev.clear();
        return s;
    }

    private void connect(String userKey, String expected) {
        m.init(RuntimeEnvironment.getApplication(), "QUALARIA", userKey);
        setCallbacks();
        m.scanAndConnect(MAC, 10000, screen);
        // The handshake must run in this exact order: scan, find, connect, discover services,
        // enable indications, then the auth reply triggered from the indicate callback.
        assertEquals("[scan true, found " + MAC + ", start, connected, services, indicate, " + expected + "]", take());
    }

    private void connect() {
        // The user key the placed lock accepts; wrongUserKeyRefused passes a different key and
        // gets "auth fail".
        connect("00112233445566778899aabbccddeeff", "auth");
    }

    @Test
    public void connectAndAuth() {
        connect();
        assertTrue(m.isAuthed(device));
        // isAuthed is per device, so a device at another address is not authenticated even while
        // this one is.
        assertFalse(m.isAuthed(new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:FD:19:00:00:02"))));
        // 分享命令让锁添加一把蓝牙钥匙
        BleManager.getInstance().write(HexUtil.hexStringToBytes(m.genShareCmd(MAC)));
        // The share write has no callback; take only runs the looper so the lock can process it.
        take();
        // The seeded lock holds five users, so the key added by the share sits at list position 5.
        assertEquals(3, lock.state().getJSONArray("users").getJSONObject(5).getIntValue("index"));
    }

    @Test
    public void wrongUserKeyRefused() {
        connect("ffeeddccbbaa99887766554433221100", "auth fail");
        assertFalse(m.isAuthed(device));
        // After a refused auth, commands fail, so the capability request reports "cap fail".
        m.bleCmdGetCapability();
        assertEquals("[cap fail]", take());
    }

    @Test
    public void capabilityTimeBatteryAndStatistics() {
        connect();
        m.bleCmdGetCapability();
        m.bleCmdSyncTimeBattery();
        m.bleCmdGetUserStatistics();
        // The three replies arrive in the order the commands were sent; "users 5 1" is five users
        // in total with one not yet synced.
        assertEquals("[cap 37f60000, battery 86, users 5 1]", take());
    }

    @Test
    public void syncUserThenForceSync() {
        connect();
        m.bleCmdSyncUser();
        m.bleCmdGetUserStatistics();
        m.bleCmdForceSyncUser();
        // Sync user reports the one unsynced user and ends, statistics then show zero unsynced,
        // and force sync lists every key as id, property, type.
        assertEquals("[user 1 7 0 3, user end, users 5 0, key 1 1 1, key 2 0 2, key 5 0 6, key 6 0 6, key 7 0 3, key end]", take());
    }

    @Test
    public void historyAndUnlock() {
        connect();
        m.bleCmdSyncHistory();
        // Each history line is type, id and age in minutes against lock.now(); for example an
        // entry 3600 seconds old prints 60.
        assertEquals("[history 2 2 60, history 23 7 30, history end]", take());
        m.bleCmdUnLock(true);
        m.bleCmdSyncHistory();
        m.bleCmdGetOptions(false);
        // The second sync lists only the new BLUETOOTH_UNLOCK entry, aged 0, and not the two
        // entries already synced.
        assertEquals("[unlocked, history " + YnBleHistoryType.BLUETOOTH_UNLOCK + " 0 0, history end, options 02000000]", take());
    }

    @Test
    public void modifyUser() {
        connect();
        m.bleCmdModifyUser(1, 1, 0, null, true);
        m.bleCmdModifyUser(5, 6, 0, "123456", true);
        m.bleCmdModifyUser(2, 2, 0, "654321", true);
        m.bleCmdModifyUser(2, 2, 1, null, true);
        m.bleCmdModifyUser(7, 3, 1, null, true);
        m.bleCmdModifyUser(5, 6, 1, null, true);
        m.bleCmdModifyUser(9, 2, 0, null, true);
        // In order: demoting admin index 1 fails, password 123456 for index 5 is already in use,
        // and index 2 gets 654321. Indexes 2 and 7 then become admins, and promoting 5 as a fourth
        // admin reports admin full. Unknown index 9 fails.
        assertEquals("[modify fail, pwd exist, modify 2 2 0, modify 2 2 1, modify 7 3 1, admin full 6, modify fail]", take());
        assertEquals("654321", lock.state().getJSONArray("users").getJSONObject(1).getString("password"));
    }

    @Test
    public void clearUser() throws Exception {
        connect();
        // 像 Timer 线程那样从别的线程调用
        Thread timer = new Thread(new Runnable() {
            public void run() { m.bleCmdClearUser((short) 6, false); }
        });
        timer.start();
        // join makes the other thread's clear go out before the main-thread commands, which fixes
        // the order of the replies.
        timer.join();
        m.bleCmdClearUser((short) 1, true);
        m.bleCmdClearUser((short) 9, true);
        m.bleCmdSyncUser();
        // "clear 6" arrives even though the command came from another thread. Clearing the only
        // admin, index 1, is refused, and unknown index 9 fails.
        assertEquals("[clear 6, only admin, clear fail, user 1 7 0 3, user 0 6 0 6, user end]", take());
    }

    @Test
    public void optionsSetThenReadBack() {
        connect();
        YnBleOptions options = new YnBleOptions();
        options.setPassageway(true);
        options.setHumanDetect(true);
        m.bleCmdSetOptions(options, true);
        m.bleCmdGetOptions(true);
        // The read-back bitmap reflects the two flags just set, not the seeded options seen in
        // historyAndUnlock.
        assertEquals("[options set, options 05000000]", take());
    }

    @Test
    public void unbindEmptiesTheLock() {
        connect();
        m.bleCmdUnBind(true);
        m.bleCmdGetUserStatistics();
        m.bleCmdSyncHistory();
        // After unbind, statistics report no users and the history sync ends without entries.
        assertEquals("[unbound, users 0 0, history end]", take());
    }

    @Test
    public void randomTable() throws Exception {
        connect();
        m.bleCmdGenRandTbl(true);
        assertEquals("[rands 20]", take());
        String first = seed;
        // The seed reported to the callback must match the one stored in the lock's state.
        assertEquals(lock.state().getString("randSeed"), seed);
        byte[] key = HexUtil.hexStringToBytes(seed), rand = HexUtil.hexStringToBytes(rands.get(0).getRand());
        // ECB with NoPadding encrypts each 16-byte block on its own, so the rand must be a whole
        // number of blocks.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // 临时密码取 genCkey 的前 13 字节
        assertArrayEquals(Arrays.copyOf(aes.doFinal(rand), 13), Arrays.copyOf(YnBleUtils.genCkey(key, rand), 13));
        m.bleCmdGenRandTbl(true);
        take();
        // Generating the table again must give a different seed.
        assertNotEquals(first, seed);
    }

    @Test
    public void fakeConnectHoldsConnect() {
        connect();
        m.disconnectAllDevice();
        m.setFakeConnect(true);
        // With fake connect on, the reconnect from the screen callback is held back, so only the
        // disconnect is logged and auth is lost.
        assertEquals("[disconnected true]", take());
        assertFalse(m.isAuthed(device));
        m.setFakeConnect(false);
        // Turning fake connect off lets the held reconnect proceed through the full handshake
        // without another connect call.
        assertEquals("[start, connected, services, indicate, auth]", take());
        assertTrue(m.isAuthed(device));
    }

    @Test
    public void capabilityAndOptionsBitMaps() {
        YnBleCapability c = new YnBleCapability(new byte[]{0x37, (byte) 0xf6, 0, 0});
        assertTrue(c.isFingerprintCapability() && c.isKeyCapability() && c.isBluetoothCapability() && c.isRtcCapability()
                && c.isBatteryCheckCapability() && c.isHumanDetectCapability() && c.isTempPasswordCapability());
        assertFalse(c.isRemoteCapability() || c.isFaceCapability() || c.isScreenCapability() || c.isSlidingClosureCapability());
        assertArrayEquals(new byte[]{0x37, (byte) 0xf6, 0, 0}, c.toCapabilityBitMap());
        YnBleOptions o = new YnBleOptions(new byte[]{0x02});
        assertTrue(o.isAntiThief() && !o.isPassageway() && !o.isHumanDetect());
        // Each bitmap constructor must agree with its flag getters and give its input back; the
        // one-byte options input comes back as four bytes.
        assertArrayEquals(new byte[]{2, 0, 0, 0}, o.toOptionsBitMap());
    }

    private void setCallbacks() {
        m.setIndicateCallback(new YnBleIndicateCallback() {
            // Requesting auth from inside the indicate callback makes authentication follow
            // automatically once indications are on.
            public void onCharacteristicChangedSuccess() { ev.add("indicate"); m.bleCmdReqAuth(); }
            public void onCharacteristicChangedFail() { ev.add("indicate fail"); }
        });
        m.setRequestAuthCallback(new YnBleRequestAuthCallback() {
            public void onSuccess() { ev.add("auth"); }
            public void onFail() { ev.add("auth fail"); }
        });
        m.setGetCapabilityCallback(new YnBleGetCapabilityCallback() {
            public void onSuccess(YnBleCapability c) { ev.add("cap " + HexUtil.bytesToHexString(c.toCapabilityBitMap())); }
            public void onFail() { ev.add("cap fail"); }
        });
        m.setSyncTimeBatteryCallback(new YnBleSyncTimeBatteryCallback() {
            public void onSuccess(int battery) { ev.add("battery " + battery); }
            public void onFail() { ev.add("battery fail"); }
        });
        m.setGetUserStatisticsCallback(new YnBleGetUserStatisticsCallback() {
            public void onSuccess(int total, int unSync) { ev.add("users " + total + " " + unSync); }
            public void onFail() { ev.add("users fail"); }
        });
        m.setSyncUserCallback(new YnBleSyncUserCallback() {
            public void onSuccess(int op, int id, int property, int type) { ev.add("user " + op + " " + id + " " + property + " " + type); }
            public void onSyncFinish() { ev.add("user end"); }
            public void onFail() { ev.add("user fail"); }
        });
        m.setForceSyncUserCallback(new YnBleForceSyncUserCallback() {
            public void onSuccess(int id, int property, int type) { ev.add("key " + id + " " + property + " " + type); }
            public void onSyncFinish() { ev.add("key end"); }
            public void onFail() { ev.add("key fail"); }
        });
        m.setSyncHistoryCallback(new YnBleSyncHistoryCallback() {
            // 最后一项为距今分钟数
            public void onSuccess(int type, int id, long time) { ev.add("history " + type + " " + id + " " + (lock.now() - time) / 60); }
            public void onSyncFinish() { ev.add("history end"); }
            public void onFail() { ev.add("history fail"); }
        });
        m.setModifyUserCallback(new YnBleModifyUserCallback() {
            public void onSuccess(int id, int type, int property) { ev.add("modify " + id + " " + type + " " + property); }
            public void onAdminFull(int type) { ev.add("admin full " + type); }
            public void onPasswordExist() { ev.add("pwd exist"); }
            public void onFail() { ev.add("modify fail"); }
        });
        m.setClearUserCallback(new YnBleClearUserCallback() {
            public void onSuccess(int index) { ev.add("clear " + index); }
            public void onDelOnlyAdmin() { ev.add("only admin"); }
            public void onFail() { ev.add("clear fail"); }
        });
        m.setUnBindCallback(new YnBleUnBindCallback() {
            public void onSuccess() { ev.add("unbound"); }
            public void onFail() { ev.add("unbind fail"); }
        });
        m.setUnLockCallback(new YnBleUnLockCallback() {
            public void onSuccess() { ev.add("unlocked"); }
            public void onFail() { ev.add("unlock fail"); }
        });
        m.setGetOptionsCallback(new YnBleGetOptionsCallback() {
            public void onSuccess(YnBleOptions o) { ev.add("options " + HexUtil.bytesToHexString(o.toOptionsBitMap())); }
            public void onFail() { ev.add("options fail"); }
        });
        m.setSetOptionsCallback(new YnBleSetOptionsCallback() {
            public void onSuccess() { ev.add("options set"); }
            public void onFail() { ev.add("options set fail"); }
        });
        m.setGenRandTblCallback(new YnBleGenRandTblCallback() {
            // The seed and list are kept for randomTable before the count is logged.
            public void onSuccess(String randSeed, List<YnBleTempPswRand> list) { seed = randSeed; rands = list; ev.add("rands " + list.size()); }
            public void onFail() { ev.add("rands fail"); }
        });
    }
}
