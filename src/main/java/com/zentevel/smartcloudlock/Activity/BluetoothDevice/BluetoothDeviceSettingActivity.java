/*
 * Shows the settings screen for one bluetooth lock, where the user can toggle the lock's
 * passageway, anti-thief and human-detect options, share the lock by QR code, or remove it. The
 * device, its capabilities and the BLE handle come from the launching intent, and
 * broadcastReceiver then keeps the screen in step with the lock as connect, options, capability
 * and unbind broadcasts arrive. A switch tap writes ynBleOptions to the lock, shows a loading
 * dialog and starts a 3-second timer; a SetOptionsSuccess broadcast cancels the timer, otherwise
 * the timer flips the switch back. Removal runs cloud requests as nested callbacks, so each
 * request starts only after the previous one succeeds, and the last one broadcasts
 * BluetoothDeviceClearDataSuccess and finishes the screen.
 */
package com.zentevel.smartcloudlock.Activity.BluetoothDevice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.zentevel.smartcloudlock.Model.YnBluetoothDevice;
import com.zentevel.smartcloudlock.R;
import com.zentevel.smartcloudlock.Utils.ALinkRequestManager;
import com.zentevel.smartcloudlock.Utils.DialogManager;
import com.zentevel.smartcloudlock.Utils.QualariaUtils;
import com.zentevel.smartcloudlock.widget.PopupWindowFactory;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.qualaria.YnBleCapability;
import com.qualaria.ynblelib.qualaria.YnBleManager;
import com.qualaria.ynblelib.qualaria.YnBleOptions;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothDeviceSettingActivity extends Activity implements View.OnClickListener {

    /**
     * The QR share popup. It is replaced each time sharing succeeds, and while it is showing,
     * dispatchTouchEvent blocks every touch on the activity's own window.
     */
    private PopupWindow popupWindow;

    /**
     * Rows for the three options. Their visibility follows ynBleCapability, and an alpha of 0.4
     * marks them inactive until option values are known for a manager.
     */
    private RelativeLayout passwayLayout;
    private RelativeLayout antiThiefLayout;
    private RelativeLayout humanDetectLayout;

    /**
     * These switches start disabled and are enabled only for managers, and only once ynBleOptions
     * is non-null. That is what keeps their click handlers from running while ynBleOptions is
     * still null.
     */
    private Switch switch_passageway;
    private Switch switch_antiThief;
    private Switch switch_humanDetect;
    /**
     * The switch whose change is waiting for confirmation from the lock. The timeout task reads it
     * to pick which switch to revert. Only one is tracked, so a second tap before confirmation
     * replaces the first.
     */
    private Switch changingSwitch;

    /**
     * ynBluetoothDevice and ynBleCapability come from the intent, and ynBleCapability is replaced
     * by GetCapabilitySuccess. ynBleOptions stays null until the first GetOptionsSuccess
     * broadcast.
     */
    private YnBluetoothDevice ynBluetoothDevice;
    private YnBleCapability ynBleCapability;
    private YnBleOptions ynBleOptions;
    /**
     * Replaced on each BleDeviceConnectSuccess. Every isAuthed check in this screen tests this
     * handle.
     */
    private BleDevice bleDevice;
    private String userKey;

    /**
     * A fresh Timer and task are created for every option change. The timer is cancelled on
     * confirmation, by the task itself when it fires, and in onDestroy.
     */
    private Timer timer;
    private TimerTask task;
    // 广播只在第一次 onStart 时注册，onDestroy 时注销
    private boolean isReceiverRegistered;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The intent data must be read before initComponent, because initComponent reads
        // ynBluetoothDevice.isManager() and ynBleCapability.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetoothdevice_setting);

        QualariaUtils.setTransparentStatusBar(this);

        getDataFromLastActivity();
        initComponent();
    }

    private void getDataFromLastActivity() {
        // The extras are read by fixed keys. ynBleCapability may be absent, and initComponent
        // handles that case.
        ynBluetoothDevice = (YnBluetoothDevice) getIntent().getSerializableExtra("YnBluetoothDevice");
        ynBleCapability = (YnBleCapability) getIntent().getSerializableExtra("YnBleCapability");
        bleDevice = getIntent().getParcelableExtra("BleDevice");
        userKey = getIntent().getStringExtra("UserKey");
    }

    private void initComponent() {
        LinearLayout returnLayout = findViewById(R.id.bluetoothDeviceSettingActivity_returnLayout);
        LinearLayout shareLayout = findViewById(R.id.bluetoothDeviceSettingActivity_shareLayout);
        RelativeLayout deleteLayout = findViewById(R.id.bluetoothDeviceSettingActivity_deleteLayout);

        returnLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        // Only a manager gets the share entry; for anyone else it is removed from the layout.
        if (ynBluetoothDevice.isManager()) {
            shareLayout.setOnClickListener(this);
        } else {
            shareLayout.setVisibility(View.GONE);
        }

        passwayLayout = findViewById(R.id.settingActivity_passwayLayout);
        antiThiefLayout = findViewById(R.id.settingActivity_antiThiefLayout);
        humanDetectLayout = findViewById(R.id.settingActivity_humanDetectLayout);
        // The rows take clicks of their own, so tapping a greyed-out option while the lock is not
        // authenticated still gives a "connect first" toast.
        passwayLayout.setOnClickListener(this);
        antiThiefLayout.setOnClickListener(this);
        humanDetectLayout.setOnClickListener(this);
        // With no capability object yet, the rows keep the visibility set in the layout until a
        // GetCapabilitySuccess broadcast arrives.
        if (ynBleCapability != null) {
            if (ynBleCapability.isPassagewayCapability()) {
                passwayLayout.setVisibility(View.VISIBLE);
            } else {
                passwayLayout.setVisibility(View.GONE);
            }
            if (ynBleCapability.isAntiThiefCapability()) {
                antiThiefLayout.setVisibility(View.VISIBLE);
            } else {
                antiThiefLayout.setVisibility(View.GONE);
            }
            if (ynBleCapability.isHumanDetectCapability()) {
                humanDetectLayout.setVisibility(View.VISIBLE);
            } else {
                humanDetectLayout.setVisibility(View.GONE);
            }
        }

        switch_passageway = findViewById(R.id.settingActivity_passway);
        switch_antiThief = findViewById(R.id.settingActivity_antiThief);
        switch_humanDetect = findViewById(R.id.settingActivity_humanDetect);
        // Start disabled and dimmed, because the current option values have not been read from the
        // lock yet.
        switch_passageway.setEnabled(false);
        switch_antiThief.setEnabled(false);
        switch_humanDetect.setEnabled(false);
        passwayLayout.setAlpha(0.4f);
        antiThiefLayout.setAlpha(0.4f);
        humanDetectLayout.setAlpha(0.4f);
        // When a Switch's click listener runs, the switch has already toggled, so isChecked() is
        // the new value. That value goes into ynBleOptions, the whole options object is sent to
        // the lock, and the timeout starts.
        switch_passageway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changingSwitch = switch_passageway;
                ynBleOptions.setPassageway(switch_passageway.isChecked());
                YnBleManager.getInstance().bleCmdSetOptions(ynBleOptions, true);
                showModifyLoadingDialog();
            }
        });
        switch_antiThief.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changingSwitch = switch_antiThief;
                ynBleOptions.setAntiThief(switch_antiThief.isChecked());
                YnBleManager.getInstance().bleCmdSetOptions(ynBleOptions, true);
                showModifyLoadingDialog();
            }
        });
        switch_humanDetect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changingSwitch = switch_humanDetect;
                ynBleOptions.setHumanDetect(switch_humanDetect.isChecked());
                YnBleManager.getInstance().bleCmdSetOptions(ynBleOptions, true);
                showModifyLoadingDialog();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles the return, share and delete entries, plus the three option rows, which only
        // show a hint.
        switch (v.getId()) {
            case R.id.bluetoothDeviceSettingActivity_returnLayout:
                finish();
                break;
            case R.id.bluetoothDeviceSettingActivity_shareLayout:
                // The share command is built from the MAC before the cloud request and captured
                // for use in the callback.
                final String shareCmd = YnBleManager.getInstance().genShareCmd(ynBluetoothDevice.getMac());
                ALinkRequestManager.requestUserSaveQR(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object result) {
                        JSONObject data = (JSONObject) result;
                        String qrKey = data.getString("qrKey");
                        // The QR payload is three comma-joined parts: for example, qrKey "k1",
                        // command "c1" and MAC "m1" give "k1,c1,m1".
                        String qrCodeContent = qrKey + "," + shareCmd + "," + ynBluetoothDevice.getMac();
                        Bitmap qrBitmap = encodeAsBitmap(qrCodeContent);
                        showQRCodePopupWindow(qrBitmap);
                    }

                    @Override
                    public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                        Toast.makeText(BluetoothDeviceSettingActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.bluetoothDeviceSettingActivity_deleteLayout:
                showUnbindPopupWindow();
                break;
            case R.id.settingActivity_passwayLayout:
                // A row click only gives feedback when the lock is not authenticated. An
                // authenticated row does nothing here, because its switch takes the input.
                if (!YnBleManager.getInstance().isAuthed(bleDevice)) {
                    Toast.makeText(this, "请先连接蓝牙锁", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.settingActivity_antiThiefLayout:
                if (!YnBleManager.getInstance().isAuthed(bleDevice)) {
                    Toast.makeText(this, "请先连接蓝牙锁", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.settingActivity_humanDetectLayout:
                if (!YnBleManager.getInstance().isAuthed(bleDevice)) {
                    Toast.makeText(this, "请先连接蓝牙锁", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Picks one of three removal flows. A manager with an authenticated lock sends a BLE unbind,
     * and the cloud cleanup follows later in the BluetoothDeviceUnbindSuccess handler. A manager
     * with no connection does the cloud clear-data, rename and unbind only. A non-manager skips
     * clear-data and just renames and unbinds.
     */
    private void showUnbindPopupWindow() {
        if (ynBluetoothDevice.isManager()) {
            if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                PopupWindowFactory.getInstance().showWarningPopupWindow(BluetoothDeviceSettingActivity.this, "提示", "锁将重新初始化，是否继续删除",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupWindowFactory.getInstance().dismissPopupWindow();
                                // Authentication is checked again because the connection can drop
                                // while the warning popup is open.
                                if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                                    YnBleManager.getInstance().bleCmdUnBind(true);
                                } else {
                                    Toast.makeText(BluetoothDeviceSettingActivity.this, "锁已断开连接,请重新连接后再次尝试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } else {
                PopupWindowFactory.getInstance().showWarningPopupWindow(BluetoothDeviceSettingActivity.this, "提示", "锁没有连接，仅解除绑定，是否继续删除",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupWindowFactory.getInstance().dismissPopupWindow();
                                // The chain is clear data, then rename the device to its display
                                // name, then unbind, with each step started from the previous
                                // step's success. Any failure shows a toast and stops the chain,
                                // leaving the steps already done in place.
                                ALinkRequestManager.requestClearData(ynBluetoothDevice.getUuid(), ynBluetoothDevice.getModel(), ynBluetoothDevice.getMac(), null, new ALinkRequestManager.RequestCallBack() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        ALinkRequestManager.requestRenameDevice(ynBluetoothDevice.getUuid(), ynBluetoothDevice.getModel(), ynBluetoothDevice.getDisplayName(), new ALinkRequestManager.RequestCallBack() {
                                            @Override
                                            public void onSuccess(Object result) {
                                                ALinkRequestManager.requestUnBindDevice(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
                                                    @Override
                                                    public void onSuccess(Object result) {
                                                        Intent intent = new Intent();
                                                        intent.setAction("BluetoothDeviceClearDataSuccess");
                                                        // The broadcast is sent before finish so that other
                                                        // screens can refresh their device lists.
                                                        sendBroadcast(intent);
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                                                        Toast.makeText(BluetoothDeviceSettingActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                                                Toast.makeText(BluetoothDeviceSettingActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                                        Toast.makeText(BluetoothDeviceSettingActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
            }
        } else {
            PopupWindowFactory.getInstance().showWarningPopupWindow(BluetoothDeviceSettingActivity.this, "提示", "解除绑定，是否继续删除",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                            // The non-manager path has no clear-data step; it only renames the
                            // device and unbinds it from this account.
                            ALinkRequestManager.requestRenameDevice(ynBluetoothDevice.getUuid(), ynBluetoothDevice.getModel(), ynBluetoothDevice.getDisplayName(), new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object result) {
                                    ALinkRequestManager.requestUnBindDevice(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            Intent intent = new Intent();
                                            intent.setAction("BluetoothDeviceClearDataSuccess");
                                            sendBroadcast(intent);
                                            finish();
                                        }

                                        @Override
                                        public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                                            Toast.makeText(BluetoothDeviceSettingActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                                    Toast.makeText(BluetoothDeviceSettingActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
        }
    }

    private void showQRCodePopupWindow(Bitmap bitmap) {
        // Dismissing any earlier popup first keeps only one QR popup alive, and its dismiss
        // listener restores the background.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        View view = LayoutInflater.from(this).inflate(R.layout.popup_qrcode, null);
        TextView tips = view.findViewById(R.id.popup_qrcode_tips);
        tips.setText("分享用户需要通过以下步骤添加设备:\n\n1.主界面点击「添加设备」按钮\n2.选择对应的产品型号\n3.点击「扫码配对」扫描二维码");
        ImageView qrCodeImage = view.findViewById(R.id.popup_qrcode_image);
        qrCodeImage.setImageBitmap(bitmap);

        View rootView = getWindow().getDecorView();
        // The popup is created focusable, so it takes key and touch focus while it is showing.
        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // On dismiss, fake-connect is turned off and the dimming is undone, which reverses the two
        // settings applied after showing.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                YnBleManager.getInstance().setFakeConnect(false);
                QualariaUtils.darkenBackground(1f, BluetoothDeviceSettingActivity.this);
            }
        });
        popupWindow.setTouchable(true);
        // A background drawable together with outside-touchable lets a tap outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        QualariaUtils.darkenBackground(0.5f, this);

        // Once the QR code is on screen, every BLE device is disconnected and fake-connect is
        // turned on; both stay in effect until the popup is dismissed.
        YnBleManager.getInstance().disconnectAllDevice();
        YnBleManager.getInstance().setFakeConnect(true);
    }

    /**
     * Encodes the text as a 550×550 QR bitmap. It returns null when the encoder rejects the input
     * with IllegalArgumentException, and also when a WriterException leaves bitmap unset.
     */
    private Bitmap encodeAsBitmap(String str) {
        Bitmap bitmap = null;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            try {
                // The UTF-8 bytes are reinterpreted as ISO-8859-1, one char per byte, so the
                // encoder's default Latin-1 charset writes the original UTF-8 bytes unchanged. For
                // example, "é" becomes two chars, one for each of its two UTF-8 bytes.
                str = new String(str.getBytes("UTF-8"), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            BitMatrix matrix = multiFormatWriter.encode(str, BarcodeFormat.QR_CODE, 550, 550);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(matrix); // 使用ZXing Android Embedded要写的代码
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException iae) {
            return null;
        }
        return bitmap;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false drops every touch meant for the activity's views while the popup is up.
        // The popup has its own window, so it still receives touches.
        if (popupWindow != null && popupWindow.isShowing()) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again each time the screen returns to the foreground, and this flag stops
        // the receiver from being registered a second time.
        if (isReceiverRegistered) {
            return;
        }
        isReceiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BleDeviceConnectSuccess");
        intentFilter.addAction("BleDeviceDisconnect");
        intentFilter.addAction("BluetoothDeviceUnbindSuccess");
        intentFilter.addAction("GetOptionsSuccess");
        intentFilter.addAction("SetOptionsSuccess");
        intentFilter.addAction("SetOptionsFail");
        intentFilter.addAction("GetCapabilitySuccess");
        // From Android 13 (TIRAMISU) on, a flag must be given when registering;
        // RECEIVER_NOT_EXPORTED stops broadcasts from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending revert task is cancelled so it cannot touch the views after the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Runs on the main thread, so it can update the views directly.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "GetCapabilitySuccess":
                    // Replaces the capability set and re-applies the visibility of the three rows,
                    // in the same way as initComponent.
                    ynBleCapability = (YnBleCapability) intent.getSerializableExtra("YnBleCapability");

                    if (ynBleCapability.isPassagewayCapability()) {
                        passwayLayout.setVisibility(View.VISIBLE);
                    } else {
                        passwayLayout.setVisibility(View.GONE);
                    }
                    if (ynBleCapability.isAntiThiefCapability()) {
                        antiThiefLayout.setVisibility(View.VISIBLE);
                    } else {
                        antiThiefLayout.setVisibility(View.GONE);
                    }
                    if (ynBleCapability.isHumanDetectCapability()) {
                        humanDetectLayout.setVisibility(View.VISIBLE);
                    } else {
                        humanDetectLayout.setVisibility(View.GONE);
                    }
                    break;
                // Cancelling the timer is what stops the 3-second revert, so the switch keeps its
                // new state.
                case "SetOptionsSuccess":
                    // 取消等待的dialog
                    timer.cancel();
                    DialogManager.getInstance().dismissLoadingDialog();
                    break;
                // No action here; if no success broadcast arrives, the timeout task reverts the
                // switch after 3 seconds.
                case "SetOptionsFail":
                    break;
                case "BleDeviceDisconnect":
                    // The switches are disabled and dimmed but keep their checked state.
                    switch_passageway.setEnabled(false);
                    switch_antiThief.setEnabled(false);
                    switch_humanDetect.setEnabled(false);
                    passwayLayout.setAlpha(0.4f);
                    antiThiefLayout.setAlpha(0.4f);
                    humanDetectLayout.setAlpha(0.4f);
                    break;
                case "BleDeviceConnectSuccess":
                    // The rows are re-enabled and the cached values re-applied only if options
                    // were read earlier; otherwise the screen waits for GetOptionsSuccess.
                    bleDevice = intent.getParcelableExtra("BleDevice");

                    if (ynBleOptions != null) {
                        if (ynBluetoothDevice.isManager()) {
                            switch_passageway.setEnabled(true);
                            switch_antiThief.setEnabled(true);
                            switch_humanDetect.setEnabled(true);
                            passwayLayout.setAlpha(1);
                            antiThiefLayout.setAlpha(1);
                            humanDetectLayout.setAlpha(1);
                        }
                        // setChecked does not fire the click listeners, so restoring the values
                        // sends nothing to the lock.
                        switch_passageway.setChecked(ynBleOptions.isPassageway());
                        switch_antiThief.setChecked(ynBleOptions.isAntiThief());
                        switch_humanDetect.setChecked(ynBleOptions.isHumanDetect());
                    }
                    break;
                case "GetOptionsSuccess":
                    // Stores the options read from the lock. Only a manager gets enabled switches;
                    // others see the values greyed out.
                    ynBleOptions = (YnBleOptions) intent.getSerializableExtra("YnBleOptions");

                    if (ynBluetoothDevice.isManager()) {
                        switch_passageway.setEnabled(true);
                        switch_antiThief.setEnabled(true);
                        switch_humanDetect.setEnabled(true);
                        passwayLayout.setAlpha(1);
                        antiThiefLayout.setAlpha(1);
                        humanDetectLayout.setAlpha(1);
                    }
                    switch_passageway.setChecked(ynBleOptions.isPassageway());
                    switch_antiThief.setChecked(ynBleOptions.isAntiThief());
                    switch_humanDetect.setChecked(ynBleOptions.isHumanDetect());
                    break;
                case "BluetoothDeviceUnbindSuccess":
                    // Reached after the lock confirms the BLE unbind. A manager then runs the
                    // clear-data, rename and unbind chain on the cloud side; a non-manager only
                    // broadcasts and finishes.
                    if (ynBluetoothDevice.isManager()) {
                        ALinkRequestManager.requestClearData(ynBluetoothDevice.getUuid(), ynBluetoothDevice.getModel(), ynBluetoothDevice.getMac(), null, new ALinkRequestManager.RequestCallBack() {
                            @Override
                            public void onSuccess(Object result) {
                                ALinkRequestManager.requestRenameDevice(ynBluetoothDevice.getUuid(), ynBluetoothDevice.getModel(), ynBluetoothDevice.getDisplayName(), new ALinkRequestManager.RequestCallBack() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        ALinkRequestManager.requestUnBindDevice(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
                                            @Override
                                            public void onSuccess(Object result) {
                                                finish();
                                                Intent intent = new Intent();
                                                intent.setAction("BluetoothDeviceClearDataSuccess");
                                                sendBroadcast(intent);
                                            }

                                            @Override
                                            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                                                Toast.makeText(BluetoothDeviceSettingActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                                        Toast.makeText(BluetoothDeviceSettingActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onFailed(TransitoryRequest transitoryRequest, AError aError) {
                                Toast.makeText(BluetoothDeviceSettingActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Intent secondIntent = new Intent();
                        secondIntent.setAction("BluetoothDeviceClearDataSuccess");
                        sendBroadcast(secondIntent);
                        finish();
                    }
                    break;
            }
        }
    };

    private void showModifyLoadingDialog() {
        // Shows a blocking "modifying" dialog while the lock's answer is pending.
        DialogManager.getInstance().showLoadingDialog(BluetoothDeviceSettingActivity.this, "正在修改...", false, false);

        // The timeout task runs on the Timer's own thread, so the toast and the switch changes are
        // posted to the UI thread.
        timer = new Timer();
        // Without a SetOptionsSuccess within 3s, the change is reverted
        task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                DialogManager.getInstance().dismissLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BluetoothDeviceSettingActivity.this, "修改失败", Toast.LENGTH_SHORT).show();

                        // Only the switch recorded in changingSwitch is flipped, and its option
                        // field is set to match the switch again.
                        if (changingSwitch == switch_passageway) {
                            switch_passageway.setChecked(!switch_passageway.isChecked());
                            ynBleOptions.setPassageway(switch_passageway.isChecked());
                        }
                        if (changingSwitch == switch_antiThief) {
                            switch_antiThief.setChecked(!switch_antiThief.isChecked());
                            ynBleOptions.setAntiThief(switch_antiThief.isChecked());
                        }
                        if (changingSwitch == switch_humanDetect) {
                            switch_humanDetect.setChecked(!switch_humanDetect.isChecked());
                            ynBleOptions.setHumanDetect(switch_humanDetect.isChecked());
                        }
                    }
                });
            }
        };
        // The task is scheduled to run once, 3000 ms after the change.
        timer.schedule(task, 3000);
    }
}
