/*
 * Drives the lock's settings screen, opened from the main screen's Setting button, and checks
 * option switches, sharing and deletion against the seeded lock and cloud. start(bluetooth) places
 * the seed and sets the adapter on or off before the lock screen opens, settles for 4000 ms,
 * clicks Setting and picks up the next activity with StartRunner.startNext, so each test chooses
 * connected or disconnected through that argument. Deletion runs in two steps: confirmDelete
 * checks the popup body and confirms, and deleteDevice then requires both screens to be finishing
 * and the account's device list to be empty. clearSeed drops any variant seed after each test.
 */
package com.zentevel.smartcloudlock.Activity.BluetoothDevice;

import static com.zentevel.smartcloudlock.Activity.ScreenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.alink.cloud.CloudServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.qualaria.ynblelib.device.BleLock;
import com.qualaria.ynblelib.qualaria.YnBleManager;
import com.zentevel.smartcloudlock.Activity.ScreenTestSupport;
import com.zentevel.smartcloudlock.R;
import com.zentevel.smartcloudlock.StartRunner;
import com.zentevel.smartcloudlock.Utils.ALinkRequestManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceSettingActivityTest {

    /**
     * The MAC that the share QR code must carry as its third field.
     */
    private static final String MAC = "C8:FD:19:00:00:01";

    private BleLock lock;
    private Activity main;
    private Activity setting;

    @After
    public void clearSeed() {
        System.clearProperty("smartcloudlock.seed");
    }

    // 锁界面（蓝牙开着时先连上并同步）点「设置」
    private void start(boolean bluetooth) throws Exception {
        lock = StartRunner.placeSeed();
        // Set before the lock screen opens, so with false it never connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        main = StartRunner.startLockScreen();
        StartRunner.settle(4000);
        main.findViewById(R.id.bluetoothDeviceActivity_setting).performClick();
        setting = StartRunner.startNext(main);
    }

    private Switch view(int id) {
        return setting.findViewById(id);
    }

    private PopupWindow popup() {
        // Returns the last popup recorded even after it was dismissed, so tests read it right
        // after the click that opens it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private CharSequence lockState() {
        return ((TextView) main.findViewById(R.id.bluetoothDeviceActivity_lockOnlineStateText)).getText();
    }

    private void confirmDelete(String warning) throws Exception {
        setting.findViewById(R.id.bluetoothDeviceSettingActivity_deleteLayout).performClick();
        assertEquals(warning, ((TextView) popup().getContentView().findViewById(R.id.popup_body)).getText());
        popup().getContentView().findViewById(R.id.popup_confirm).performClick();
        // 300 ms lets the cloud unbind and the screens' reaction finish.
        StartRunner.settle(300);
    }

    // 删除设备：确认后两个界面关闭，账号的设备列表里没有它了
    private void deleteDevice(String warning) throws Exception {
        confirmDelete(warning);
        assertTrue(setting.isFinishing());
        assertTrue(main.isFinishing());
        // The explicit type argument tells cloud() to return a JSONArray, so size() can be called
        // on it.
        assertEquals(0, ScreenTestSupport.<JSONArray>cloud(cb -> ALinkRequestManager.requestUserDeviceList(cb)).size());
    }

    @Test
    public void optionSwitches() throws Exception {
        // 没有通道模式和人体感应的锁
        seedVariant("37f60000", "37a60000");
        start(true);
        assertEquals(View.GONE, setting.findViewById(R.id.settingActivity_passwayLayout).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.settingActivity_antiThiefLayout).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.settingActivity_humanDetectLayout).getVisibility());
        Switch antiThief = view(R.id.settingActivity_antiThief);
        // 锁的配置到了（点「设置」时读的）
        assertTrue(antiThief.isEnabled());
        assertTrue(antiThief.isChecked());
        antiThief.performClick();
        // 3500 ms covers the write to the lock and its answer; success leaves no toast.
        StartRunner.settle(3500);
        assertEquals("00000000", lock.state().getString("options"));
        assertFalse(antiThief.isChecked());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggleUnanswered() throws Exception {
        start(true);
        // Set after the connection is up, so the lock stops answering only the toggle.
        lock.setOutOfRange(true);
        Switch passageway = view(R.id.settingActivity_passway);
        passageway.performClick();
        // The switch flips at once, before any answer.
        assertTrue(passageway.isChecked());
        StartRunner.settle(3500);
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        // With no answer in 3500 ms the switch goes back, a toast appears and the lock's options
        // keep their old value.
        assertFalse(passageway.isChecked());
        assertEquals("02000000", lock.state().getString("options"));
    }

    @Test
    public void share() throws Exception {
        start(true);
        setting.findViewById(R.id.bluetoothDeviceSettingActivity_shareLayout).performClick();
        StartRunner.settle(1000);
        Bitmap qr = ((BitmapDrawable) ((ImageView) popup().getContentView().findViewById(R.id.popup_qrcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the pixels as ARGB ints for ZXing's RGBLuminanceSource.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String[] content = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText().split(",");
        // The content splits on commas into a 32-character first field, the share command for MAC,
        // and the MAC itself.
        assertEquals(32, content[0].length());
        assertEquals(YnBleManager.getInstance().genShareCmd(MAC), content[1]);
        assertEquals(MAC, content[2]);
        // 弹窗显示时锁断开且不重连
        assertEquals("未连接", lockState());
        popup().dismiss();
        // Dismissing the popup lets the lock reconnect within 1000 ms.
        StartRunner.settle(1000);
        assertEquals("已连接", lockState());
    }

    @Test
    public void deleteAsManagerConnected() throws Exception {
        start(true);
        // 从别的界面回来：解绑只处理一次，不会再报失败
        leaveAndReturn(setting);
        deleteDevice("锁将重新初始化，是否继续删除");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Deleting as manager while connected leaves the lock with no users.
        assertEquals(0, lock.state().getJSONArray("users").size());
    }

    @Test
    public void notConnected() throws Exception {
        start(false);
        setting.findViewById(R.id.settingActivity_passwayLayout).performClick();
        assertEquals("请先连接蓝牙锁", ShadowToast.getTextOfLatestToast());
        // 云端请求失败：提示，留在本界面
        CloudServer.signOut();
        confirmDelete("锁没有连接，仅解除绑定，是否继续删除");
        assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
        CloudServer.signIn();
        deleteDevice("锁没有连接，仅解除绑定，是否继续删除");
        // Deleting while disconnected only unbinds, so the lock keeps all 5 users.
        assertEquals(5, lock.state().getJSONArray("users").size());
    }

    @Test
    public void sharedUser() throws Exception {
        // The same seed with managerFlag changed from 0 to 1.
        seedVariant("\"managerFlag\": 0", "\"managerFlag\": 1");
        start(true);
        assertEquals(View.GONE, setting.findViewById(R.id.bluetoothDeviceSettingActivity_shareLayout).getVisibility());
        // 配置到了，开关仍不可用
        assertTrue(view(R.id.settingActivity_antiThief).isChecked());
        assertFalse(view(R.id.settingActivity_antiThief).isEnabled());
        deleteDevice("解除绑定，是否继续删除");
        // As a shared user the lock ends with 4 users, one fewer than the 5 left by an unbind
        // alone.
        assertEquals(4, lock.state().getJSONArray("users").size());
    }
}
