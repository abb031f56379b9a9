/*
 * Runs the app from its launcher and its lock screen under Robolectric, with StartRunner placing
 * the seeded cloud data and lock before each test. The tests read screen text, private data, cloud
 * queries and sent broadcasts to check what the app did. StartRunner.settle is called after every
 * step that waits on the network or the lock. tearDown clears the smartcloudlock.seed property.
 * When a lock screen was opened, it also finishes that screen and destroys the manager singleton
 * that the screen used.
 */
package com.zentevel.smartcloudlock.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zentevel.smartcloudlock.Activity.ScreenTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualaria.ynblelib.device.BleLock;
import com.qualaria.ynblelib.qualaria.YnBleManager;
import com.zentevel.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceKeyActivity;
import com.zentevel.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceKeyModifyActivity;
import com.zentevel.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceMainActivity;
import com.zentevel.smartcloudlock.Model.Gateway;
import com.zentevel.smartcloudlock.Model.QualariaKey;
import com.zentevel.smartcloudlock.R;
import com.zentevel.smartcloudlock.StartRunner;
import com.zentevel.smartcloudlock.Utils.ALinkRequestManager;
import com.zentevel.smartcloudlock.Utils.OpenAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start and the lock screen's own jobs, through the launcher, the cloud and the lock stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Returned by placeSeed; its state lists the users held on the lock.
     */
    private BleLock lock;
    /**
     * Set only by tests that open the lock screen, so tearDown knows whether there is one to
     * finish.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        lock = StartRunner.placeSeed();
    }

    @After
    public void tearDown() {
        System.clearProperty("smartcloudlock.seed");
        // A lock screen that is already destroyed is left alone.
        if (main != null && !main.isDestroyed()) {
            main.finish();
            YnBleManager.getInstance().destroy();
        }
    }

    private static String text(Activity screen, int id) {
        // Reads a TextView's text as a String for equality checks.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherSignsInListsTheDevicesAndOpensTheTappedLock() throws Exception {
        // The image loader must already be set up by the application before any screen is built.
        assertTrue(ImageLoader.getInstance().isInited());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        StartRunner.settle(100);
        assertEquals("1001", OpenAccountManager.getAccountUser().id);
        ListView list = launcher.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("家门", list.getAdapter().getItem(0));
        list.performItemClick(list, 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BluetoothDeviceMainActivity.class.getName(), intent.getComponent().getClassName());
        // After sign-in the list holds the one seeded device, and tapping it starts the lock
        // screen with a Gateway for the placed lock's address.
        assertEquals("C8:FD:19:00:00:01", ((Gateway) intent.getSerializableExtra("gateway")).getMac());
    }

    @Test
    public void lockScreenShowsTheCloudDataAndConnectsWhenBluetoothComesOn() throws Exception {
        // Bluetooth starts off, so the screen first shows only cloud data: not connected and 0%
        // power.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main = StartRunner.startLockScreen();
        StartRunner.settle(1000);
        assertEquals("家门", text(main, R.id.bluetoothDeviceActivity_lockName));
        assertEquals("电量:0%", text(main, R.id.bluetoothDeviceActivity_lockPowerText));
        assertEquals(1f, main.findViewById(R.id.bluetoothDeviceActivity_tempPassword).getAlpha(), 0);
        assertEquals(2, ((ListView) main.findViewById(R.id.bluetoothDeviceActivity_log)).getAdapter().getCount());
        // Two cloud log entries are listed, so the no-log tip stays invisible.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bluetoothDeviceActivity_noLogTips).getVisibility());
        // 3003 is no longer a shared account: pruned from the share list
        assertEquals("2002,5+", privateData("SHAREDEVICELIST"));
        assertFalse(text(main, R.id.bluetoothDeviceActivity_lockOnlineStateText).equals("已连接"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The screen reacts to the STATE_ON broadcast, which is sent by hand after enabling the
        // shadow adapter.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        StartRunner.settle(500);
        assertEquals("已连接", text(main, R.id.bluetoothDeviceActivity_lockOnlineStateText));
    }

    @Test
    public void newLockShowsTheNoLogTipsAndSavesTheCapabilityItReports() throws Exception {
        // Each (?s) pattern lets . span lines, and the lazy .*? stops at the first closing
        // bracket. The seed's logs, history and status are blanked before the lock is placed
        // again.
        seedVariant("(?s)\"logs\": \\[.*?\\]", "\"logs\": []", "(?s)\"history\": \\[.*?\\]", "\"history\": []",
                "(?s)\"status\": \\{.*?\\}\\}", "\"status\": {}");
        StartRunner.placeSeed();
        main = StartRunner.startLockScreen();
        StartRunner.settle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bluetoothDeviceActivity_noLogTips).getVisibility());
        assertEquals(1f, main.findViewById(R.id.bluetoothDeviceActivity_tempPassword).getAlpha(), 0);
        JSONObject status = cloud(cb -> ALinkRequestManager.requestGetDeviceStatusFromServer(LOCK, cb));
        // With no status in the cloud, the screen stores the capability bitmap it read from the
        // lock, the same bytes YnBleManagerTest reads.
        assertEquals("37f60000", status.getJSONObject("Capability").getString("value"));
    }

    @Test
    public void connectsAuthenticatesSyncsAndReconnectsAfterADisconnect() throws Exception {
        main = StartRunner.startLockScreen();
        // The longer settle covers connecting, auth and the key and history syncs.
        StartRunner.settle(4000);
        assertEquals("已连接", text(main, R.id.bluetoothDeviceActivity_lockOnlineStateText));
        assertEquals("电量:86%", text(main, R.id.bluetoothDeviceActivity_lockPowerText));
        // the lock's unsynced card is in the cloud keys; the key of the no longer shared 3003 is cleared
        assertEquals("1,1,1,我的指纹,0,00,0,+2,2,0,密码,0,0+5,6,0,分享2002,0,0+7,3,0,,0,0", privateData("QualariaKeys"));
        List<Integer> users = new ArrayList<>();
        for (Object user : lock.state().getJSONArray("users")) {
            users.add(((JSONObject) user).getInteger("index"));
        }
        // Index 6, the key of the account no longer shared, is gone from the lock itself.
        assertFalse(users.contains(6));
        // the lock's history is uploaded as logs with the lock's time stamps and listed
        JSONArray logs = cloud(cb -> ALinkRequestManager.requestOperationLog(LOCK, 0, System.currentTimeMillis() / 1000 + 10, 0, 100, cb));
        // Four logs: the two seeded entries plus the two history entries synced from the lock.
        assertEquals(4, logs.size());
        assertTrue(logs.getJSONObject(0).getString("value").startsWith("8,0,7,3,,"));
        // The prefix "8,0,7,3,," is 9 characters long, so substring(9) is the time the value
        // carries, which must equal the log's when field.
        assertEquals(logs.getJSONObject(0).getString("when"), logs.getJSONObject(0).getString("value").substring(9));
        ListView logList = main.findViewById(R.id.bluetoothDeviceActivity_log);
        assertEquals(4, logList.getAdapter().getCount());

        YnBleManager.getInstance().disconnectAllDevice();
        // Runs main-looper tasks one at a time, at most 20, and stops once the state reads 未连接, so
        // the check sees the drop before the reconnect restores it.
        for (int i = 0; i < 20 && !text(main, R.id.bluetoothDeviceActivity_lockOnlineStateText).equals("未连接"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("未连接", text(main, R.id.bluetoothDeviceActivity_lockOnlineStateText));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "BleDeviceDisconnect".equals(i.getAction())));
        // Settling lets the automatic reconnect finish.
        StartRunner.settle(500);
        assertEquals("已连接", text(main, R.id.bluetoothDeviceActivity_lockOnlineStateText));
    }

    @Test
    public void settingAndKeyScreensOpenWithTheirExtrasAndKeysStayCurrent() throws Exception {
        main = StartRunner.startLockScreen();
        StartRunner.settle(4000);
        main.findViewById(R.id.bluetoothDeviceActivity_setting).performClick();
        Intent setting = shadowOf(main).getNextStartedActivity();
        assertTrue(((com.zentevel.smartcloudlock.Model.YnBluetoothDevice) setting.getSerializableExtra("YnBluetoothDevice")).isManager());
        assertTrue(((com.qualaria.ynblelib.qualaria.YnBleCapability) setting.getSerializableExtra("YnBleCapability")).isTempPasswordCapability());
        assertNotNull(setting.getParcelableExtra("BleDevice"));
        // The settings intent carries the device, the capability, the BleDevice and the user key
        // that the lock accepts.
        assertEquals("00112233445566778899aabbccddeeff", setting.getStringExtra("UserKey"));
        StartRunner.settle(0);
        // Settling lets an options read complete, and its success is broadcast as
        // GetOptionsSuccess.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "GetOptionsSuccess".equals(i.getAction())));

        main.findViewById(R.id.bluetoothDeviceActivity_keyManage).performClick();
        BluetoothDeviceKeyActivity keys = StartRunner.startNext(main);
        ListView keyList = keys.findViewById(R.id.bluetoothDeviceKeyActivity_keyList);
        assertEquals(4, keyList.getAdapter().getCount());
        // Four keys after the sync; the last one, index 7, is a card with no name and is labelled
        // with its index.
        assertEquals("感应卡「7」", keyList.getAdapter().getItem(3));
        List<QualariaKey> changed = new ArrayList<>();
        changed.add(new QualariaKey());
        // A QualariaKeysChange broadcast hands the key screen a new list, here a single empty key.
        main.sendBroadcast(new Intent("QualariaKeysChange").putExtra("QualariaKeys", new ArrayList<>(changed)));
        StartRunner.settle(0);
        assertEquals(1, keyList.getAdapter().getCount());
        keyList.performItemClick(keyList, 0, 0);
        Intent modify = shadowOf(keys).getNextStartedActivity();
        assertEquals(BluetoothDeviceKeyModifyActivity.class.getName(), modify.getComponent().getClassName());
        assertNotNull(modify.getSerializableExtra("QualariaKey"));
        assertNotNull(modify.getParcelableExtra("BleDevice"));
        keys.findViewById(R.id.bluetoothDeviceKeyActivity_returnLayout).performClick();
        // The return row finishes the key screen.
        assertTrue(keys.isFinishing());

        main.sendBroadcast(new Intent("BluetoothDeviceClearDataSuccess"));
        StartRunner.settle(0);
        // The clear-data broadcast makes the lock screen finish.
        assertTrue(main.isFinishing());
    }
}
