/*
 * Exercises the key edit screen reached from the lock screen's key list. start places the seeded
 * lock and cloud, optionally connects, and opens the key list. tap opens the edit screen for a row
 * and clicks one of its actions, and confirm fills and confirms the newest popup. Results are read
 * from toasts, popup pages, the lock's users via user, the saved QualariaKeys data, ModifyKey
 * broadcasts and cloud queries. Each test therefore checks both what the lock did and what the app
 * stored.
 */
package com.zentevel.smartcloudlock.Activity.BluetoothDevice;

import static com.zentevel.smartcloudlock.Activity.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.qualaria.ynblelib.device.BleLock;
import com.zentevel.smartcloudlock.Activity.ScreenTestSupport;
import com.zentevel.smartcloudlock.R;
import com.zentevel.smartcloudlock.StartRunner;
import com.zentevel.smartcloudlock.Utils.ALinkRequestManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceKeyModifyActivityTest {

    /**
     * Ids of the edit screen's rename, password, admin and delete rows, passed to tap.
     */
    private static final int NAME = R.id.bluetoothDeviceKeyModifyActivity_modifyName;
    private static final int PASSWORD = R.id.bluetoothDeviceKeyModifyActivity_modifyPassword;
    private static final int PROPERTY = R.id.bluetoothDeviceKeyModifyActivity_modifyProperty;
    private static final int DELETE = R.id.bluetoothDeviceKeyModifyActivity_deleteLayout;

    private BleLock lock;
    private Activity keys;
    /**
     * The edit screen from the latest tap, kept so tests can click its rows again and the next tap
     * can tear it down.
     */
    private ActivityController<BluetoothDeviceKeyModifyActivity> modify;

    // 锁界面 -> 钥匙管理；蓝牙开着时先连上并同步。钥匙行：0 我的指纹(1, 管理员) 1 密码(2) 2 分享2002(5)，
    // 3 同步后为感应卡(7)，未连接时为分享3003(6)
    private void start(boolean bluetooth) throws Exception {
        lock = StartRunner.placeSeed();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        Activity main = StartRunner.startLockScreen();
        StartRunner.settle(4000);
        main.findViewById(R.id.bluetoothDeviceActivity_keyManage).performClick();
        keys = StartRunner.startNext(main);
    }

    // 点钥匙行，再点修改界面的一行；上一个修改界面像系统那样销毁
    private void tap(int row, int id) {
        if (modify != null) {
            modify.pause().stop().destroy();
        }
        ListView list = keys.findViewById(R.id.bluetoothDeviceKeyActivity_keyList);
        // The row is passed as both the position and the id of the clicked item.
        list.performItemClick(list, row, row);
        // Built from the intent the key list started, so the edit screen gets the same extras as
        // in the app.
        modify = Robolectric.buildActivity(BluetoothDeviceKeyModifyActivity.class, shadowOf(keys).getNextStartedActivity()).setup();
        modify.get().findViewById(id).performClick();
    }

    private View popup() {
        // PopupWindowFactory keeps one popup open at a time, so the latest popup is the one on
        // screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void confirm(String text) throws Exception {
        // Null leaves the popup's text as it is, for popups without a field or when the prefilled
        // value should be confirmed.
        if (text != null) {
            ((EditText) popup().findViewById(R.id.popup_editText)).setText(text);
        }
        popup().findViewById(R.id.popup_confirm).performClick();
        // Gives the lock's reply time to arrive and the screen time to act on it.
        StartRunner.settle(200);
    }

    private void admin(boolean admin) throws Exception {
        ((CheckBox) popup().findViewById(R.id.popup_checkBox)).setChecked(admin);
        confirm(null);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private JSONObject user(int index) {
        for (Object o : lock.state().getJSONArray("users")) {
            // Matches on the index field rather than list position, since tests add and remove
            // users; returns null when the lock has no such user.
            if (((JSONObject) o).getIntValue("index") == index) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static int broadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts every broadcast with this action sent since the app started, not only the
            // latest.
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @After
    public void tearDown() {
        // Clearing the property keeps a seedVariant change from reaching the next test.
        System.clearProperty("smartcloudlock.seed");
    }

    private void addUser(String json) {
        // Writes a user straight into the lock's state, without the app, to set up conflicts.
        lock.state().getJSONArray("users").add(JSON.parseObject(json));
    }

    @Test
    public void renameKey() throws Exception {
        start(true);
        tap(0, NAME);
        confirm("Front");
        assertEquals("保存成功", toast());
        // The new name is stored as the name field of index 1.
        assertTrue(privateData("QualariaKeys").startsWith("1,1,1,Front,"));
        // 只改大小写：关掉弹窗，不保存
        modify.get().findViewById(NAME).performClick();
        confirm("FRONT");
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // The case-only rename adds no second ModifyKey broadcast, so the count stays at 1.
        assertEquals(1, broadcasts("ModifyKey"));
    }

    @Test
    public void changePassword() throws Exception {
        start(true);
        tap(1, PASSWORD);
        confirm("654321");
        assertEquals(1, ((ViewFlipper) popup().findViewById(R.id.popup_pages)).getDisplayedChild());
        assertEquals("修改数字密码成功", ((TextView) popup().findViewById(R.id.popup_successText)).getText());
        // Success moves the flipper to page 1, and the lock holds the new password.
        assertEquals("654321", user(2).getString("password"));
        // 别的钥匙已在用的密码
        addUser("{index:8,type:2,property:0,password:'777777'}");
        modify.get().findViewById(PASSWORD).performClick();
        confirm("777777");
        assertEquals(2, ((ViewFlipper) popup().findViewById(R.id.popup_pages)).getDisplayedChild());
        assertEquals("修改失败,密码已存在", ((TextView) popup().findViewById(R.id.popup_failText)).getText());
        // Reusing user 8's password moves to page 2 and leaves user 2's password unchanged.
        assertEquals("654321", user(2).getString("password"));
    }

    @Test
    public void changeAdminProperty() throws Exception {
        start(true);
        tap(1, PROPERTY);
        // 离开再回来：锁的应答只处理一次
        modify.pause().stop().restart().start().resume();
        admin(true);
        assertEquals("保存成功", toast());
        // A single ModifyKey broadcast shows the lock's reply was handled only once across the
        // restart.
        assertEquals(1, broadcasts("ModifyKey"));
        assertEquals(1, user(2).getIntValue("property"));
        assertTrue(privateData("QualariaKeys").contains("+2,2,1,密码,"));
    }

    @Test
    public void adminPropertyRefused() throws Exception {
        start(true);
        tap(0, PROPERTY);
        admin(false);
        assertEquals("不能修改唯一管理员权限", toast());
        // Demoting index 1, the only admin, is refused, and its property stays 1.
        assertEquals(1, user(1).getIntValue("property"));
        // 锁上已有 3 个管理员
        addUser("{index:8,type:1,property:1}");
        addUser("{index:9,type:1,property:1}");
        tap(3, PROPERTY);
        admin(true);
        assertEquals("管理员已满", toast());
        // With 1, 8 and 9 as admins, promoting index 7 is refused, and both the lock and the saved
        // key keep property 0.
        assertEquals(0, user(7).getIntValue("property"));
        assertTrue(privateData("QualariaKeys").contains("+7,3,0,"));
    }

    @Test
    public void deleteKey() throws Exception {
        start(true);
        tap(3, DELETE);
        confirm(null);
        assertEquals("删除成功", toast());
        assertTrue(modify.get().isFinishing());
        assertNull(user(7));
        assertFalse(privateData("QualariaKeys").contains("+7,"));
        // Deleting index 7 removes it from the lock and the saved keys, closes the edit screen and
        // leaves three rows.
        assertEquals(3, ((ListView) keys.findViewById(R.id.bluetoothDeviceKeyActivity_keyList)).getCount());
    }

    @Test
    public void deleteKeyRefused() throws Exception {
        start(true);
        tap(0, DELETE);
        confirm(null);
        assertEquals("不能删除唯一管理员", toast());
        // Deleting the only admin is refused, and the user stays on the lock.
        assertNotNull(user(1));
        // 钥匙已在锁上删掉，还没同步：锁不认识它
        lock.state().getJSONArray("users").remove(user(7));
        tap(3, DELETE);
        confirm(null);
        assertEquals("删除失败", toast());
        assertFalse(modify.get().isFinishing());
        // The lock rejects an index it no longer has, so the edit screen stays open and the saved
        // key is kept.
        assertTrue(privateData("QualariaKeys").contains("+7,"));
    }

    @Test
    public void deleteSharedKeyOnLock() throws Exception {
        start(true);
        tap(2, DELETE);
        confirm(null);
        assertEquals("删除成功", toast());
        assertNull(user(5));
        assertFalse(privateData("QualariaKeys").contains("+5,"));
        // 分享的账号也解绑了
        assertEquals(0, ScreenTestSupport.<JSONObject>cloud(cb -> ALinkRequestManager.requestGetDetail(LOCK, cb)).getJSONArray("relAccounts").size());
    }

    @Test
    public void deleteSharedKeyWithEmptyShareList() throws Exception {
        // 分享列表已清空，同步不再清掉分享钥匙 6：行 3 为分享3003(6)
        seedVariant("2002,5\\+3003,6\\+", "");
        start(true);
        tap(3, DELETE);
        confirm(null);
        assertEquals("删除成功", toast());
        assertTrue(modify.get().isFinishing());
        assertNull(user(6));
        // Index 6 is gone from both the lock and the saved keys.
        assertFalse(privateData("QualariaKeys").contains("+6,"));
    }

    @Test
    public void deleteNotConnected() throws Exception {
        start(false);
        tap(1, DELETE);
        // Without a connection, deleting the password key stops at a toast asking the user to
        // connect first.
        assertEquals("请先连接蓝牙锁", toast());
        // 分享钥匙经锁界面（DeleteShare）删掉
        tap(2, DELETE);
        confirm(null);
        assertEquals("删除成功", toast());
        assertTrue(modify.get().isFinishing());
        // No command reached the lock, so user 5 is still on it, while the saved key and the cloud
        // share are removed.
        assertNotNull(user(5));
        assertFalse(privateData("QualariaKeys").contains("+5,"));
        assertEquals(0, ScreenTestSupport.<JSONObject>cloud(cb -> ALinkRequestManager.requestGetDetail(LOCK, cb)).getJSONArray("relAccounts").size());
    }
}
