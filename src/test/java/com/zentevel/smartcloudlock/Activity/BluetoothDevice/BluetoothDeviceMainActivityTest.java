/*
 * Drives the lock's main screen under Robolectric against a seeded lock and cloud, and checks what
 * each action leaves on screen, in the lock's state JSON and in the cloud's stored data. setUp
 * places the seed before every test, and start() opens the lock screen and settles it for 4000 ms
 * so connection and sync finish before any click. tearDown finishes the screen, destroys the
 * YnBleManager singleton and drains the main looper, and clears the seed property that seedVariant
 * may have set, so one test's state does not carry into the next. Popups are read from the last
 * PopupWindow the application shadow recorded, and cloud answers are read through
 * ScreenTestSupport.cloud and privateData.
 */
package com.zentevel.smartcloudlock.Activity.BluetoothDevice;

import static com.zentevel.smartcloudlock.Activity.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.device.BleLock;
import com.qualaria.ynblelib.qualaria.YnBleHistoryType;
import com.qualaria.ynblelib.qualaria.YnBleManager;
import com.qualaria.ynblelib.qualaria.YnBleUtils;
import com.zentevel.smartcloudlock.Model.BluetoothDeviceLog;
import com.zentevel.smartcloudlock.Model.Factory.ModelFactory;
import com.zentevel.smartcloudlock.Model.QualariaKey;
import com.zentevel.smartcloudlock.R;
import com.zentevel.smartcloudlock.StartRunner;
import com.zentevel.smartcloudlock.Utils.ALinkRequestManager;
import com.zentevel.smartcloudlock.Utils.QualariaHash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 门锁主界面的功能：改名、开锁、临时密码、日志分页、其他界面发来的钥匙变化 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceMainActivityTest {

    /**
     * The BleLock that placeSeed returns; tests read its state() JSON to see what the screen wrote
     * to the lock, such as history entries, randSeed, rands and users.
     */
    private BleLock lock;
    /**
     * Stays null until start() runs, so tearDown skips screen cleanup for a test that failed
     * before opening the screen.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // tempPasswordUnsupported calls placeSeed again after seedVariant, because by then this
        // call has already placed the default seed.
        lock = StartRunner.placeSeed();
    }

    @After
    public void tearDown() {
        System.clearProperty("smartcloudlock.seed");
        if (main != null) {
            main.finish();
            // Destroys the manager singleton so the next test starts without the previous test's
            // connection.
            YnBleManager.getInstance().destroy();
            ShadowLooper.idleMainLooper();
        }
    }

    private void start() throws Exception {
        main = StartRunner.startLockScreen();
        StartRunner.settle(4000);
    }

    /**
     * Returns null both when no popup was ever shown and when the last one has been dismissed, so
     * assertNull(popup()) means no popup is showing.
     */
    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // 最后发出的 n 个广播
    private static List<Intent> lastBroadcasts(int n) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // A view of the last n recorded broadcasts; with 7 sent and n = 2 it holds items 5 and 6,
        // and it throws when fewer than n were sent.
        return sent.subList(sent.size() - n, sent.size());
    }

    /**
     * Formats each key as index, colon, name and a space, so key 2 named 大门密码 becomes "2:大门密码 ";
     * tests search for that substring.
     */
    private static String keys(List<QualariaKey> keys) {
        StringBuilder sb = new StringBuilder();
        for (QualariaKey key : keys) {
            sb.append(key.getKeyIndex()).append(':').append(key.getKeyName()).append(' ');
        }
        return sb.toString();
    }

    // 广播里的钥匙列表要和云端的一样
    private static String keysSentAndSaved(String saved) {
        // Expects the last two broadcasts in this order: the given success action, then
        // QualariaKeysChange carrying the whole key list.
        List<Intent> sent = lastBroadcasts(2);
        assertEquals(saved, sent.get(0).getAction());
        assertEquals("QualariaKeysChange", sent.get(1).getAction());
        String list = keys((List<QualariaKey>) sent.get(1).getSerializableExtra("QualariaKeys"));
        // The same formatting applied to the cloud's QualariaKeys private data must give the
        // identical string, so broadcast and cloud agree in content and order.
        assertEquals(list, keys(ModelFactory.parseJSONObjectToQualariaKeys(cloud(cb -> ALinkRequestManager.requestRetrieveDevicePrivateData(LOCK, "QualariaKeys", cb)))));
        return list;
    }

    private void rename(String name) {
        // Opens the rename popup, types the name and confirms; idling lets the cloud's answer run,
        // and the popup must be closed whether the rename succeeds or fails.
        main.findViewById(R.id.bluetoothDeviceActivity_lockRename).performClick();
        ((EditText) popup().findViewById(R.id.popup_editText)).setText(name);
        popup().findViewById(R.id.popup_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(popup());
    }

    @Test
    public void renameLock() throws Exception {
        start();
        TextView name = main.findViewById(R.id.bluetoothDeviceActivity_lockName);
        main.findViewById(R.id.bluetoothDeviceActivity_lockRename).performClick();
        // The popup starts filled with the current name from the seed.
        assertEquals("家门", text(popup(), R.id.popup_editText));
        // 同名直接关闭
        popup().findViewById(R.id.popup_confirm).performClick();
        assertNull(popup());
        rename("前门");
        assertEquals("前门", name.getText().toString());
        JSONArray list = cloud(cb -> ALinkRequestManager.requestUserDeviceList(cb));
        assertEquals("前门", list.getJSONObject(0).getString("nickName"));
        // 设备已不在账号下：云端失败
        ALinkRequestManager.requestUnBindDevice(LOCK, null);
        rename("后门");
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        assertEquals("前门", name.getText().toString());
    }

    @Test
    public void unlock() throws Exception {
        start();
        View unlock = main.findViewById(R.id.bluetoothDeviceActivity_unlock);
        TextView state = main.findViewById(R.id.bluetoothDeviceActivity_lockOnlineStateText);
        // 先留住重连，看断开时的样子
        YnBleManager.getInstance().setFakeConnect(true);
        unlock.performClick();
        // The button is disabled at once, before the looper runs the unlock.
        assertFalse(unlock.isEnabled());
        ShadowLooper.idleMainLooper();
        JSONArray history = lock.state().getJSONArray("history");
        // The lock records the unlock as the newest history entry.
        assertEquals(YnBleHistoryType.BLUETOOTH_UNLOCK, history.getJSONObject(history.size() - 1).getIntValue("type"));
        assertEquals("未连接", state.getText().toString());
        unlock.performClick();
        assertEquals("请先连接蓝牙锁", ShadowToast.getTextOfLatestToast());
        // 重连先扫描
        YnBleManager.getInstance().setFakeConnect(false);
        // Runs exactly one queued task, the reconnect, so the test can see that a scan starts
        // before the connection completes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // 1500 ms is enough for the scan and connection to finish and re-enable the button.
        StartRunner.settle(1500);
        assertEquals("已连接", state.getText().toString());
        assertTrue(unlock.isEnabled());
    }

    @Test
    public void tempPasswordUnsupported() throws Exception {
        // (?s) lets \s* cross line breaks, and $1 keeps the captured key and quote so only the
        // digits after them change.
        seedVariant("(?s)(\"Capability\": \\{\\s*\"value\": \")37f60000", "$137760000");
        lock = StartRunner.placeSeed();
        start();
        main.findViewById(R.id.bluetoothDeviceActivity_tempPassword).performClick();
        assertEquals("该设备不支持该功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tempPasswordResetConnected() throws Exception {
        start();
        main.findViewById(R.id.bluetoothDeviceActivity_tempPassword).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("是否重置临时密码", text(popup(), R.id.popup_title));
        popup().findViewById(R.id.popup_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("重置临时密码成功", ShadowToast.getTextOfLatestToast());
        // Expected table: randSeed, a semicolon, then each rand followed by a plus, including the
        // last one.
        StringBuilder table = new StringBuilder(lock.state().getString("randSeed")).append(';');
        for (Object rand : lock.state().getJSONArray("rands")) {
            table.append(rand).append('+');
        }
        assertEquals(table.toString(), privateData("TempPasswordRandom"));
    }

    @Test
    public void tempPasswordNotConnected() throws Exception {
        // 蓝牙关着，连不上
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        View button = main.findViewById(R.id.bluetoothDeviceActivity_tempPassword);
        // table[0] is the seed and table[1] the plus-separated rands; split drops the trailing
        // empty string left by the final plus.
        String[] table = privateData("TempPasswordRandom").split(";");
        List<String> rands = new ArrayList<>(Arrays.asList(table[1].split("\\+")));
        while (!rands.isEmpty()) {
            // Each click uses up the first remaining rand.
            button.performClick();
            ShadowLooper.idleMainLooper();
            byte[] ckey = YnBleUtils.genCkey(HexUtil.hexStringToBytes(table[0]), HexUtil.hexStringToBytes(rands.remove(0)));
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 13; i++) {
                // Each of the first 13 ckey bytes is read unsigned through & 0xFF, so byte -1
                // picks OTP_TA[255], and the entry found there becomes one password character.
                password.append((char) QualariaHash.OTP_TA[ckey[i] & 0xFF]);
            }
            assertEquals(password.toString(), text(popup(), R.id.popup_password));
            popup().findViewById(R.id.popup_copy).performClick();
            ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(password.toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast());
            // 余下的存回云端，不多于 10 个时提醒
            StringBuilder rest = new StringBuilder(table[0]).append(';');
            for (String rand : rands) {
                rest.append(rand).append('+');
            }
            // After each use the cloud keeps the seed and only the unused rands; once all are used
            // it holds just the seed and the semicolon.
            assertEquals(rest.toString(), privateData("TempPasswordRandom"));
            // With 10 rands left the title reads 临时密码剩余量为:10个; with 11 or more no popup is
            // showing.
            if (rands.size() <= 10) {
                assertEquals("临时密码剩余量为:" + rands.size() + "个", text(popup(), R.id.popup_title));
            } else {
                assertNull(popup());
            }
        }
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("临时密码已全部用完", text(popup(), R.id.popup_title));
    }

    private static void pull(View layout, float dy) {
        // A down event at y 200 and an up event dy lower, with no moves in between; a positive dy
        // pulls down to refresh and a negative one pulls up for the next page.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void logListPaging() throws Exception {
        start();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 25; i++) {
            // Twenty-five entries, one minute apart going back from now; the last field of the
            // value and the time argument carry the same timestamp.
            ALinkRequestManager.requestSetDeviceStatusToServer(LOCK, "Log", "2,0,2,2,密码," + (now - i * 60), String.valueOf(now - i * 60), null);
        }
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.bluetoothDeviceActivity_log);
        View layout = main.findViewById(R.id.bluetoothDeviceActivity_reFreshLayout);
        // Only the 4 entries loaded at start show until the list is refreshed.
        assertEquals(4, list.getCount());
        pull(layout, 150);
        // The refresh loads one page of 20, the newest first.
        assertEquals(20, list.getCount());
        // Scrolls to the last row so the upward pull that follows loads the next page.
        list.setSelection(19);
        StartRunner.settle(100);
        pull(layout, -150);
        // 29 is the 25 new entries plus the 4 from before, so the second page brings the remaining
        // 9.
        assertEquals(29, list.getCount());
        // 下一页接在后面，从新到旧
        String last = ((BluetoothDeviceLog) list.getItemAtPosition(19)).getTime();
        // Times are compared as strings; entry 20 must be older than entry 19.
        assertTrue(((BluetoothDeviceLog) list.getItemAtPosition(20)).getTime().compareTo(last) < 0);
    }

    @Test
    public void keyChangesFromOtherScreens() throws Exception {
        start();
        QualariaKey key = new QualariaKey();
        key.setKeyIndex(2);
        key.setKeyType(2);
        key.setKeyName("大门密码");
        main.sendBroadcast(new Intent("ModifyKey").putExtra("ModifyQualariaKey", key));
        ShadowLooper.idleMainLooper();
        // The renamed key 2 is both broadcast and saved in the cloud.
        assertTrue(keysSentAndSaved("SaveKeySuccess").contains("2:大门密码 "));
        // 看过钥匙管理回来（回来时再同步一次），广播仍只处理一次
        leaveAndReturn(main);
        // 3000 ms lets the sync that runs on return finish before the next broadcast.
        StartRunner.settle(3000);
        main.sendBroadcast(new Intent("AddPassword").putExtra("KeyId", 8).putExtra("KeyType", 2)
                .putExtra("KeyProperty", 0).putExtra("KeyName", "新密码"));
        ShadowLooper.idleMainLooper();
        String list = keysSentAndSaved("SavePasswordSuccess");
        assertTrue(list.contains("8:新密码 "));
        // "8:" appearing only once shows the AddPassword broadcast was handled once after the
        // screen came back.
        assertEquals(list.indexOf("8:"), list.lastIndexOf("8:"));
        // 只收本应用和系统的广播
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Every registered receiver must carry RECEIVER_NOT_EXPORTED.
            assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Test
    public void deleteShareUnbindsAccount() throws Exception {
        start();
        QualariaKey key = new QualariaKey();
        key.setKeyIndex(5);
        key.setKeyType(6);
        // Deleting the shared key with index 5 and type 6 goes through the same broadcast path as
        // the other key changes.
        main.sendBroadcast(new Intent("DeleteShare").putExtra("DeleteQualariaKey", key));
        ShadowLooper.idleMainLooper();
        assertFalse(keysSentAndSaved("DeleteBluetoothDeviceKeySuccess").contains("5:"));
        JSONObject detail = cloud(cb -> ALinkRequestManager.requestGetDetail(LOCK, cb));
        // The account is looked for by plain text search in the relAccounts JSON.
        assertFalse(detail.getJSONArray("relAccounts").toJSONString().contains("2002"));
    }
}
