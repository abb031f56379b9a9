/*
 * Runs the main screen for one Bluetooth lock. It builds the device from the Gateway extra, then
 * fetches the user key, key list, details, capability and operation log from the cloud, and scans,
 * connects and authenticates over BLE through YnBleManager. After authentication, each lock
 * command is started from the previous command's callback: capability, time and battery, user
 * statistics, user sync or force sync, history sync, options, and finally share-key cleanup.
 * qualariaKeys is the shared state: lock callbacks and broadcasts from other screens edit it in
 * place, upload it with putQualariaKeysToCloud and rebroadcast it as QualariaKeysChange.
 * getUserKey initialises YnBleManager with the fetched key, registers all command callbacks, and
 * only then starts scanning.
 */
package com.zentevel.smartcloudlock.Activity.BluetoothDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.openaccount.model.User;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.zentevel.smartcloudlock.Adapter.BluetoothDeviceLogListViewAdapter;
import com.zentevel.smartcloudlock.Model.BluetoothDeviceLog;
import com.zentevel.smartcloudlock.Model.Factory.ModelFactory;
import com.zentevel.smartcloudlock.Model.Gateway;
import com.zentevel.smartcloudlock.Model.YnBluetoothDevice;
import com.zentevel.smartcloudlock.Model.QualariaKey;
import com.zentevel.smartcloudlock.R;
import com.zentevel.smartcloudlock.Utils.ALinkRequestManager;
import com.zentevel.smartcloudlock.Utils.OpenAccountManager;
import com.zentevel.smartcloudlock.Utils.QualariaHash;
import com.zentevel.smartcloudlock.Utils.QualariaUtils;
import com.zentevel.smartcloudlock.widget.PopupWindowFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.qualaria.ynblelib.clj.BleManager;
import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.data.BleScanState;
import com.qualaria.ynblelib.clj.exception.BleException;
import com.qualaria.ynblelib.clj.utils.HexUtil;
import com.qualaria.ynblelib.qualaria.YnBleCapability;
import com.qualaria.ynblelib.qualaria.YnBleHistoryType;
import com.qualaria.ynblelib.qualaria.YnBleManager;
import com.qualaria.ynblelib.qualaria.YnBleOptions;
import com.qualaria.ynblelib.qualaria.YnBleUtils;
import com.qualaria.ynblelib.qualaria.callback.YnBleConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.YnBleScanAndConnectCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleClearUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleEnrollUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleForceSyncUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGenRandTblCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetCapabilityCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetOptionsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetUserStatisticsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleGetVersionCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleIndicateCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleModifyUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleRequestAuthCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSetOptionsCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncHistoryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncTimeBatteryCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleSyncUserCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnBindCallback;
import com.qualaria.ynblelib.qualaria.callback.command.YnBleUnLockCallback;
import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 蓝牙设备主界面-新
 */

public class BluetoothDeviceMainActivity extends Activity implements View.OnClickListener{

    //UI
    private LinearLayout tempPasswordLayout;
    private LinearLayout unlockLayout;


    private ImageView lock_icon;
    private TextView lock_name;
    private ImageView lock_onlineStatePoint;
    private TextView lock_onlineStateText;
    private TextView lock_powerText;
    private ProgressBar lock_powerProgressBar;

    private ListView logListView;
    private RefreshLayout refreshLayout;
    private TextView emptyView;
    private LinearLayout noLogTipsLayout;

    /**
     * Serializable Gateway passed in the starting intent under "gateway". Its mac, uuid, model and
     * names seed ynBluetoothDevice, and its thumbnail and names feed the header in updateLockInfo.
     * A successful rename writes the new nickname back into it, so the header reads the current
     * name from here.
     */
    private Gateway gateway;
    private BluetoothDeviceLogListViewAdapter logListViewAdapter;

    //data bean
    private List<QualariaKey> qualariaKeys;
    /**
     * Device model handed to the settings and key screens. Its uuid addresses every cloud request
     * in this class, and its mac is the address scanAndConnect and connect look for. The manager
     * flag starts as true and getDeviceDetails may overwrite it.
     */
    private YnBluetoothDevice ynBluetoothDevice;
    /**
     * Capability bits of the lock. getDeviceStatus fills it first from the cloud status, and the
     * GetCapability callback replaces it with the lock's own answer. While it is null, the
     * temporary-password button does nothing, and authentication sends bleCmdGetCapability instead
     * of going straight to battery or statistics.
     */
    private YnBleCapability ynBleCapability;
    /**
     * Lock handed back by the scan or by a connect callback. isAuthed(bleDevice) gates unlock,
     * options, temporary-password reset and the onRestart commands. It is also forwarded to other
     * screens by intent extras and by the connect and disconnect broadcasts.
     */
    private BleDevice bleDevice;
    /**
     * Battery percentage from the SyncTimeBattery callback, drawn by updateLockInfo as text and as
     * progress. Every disconnect sets it back to 0, so the header shows 0% whenever the lock is
     * offline.
     */
    private int battery;
    /**
     * Backing list of logListViewAdapter. The adapter receives this same instance, so the code
     * only clears and refills it and never reassigns it. Every change is followed by
     * notifyDataSetChanged.
     */
    private List<BluetoothDeviceLog> bluetoothDeviceLogs;
    /**
     * Key string read from the device's cloud private data, stored under the logged-in account id.
     * It is passed to YnBleManager.init and to the settings screen, and stays null until
     * getUserKey succeeds.
     */
    private String userKey;

    //临时密码
    private boolean isNotifyTempPasswordRemain = false;

    //解锁配置
    private boolean isForceScanBeforeConnect = false;
    //连接出错，超时定时任务
    private Timer authTimeoutTimer;
    /**
     * Paired with authTimeoutTimer by initAuthTimeoutTimer: a one-shot task that drops all BLE
     * connections if authentication has not finished within 5000 ms. cancelAuthTimeoutTimer
     * cancels the timer, which also discards this pending task.
     */
    private TimerTask authTimeoutTask;
    //广播只注册一次，onDestroy 时注销
    private boolean isReceiverRegistered = false;

    //用于分享device 更新被设置为分享成员的门锁id
    private Map<Integer,String> shareDeviceIndexMap = new HashMap<>();
    /**
     * Maps each related account uid to its auid, rebuilt from relAccounts in getDeviceDetails. It
     * decides which share entries survive pruning, and it supplies the auid for
     * requestUnbindByManager when a type-6 key is deleted. shareDeviceIndexMap, declared above it,
     * maps a key index to the uid that key was shared with.
     */
    private Map<String,String> relAccountsIDMap;
    /**
     * Key count the lock reported in the last user statistics reply. The SyncUser finish handler
     * compares it with qualariaKeys.size() to choose between going on to history sync and falling
     * back to a force sync.
     */
    private int totalUser;
    /**
     * Key ids the lock reported during the current force sync. It is replaced with an empty list
     * before each bleCmdForceSyncUser, and when the force sync finishes, every local key whose
     * index is not in it is removed.
     */
    private ArrayList<Integer> forceSyncUserIDArray;

    //editText
    private String name;
    /**
     * Copies the rename popup's text into name on every change. The confirm handler in
     * showRenameDialog can then read the typed value without holding a reference to the popup's
     * field.
     */
    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            name = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    //刷新
    private int begin = 0;
    /**
     * Paging window for the operation log. begin is the offset of the next page and grows by the
     * number of rows loaded; end is the fixed 20 passed after the offset in every request. For
     * example, a refresh that returns 20 rows sets begin to 20, and the next load-more asks from
     * offset 20.
     */
    private int end = 20;



    /**
     * Builds the device from the intent before touching the views, because initComponent and every
     * request read ynBluetoothDevice. It then starts four cloud calls one after another without
     * waiting on any of them: the user key (which leads into BLE), the key list, device details
     * and device status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothdevice_main_new);
        QualariaUtils.setTransparentStatusBar(this);

        initYnBluetoothDevice();
        initComponent();

        getUserKey();

        ALinkRequestManager.getQualariaKeysFromCloud(ynBluetoothDevice.getUuid(), new ALinkRequestManager.GetQualariaKeysFromCloudCallback() {
            @Override
            public void onSuccess(List<QualariaKey> o) {
                // The fetched list becomes the shared key list that lock callbacks and broadcasts
                // edit in place. Until it arrives qualariaKeys is null; the user statistics
                // callback handles that case by sending the command again.
                qualariaKeys = o;

                // The fresh list is broadcast to other screens from a Timer thread 500 ms later
                // rather than right away. The timer is not kept anywhere and runs this task once.
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.setAction("QualariaKeysChange");
                        intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                        sendBroadcast(intent);
                    }
                };
                timer.schedule(timerTask, 500);

            }

            @Override
            public void onFail() {
                // On failure an empty list is used, so later add, sync and upload steps operate on
                // an empty list instead of null. The statistics retry loop also stops once this is
                // set.
                qualariaKeys = new ArrayList<>();
            }
        });

        getDeviceDetails();
        getDeviceStatus();
    }

    /**
     * Reads the Gateway extra and copies its mac, uuid, model and names into a new
     * YnBluetoothDevice. The user is treated as manager until getDeviceDetails reports managerFlag
     * 1.
     */
    private void initYnBluetoothDevice() {
        gateway = (Gateway) getIntent().getSerializableExtra("gateway");

        ynBluetoothDevice = new YnBluetoothDevice();
        ynBluetoothDevice.setMac(gateway.getMac());
        ynBluetoothDevice.setUuid(gateway.getUuid());
        ynBluetoothDevice.setModel(gateway.getModel());
        ynBluetoothDevice.setDisplayName(gateway.getDisplayName());
        ynBluetoothDevice.setNickName(gateway.getNickName());
        ynBluetoothDevice.setManager(true);
    }


    /**
     * Looks up the views, routes every clickable area to this activity's onClick, fills the header
     * and sets up the refreshable log list. The temporary-password button starts at half opacity
     * and becomes opaque only when a capability reports temp-password support; its click handler
     * checks the capability itself. The last step loads the first log page.
     */
    private void initComponent() {
        //choose R ID
        LinearLayout returnLayout = findViewById(R.id.bluetoothDeviceActivity_return);
        LinearLayout settingLayout = findViewById(R.id.bluetoothDeviceActivity_setting);
        lock_icon = findViewById(R.id.bluetoothDeviceActivity_lockIcon);
        lock_name = findViewById(R.id.bluetoothDeviceActivity_lockName);
        ImageView lock_rename = findViewById(R.id.bluetoothDeviceActivity_lockRename);
        lock_onlineStatePoint = findViewById(R.id.bluetoothDeviceActivity_lockOnlineStatePoint);
        lock_onlineStateText = findViewById(R.id.bluetoothDeviceActivity_lockOnlineStateText);
        lock_powerText = findViewById(R.id.bluetoothDeviceActivity_lockPowerText);
        lock_powerProgressBar = findViewById(R.id.bluetoothDeviceActivity_lockPowerProgress);
        unlockLayout = findViewById(R.id.bluetoothDeviceActivity_unlock);
        LinearLayout keyManageLayout = findViewById(R.id.bluetoothDeviceActivity_keyManage);
        tempPasswordLayout = findViewById(R.id.bluetoothDeviceActivity_tempPassword);
        tempPasswordLayout.setAlpha(0.5f);

        //attach listener
        returnLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        lock_rename.setOnClickListener(this);
        unlockLayout.setOnClickListener(this);
        keyManageLayout.setOnClickListener(this);
        tempPasswordLayout.setOnClickListener(this);

        //update UI
        updateLockInfo();

        //log
        logListView = findViewById(R.id.bluetoothDeviceActivity_log);
        refreshLayout = findViewById(R.id.bluetoothDeviceActivity_reFreshLayout);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                pullToRefresh();
            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                pullToLoad();
            }
        });
        bluetoothDeviceLogs = new ArrayList<>();
        // The adapter and the screen share bluetoothDeviceLogs, so pullToRefresh and pullToLoad
        // only need to change the list and notify.
        logListViewAdapter = new BluetoothDeviceLogListViewAdapter(this,bluetoothDeviceLogs);
        logListView.setAdapter(logListViewAdapter);
        noLogTipsLayout = findViewById(R.id.bluetoothDeviceActivity_noLogTips);

        pullToRefresh();
    }

    /**
     * Loads the thumbnail with memory and disk caching and an RGB_565 bitmap, shows the nickname
     * (or the display name when the nickname is null), and draws battery as text and progress. It
     * only sets values, so the repeated calls after rename, battery sync, authentication and
     * disconnect just redraw the current state.
     */
    private void updateLockInfo(){
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_onloading) // resource or drawable
                .showImageOnFail(R.drawable.image_onfail) // resource or drawable
                .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().displayImage(gateway.getThumbnail(),lock_icon,options);
        if (gateway.getNickName() != null){
            lock_name.setText(gateway.getNickName());
        }else {
            lock_name.setText(gateway.getDisplayName());
        }
        lock_powerText.setText("电量:"+battery+"%");
        lock_powerProgressBar.setProgress(battery);
    }


    /**
     * Dispatches clicks by view id. The arrow and the return area both finish the screen. The
     * settings and key-management cases pass the device, the capability and the BleDevice to the
     * next screen (plus userKey for settings); each of these is null until its cloud or BLE step
     * has completed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bluetoothDeviceMainActivity_returnArrow:{
                finish();
                break;
            }
            case R.id.bluetoothDeviceActivity_return:{
                finish();
                break;
            }
            case R.id.bluetoothDeviceActivity_setting:{
                // When the link is authenticated, asks the lock for its options with the flag true
                // before opening settings. The options callback registered in
                // setYnBleCommandCallback broadcasts the reply as GetOptionsSuccess.
                if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                    YnBleManager.getInstance().bleCmdGetOptions(true);
                }

                Intent intent = new Intent(this,BluetoothDeviceSettingActivity.class);
                intent.putExtra("YnBluetoothDevice",ynBluetoothDevice);
                intent.putExtra("YnBleCapability",ynBleCapability);
                intent.putExtra("BleDevice",bleDevice);
                intent.putExtra("UserKey",userKey);
                startActivity(intent);
                break;
            }
            case R.id.bluetoothDeviceActivity_lockRename:{
                showRenameDialog();
                break;
            }
            case R.id.bluetoothDeviceActivity_unlock:{
                // Unlock is only sent over an authenticated link. A successful unlock makes the
                // UnLock callback disconnect on purpose and force a rescan, so the status briefly
                // shows the lock as not connected after each unlock.
                if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                    YnBleManager.getInstance().bleCmdUnLock(true);
                    //解锁按钮1秒不可按，防止连续多次请求
                    unlockLayout.setEnabled(false);

                    // The Handler is created on the main thread, so the re-enable runs there 1000
                    // ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            unlockLayout.setEnabled(true);
                        }
                    },1000);

                }else {
                    Toast.makeText(this,"请先连接蓝牙锁",Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.bluetoothDeviceActivity_keyManage:{
                Intent intent = new Intent(this,BluetoothDeviceKeyActivity.class);
                // Passes the current key list, which is null if the cloud key fetch from onCreate
                // has not returned yet.
                intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                intent.putExtra("YnBleCapability",ynBleCapability);
                intent.putExtra("YnBluetoothDevice",ynBluetoothDevice);
                intent.putExtra("BleDevice",bleDevice);
                startActivity(intent);
                break;
            }
            case R.id.bluetoothDeviceActivity_tempPassword:{
                // Three outcomes. With no capability yet, nothing happens. With a capability that
                // lacks temp-password support, a toast is shown. Otherwise, an authenticated link
                // checks how many randoms remain and offers a reset, while a lock that is not
                // authenticated uses up one stored random to show a temporary password.
                if (ynBleCapability != null) {
                    if (ynBleCapability.isTempPasswordCapability()) {
                        if (YnBleManager.getInstance().isAuthed(bleDevice)){
                            getDeviceTempPasswordRemain(true);
                        }else {
                            getDeviceTempPasswordRandom();
                        }
                    } else {
                        Toast.makeText(this, "该设备不支持该功能", Toast.LENGTH_SHORT).show();
                    }
                }


                break;
            }
        }
    }

    /**
     * Seeds name with the current label and opens the rename popup; the TextWatcher keeps name
     * updated as the user types. The comparison ignores case, so changing only letter case, e.g.
     * Door to door, just closes the popup without a request. On success the nickname is stored in
     * gateway and the header is redrawn; on failure a toast is shown and the popup also closes.
     */
    private void showRenameDialog() {
        name = gateway.getNickName() == null?gateway.getDisplayName():gateway.getNickName();
        PopupWindowFactory.getInstance().showBluetoothDeviceModifyLockNamePopupwindow(this, name, nameTextWatcher, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldName = gateway.getNickName() == null?gateway.getDisplayName():gateway.getNickName();
                if (oldName.equalsIgnoreCase(name)){
                    PopupWindowFactory.getInstance().dismissPopupWindow();
                }else {
                    ALinkRequestManager.requestRenameDevice(ynBluetoothDevice.getUuid(), ynBluetoothDevice.getModel(), name, new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {
                            gateway.setNickName(name);
                            updateLockInfo();
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                        }
                        @Override
                        public void onFailed(TransitoryRequest request, AError error) {
                            Toast.makeText(getApplicationContext(),"修改失败",Toast.LENGTH_SHORT).show();
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the per-user BLE key from the device's private data, keyed by the logged-in account
     * id. Success is the only path into Bluetooth: it initialises YnBleManager with the key,
     * registers all command callbacks and, if checkBle passes, starts scanAndConnect. A network
     * failure or a missing login shows a non-cancelable dialog whose button finishes the screen.
     */
    private void getUserKey() {
        User user = OpenAccountManager.getAccountUser();
        if (user != null) {
            String dataKey = user.id;

            ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), dataKey, new ALinkRequestManager.RequestCallBack() {
                @Override
                public void onSuccess(Object object) {
                    //假如activity已结束，就不再处理
                    if (!isFinishing()) {
                        JSONObject jsonObject = (JSONObject) object;
                        userKey = jsonObject.getString("dataString");
                        // The order is init, then callback registration, then scanning, so the
                        // commands started by connection events already have their handlers
                        // installed.
                        YnBleManager.getInstance().init(getApplication(), "QUALARIA", userKey);
                        YnBleManager.getInstance().enableLog(true);
                        //设置蓝牙相关回调
                        setYnBleCommandCallback();
                        if (checkBle()) {
                            scanAndConnect();
                        }
                    }
                }

                @Override
                public void onFailed(TransitoryRequest request, AError error) {
                    new AlertDialog.Builder(BluetoothDeviceMainActivity.this).setCancelable(false)
                    .setTitle("提示")
                    .setMessage("获取蓝牙连接参数失败,请检查网络")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                }
            });
        }else {
            // No account user. After the dialog the screen finishes and a logout is started; if
            // the logout succeeds a fresh login is started. Neither result is handled further
            // here.
            new AlertDialog.Builder(BluetoothDeviceMainActivity.this).setCancelable(false)
                    .setTitle("提示")
                    .setMessage("登录失效,请重新登录账号")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();

                            AlinkLoginBusiness.getInstance().logout(BluetoothDeviceMainActivity.this, new IAlinkLoginCallback() {
                                @Override
                                public void onSuccess() {
                                    AlinkLoginBusiness.getInstance().login(BluetoothDeviceMainActivity.this, new IAlinkLoginCallback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onFailure(int i, String s) {

                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int i, String s) {

                                }
                            });
                        }
                    }).show();
        }
    }

    /**
     * When the user comes back from another screen over a live authenticated link, the
     * post-authentication chain starts again from capability, battery or statistics. That runs key
     * sync and history sync again and so picks up changes made on the other screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (YnBleManager.getInstance().isAuthed(bleDevice)) {
            if (ynBleCapability == null) {
                YnBleManager.getInstance().bleCmdGetCapability();
            } else {
                if (ynBleCapability.isBatteryCheckCapability()) {
                    YnBleManager.getInstance().bleCmdSyncTimeBattery();
                } else {
                    YnBleManager.getInstance().bleCmdGetUserStatistics();
                }
            }
        }
    }

    /**
     * Stops any running scan (exceptions are only printed), cancels the auth deadline so it cannot
     * disconnect after teardown, destroys the YnBleManager session, and unregisters the receiver
     * registered in onStart.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
            try {
                YnBleManager.getInstance().cancelScan();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cancelAuthTimeoutTimer();
        YnBleManager.getInstance().destroy();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Registers the receiver once per activity instance. The flag is never cleared, so onStart
     * calls after an onStop return early and the receiver keeps listening in the background until
     * onDestroy. The filter combines the system adapter-state action with this app's key-edit and
     * clear-data actions.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isReceiverRegistered) {
            return;
        }
        isReceiverRegistered = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("AddFingerprint");
        filter.addAction("AddPassword");
        filter.addAction("AddRFIC");
        filter.addAction("ModifyFingerprint");
        filter.addAction("ModifyPassword");
        filter.addAction("ModifyRFIC");
        filter.addAction("ModifyShare");
        filter.addAction("ModifyKey");
        filter.addAction("DeleteShare");
        filter.addAction("BluetoothDeviceClearDataSuccess");
        // From API 33 the flag form of registerReceiver is used with RECEIVER_NOT_EXPORTED, which
        // limits delivery to broadcasts from this app and the system; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * Applies key changes made on other screens to qualariaKeys, uploads the whole list, and on
     * upload success answers with a matching Save or Delete success broadcast plus
     * QualariaKeysChange carrying the list. Modify actions replace entries by key index, Add
     * actions append, and DeleteShare removes entries and may unbind an account. Bluetooth turning
     * on restarts connect, and clear-data success finishes the screen. Upload failures send no
     * broadcast.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Only STATE_ON is acted on: it calls connect, which is how connecting resumes
                // after checkBle asked the user to turn Bluetooth on.
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_ON: {
                            connect();
                        }
                        break;
                    }
                    break;
                }
                // Replacement goes by key index, not by position or object identity; every entry
                // with that index is replaced. If none matches, the unchanged list is still
                // uploaded and the success broadcasts still follow.
                case "ModifyShare":{
                    QualariaKey modifyQualariaKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");

                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyQualariaKey.getKeyIndex()){
                            qualariaKeys.set(i,modifyQualariaKey);
                        }
                    }

                    //更新到服务器
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveShareSuccess");
                            sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.setAction("QualariaKeysChange");
                            intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(intent1);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    break;
                }
                // Works the same way as ModifyShare, replacing entries by index and uploading the
                // whole list; only the confirmation action differs, SaveKeySuccess.
                case "ModifyKey":{
                    QualariaKey modifyQualariaKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");

                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyQualariaKey.getKeyIndex()){
                            qualariaKeys.set(i,modifyQualariaKey);
                        }
                    }

                    //更新到服务器
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveKeySuccess");
                            sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.setAction("QualariaKeysChange");
                            intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(intent1);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    break;
                }
                // Same replace-by-index and upload as the other Modify actions, confirmed with
                // SavePasswordSuccess, which the AddPassword case also sends.
                case "ModifyPassword":{
                    QualariaKey modifyQualariaKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");

                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyQualariaKey.getKeyIndex()){
                            qualariaKeys.set(i,modifyQualariaKey);
                        }
                    }

                    //更新到服务器
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SavePasswordSuccess");
                            sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.setAction("QualariaKeysChange");
                            intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(intent1);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    break;
                }
                // Same replace-by-index and upload, confirmed with SaveFingerprintSuccess, which
                // the AddFingerprint case also sends.
                case "ModifyFingerprint":{
                    QualariaKey modifyQualariaKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");

                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyQualariaKey.getKeyIndex()){
                            qualariaKeys.set(i,modifyQualariaKey);
                        }
                    }

                    //更新到服务器
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveFingerprintSuccess");
                            sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.setAction("QualariaKeysChange");
                            intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(intent1);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    break;
                }
                // Same replace-by-index and upload, confirmed with SaveRFICSuccess, which the
                // AddRFIC case also sends.
                case "ModifyRFIC":{
                    QualariaKey modifyQualariaKey = (QualariaKey) intent.getExtras().getSerializable("ModifyQualariaKey");

                    for (int i = 0; i < qualariaKeys.size(); i++) {
                        if (qualariaKeys.get(i).getKeyIndex() == modifyQualariaKey.getKeyIndex()){
                            qualariaKeys.set(i,modifyQualariaKey);
                        }
                    }

                    //更新到服务器
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveRFICSuccess");
                            sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.setAction("QualariaKeysChange");
                            intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(intent1);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    break;
                }
                case "AddPassword":{
                    //获取门锁钥匙增加信息，并更新到服务器
                    int index = intent.getExtras().getInt("KeyId");
                    int property = intent.getExtras().getInt("KeyProperty");
                    int type = intent.getExtras().getInt("KeyType");
                    String name = intent.getExtras().getString("KeyName");
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyName(name);
                    qualariaKey.setKeyType(type);
                    qualariaKey.setKeyIndex(index);
                    qualariaKey.setKeyProperty(property);
                    qualariaKeys.add(qualariaKey);

                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SavePasswordSuccess");
                            sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.setAction("QualariaKeysChange");
                            intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(intent1);
                        }

                        @Override
                        public void onFail() {

                        }
                    });

                    break;
                }
                case "AddFingerprint":{
                    //获取门锁钥匙增加信息，并更新到服务器
                    int index = intent.getExtras().getInt("KeyId");
                    int property = intent.getExtras().getInt("KeyProperty");
                    int type = intent.getExtras().getInt("KeyType");
                    String name = intent.getExtras().getString("KeyName");
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyName(name);
                    qualariaKey.setKeyType(type);
                    qualariaKey.setKeyIndex(index);
                    qualariaKey.setKeyProperty(property);
                    qualariaKeys.add(qualariaKey);

                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveFingerprintSuccess");
                            sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.setAction("QualariaKeysChange");
                            intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(intent1);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    break;
                }
                case "AddRFIC":{
                    //获取门锁钥匙增加信息，并更新到服务器
                    int index = intent.getExtras().getInt("KeyId");
                    int property = intent.getExtras().getInt("KeyProperty");
                    int type = intent.getExtras().getInt("KeyType");
                    String name = intent.getExtras().getString("KeyName");
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyName(name);
                    qualariaKey.setKeyType(type);
                    qualariaKey.setKeyIndex(index);
                    qualariaKey.setKeyProperty(property);
                    qualariaKeys.add(qualariaKey);

                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                            Intent intent = new Intent();
                            intent.setAction("SaveRFICSuccess");
                            sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.setAction("QualariaKeysChange");
                            intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                            sendBroadcast(intent1);
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    break;
                }
                case "DeleteShare":{

                    // Removes every key with the deleted index through the iterator. For a share
                    // key (type 6) the index is looked up in shareDeviceIndexMap to get its uid,
                    // and if that uid is still a related account, its auid is unbound on the
                    // server. The list is uploaded once for each matching key, inside the loop,
                    // and nothing is uploaded when no key matches.
                    QualariaKey deleteQualariaKey = (QualariaKey) intent.getExtras().getSerializable("DeleteQualariaKey");

                    Iterator<QualariaKey> it = qualariaKeys.iterator();
                    while (it.hasNext()){
                        QualariaKey qualariaKey = it.next();

                        if (qualariaKey.getKeyIndex() == deleteQualariaKey.getKeyIndex()){
                            it.remove();

                            if (qualariaKey.getKeyType() == 6){
                                String deleteShareDeviceUid = shareDeviceIndexMap.get(qualariaKey.getKeyIndex());

                                if (relAccountsIDMap.containsKey(deleteShareDeviceUid)) {
                                    ALinkRequestManager.requestUnbindByManager(ynBluetoothDevice.getUuid(), relAccountsIDMap.get(deleteShareDeviceUid), new ALinkRequestManager.RequestCallBack() {
                                        @Override
                                        public void onSuccess(Object object) {

                                        }

                                        @Override
                                        public void onFailed(TransitoryRequest request, AError error) {

                                        }
                                    });
                                }
                            }

                            //更新到服务器
                            ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                                @Override
                                public void onSuccess() {
                                    Intent intent = new Intent();
                                    intent.setAction("DeleteBluetoothDeviceKeySuccess");
                                    sendBroadcast(intent);

                                    Intent intent1 = new Intent();
                                    intent1.setAction("QualariaKeysChange");
                                    intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                                    sendBroadcast(intent1);
                                }

                                @Override
                                public void onFail() {

                                }
                            });

                        }

                    }

                    break;
                }
                case "BluetoothDeviceClearDataSuccess":{
                    //清空数据成功，则关闭本界面
                    finish();

                    break;
                }
            }
        }
    };

    /**
     * Reads manager status and related accounts, then prunes the stored share list. managerFlag 0
     * means manager and 1 means not; any other value keeps the current flag. relAccountsIDMap is
     * rebuilt from scratch, so accounts no longer related drop out of it.
     */
    private void getDeviceDetails(){
        ALinkRequestManager.requestGetDetail(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                int managerFlag = jsonObject.getInteger("managerFlag");
                if (managerFlag == 0){
                    ynBluetoothDevice.setManager(true);
                }else if (managerFlag == 1){
                    ynBluetoothDevice.setManager(false);
                }

                relAccountsIDMap = new HashMap<>();

                JSONArray relAccounts = jsonObject.getJSONArray("relAccounts");
                for (int i = 0; i < relAccounts.size(); i++) {
                    String uid = relAccounts.getJSONObject(i).getString("uid");
                    String auid = relAccounts.getJSONObject(i).getString("auid");
                    relAccountsIDMap.put(uid,auid);
                }

                //更新分享列表
                ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        String dataString = ((JSONObject) object).getString("dataString");
                        if (!dataString.equalsIgnoreCase("")) {
                            String[] shareDeviceArray = dataString.split("\\+");
                            List<Integer> shareDeviceIDList = new ArrayList<>();
                            shareDeviceIndexMap = new HashMap<>();
                            for (String shareDevice : shareDeviceArray) {
                                // Each entry is split at its comma; the part after it is the key
                                // index, e.g. "u2,5" gives index 5 for uid u2. Splitting at +
                                // drops the trailing empty piece, so the final + needs no special
                                // case.
                                int index = Integer.parseInt(shareDevice.split(",")[1]);
                                String uid = shareDevice.split(",")[0];
                                shareDeviceIDList.add(index);
                                shareDeviceIndexMap.put(index, uid);
                            }
                            //排除掉原来已有分享但现在取消分享的用户
                            for (Integer b : shareDeviceIDList) {
                                if (!relAccountsIDMap.containsKey(shareDeviceIndexMap.get(b))) {
                                    shareDeviceIndexMap.remove(b);
                                }
                            }
                            //转为字符串存入服务器
                            StringBuilder sb = new StringBuilder();
                            // The string is rebuilt in HashMap key order, which can differ from
                            // the order read; every entry, including the last, ends with +.
                            for (Integer i : shareDeviceIndexMap.keySet()) {
                                sb.append(shareDeviceIndexMap.get(i)).append(",").append(i).append("+");
                            }
                            ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", sb.toString(), new ALinkRequestManager.RequestCallBack() {
                                @Override
                                public void onSuccess(Object object) {

                                }

                                @Override
                                public void onFailed(TransitoryRequest request, AError error) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {

                    }
                });
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {

            }
        });
    }

    /**
     * Reads the Capability value the server keeps as a hex string, decodes it into a
     * YnBleCapability and broadcasts it as GetCapabilitySuccess. This gives a capability before
     * any BLE link exists, which the temporary-password button needs in order to work offline; the
     * lock's own reply replaces it later.
     */
    private void getDeviceStatus(){
        ALinkRequestManager.requestGetDeviceStatusFromServer(ynBluetoothDevice.getUuid(), new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;

                String capabilityString = jsonObject.getJSONObject("Capability").getString("value");
                byte[] ynBleCapabilityByteArray = QualariaUtils.hexStringToBytes(capabilityString);
                ynBleCapability = new YnBleCapability(ynBleCapabilityByteArray);
                if (ynBleCapability.isTempPasswordCapability()) {
                    tempPasswordLayout.setAlpha(1);
                }

                Intent intent = new Intent();
                intent.setAction("GetCapabilitySuccess");
                intent.putExtra("YnBleCapability",ynBleCapability);
                sendBroadcast(intent);


            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {

            }
        });
    }

    /**
     * Reads the stored random table and warns when temporary passwords are running low.
     * forceWarning true, from a button press, always shows a reset prompt; false, after an options
     * reply, shows it only at 10 or fewer. Confirming sends bleCmdGenRandTbl, whose callback saves
     * the new table. isNotifyTempPasswordRemain is set whenever a prompt is shown, which stops
     * this automatic check on later options replies.
     */
    private void getDeviceTempPasswordRemain(final boolean forceWarning) {
        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "TempPasswordRandom", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                String tempPasswordRandomString = ((JSONObject) object).getString("dataString");
                if (tempPasswordRandomString != null) {
                    // The stored format is seed;rand+rand+... A table saved with no randoms is
                    // "S;", which split(";") turns into the single element S because trailing
                    // empty strings are dropped. So a length of 1 or less means no randoms are
                    // left.
                    if (tempPasswordRandomString.split(";").length <= 1) {
                        //弹出重置临时密码窗口
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        PopupWindowFactory.getInstance().showWarningPopupWindow(BluetoothDeviceMainActivity.this, "临时密码已全部用完\n是否重置临时密码", "（该操作会使之前的临时密码失效）", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                                    // The reset command needs an authenticated link; otherwise a
                                    // toast asks for a connection. The popup closes either way.
                                    YnBleManager.getInstance().bleCmdGenRandTbl(true);
                                }else {
                                    Toast.makeText(BluetoothDeviceMainActivity.this,"请先连接蓝牙锁",Toast.LENGTH_SHORT).show();
                                }

                                PopupWindowFactory.getInstance().dismissPopupWindow();
                                }

                        });

                        isNotifyTempPasswordRemain = true;
                    } else {
                        // Counts the randoms after the semicolon. For example, "S;A+B+C+" gives A,
                        // B and C, so the title says 3 remain; with 25 left and forceWarning true,
                        // the plain reset title is used.
                        String[] tempPasswordRandomStringArray = tempPasswordRandomString.split(";")[1].split("\\+");
                        int remainRand = tempPasswordRandomStringArray.length;
                        if (remainRand <= 10 || forceWarning) {
                            String title=null;
                            if (remainRand == 0){
                                title = "临时密码已全部用完\n是否重置临时密码";
                            }else if (remainRand <= 10){
                                title = "临时密码剩余"+remainRand+"个\n是否重置临时密码";
                            }else {
                                title = "是否重置临时密码";
                            }
                            String body = "（该操作会使之前的临时密码失效）";
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                            PopupWindowFactory.getInstance().showWarningPopupWindow(BluetoothDeviceMainActivity.this,title , body, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (YnBleManager.getInstance().isAuthed(bleDevice)) {
                                        YnBleManager.getInstance().bleCmdGenRandTbl(true);
                                    }else {
                                        Toast.makeText(BluetoothDeviceMainActivity.this,"请先连接蓝牙锁",Toast.LENGTH_SHORT).show();
                                    }

                                    PopupWindowFactory.getInstance().dismissPopupWindow();
                                }
                            });

                            isNotifyTempPasswordRemain = true;
                        }
                    }
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {

            }
        });
    }

    /**
     * Makes a temporary password without a BLE link, from the table stored in the cloud. The seed
     * before the semicolon and the first remaining random go into YnBleUtils.genCkey; that random
     * is removed and the shortened table is saved back, so each press uses up one value. A null
     * dataString means no table is stored, and the user is asked to connect first.
     */
    private void getDeviceTempPasswordRandom() {
        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "TempPasswordRandom", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;

                final String tempPasswordRandomString = jsonObject.getString("dataString");
                if (tempPasswordRandomString != null) {
                    List<YnBleTempPswRand> ynBleTempPswRands = new ArrayList<>();
                    String randSeed = tempPasswordRandomString.split(";")[0];
                    if (tempPasswordRandomString.split(";").length > 1) {
                        String[] tempPasswordRandomStringArray = tempPasswordRandomString.split(";")[1].split("\\+");
                        for (int i = 0; i < tempPasswordRandomStringArray.length; i++) {
                            YnBleTempPswRand ynBleTempPswRand = new YnBleTempPswRand();
                            // An entry may carry more fields after a comma; only the part before
                            // the first comma is kept, and saveTempPasswordRandom writes back just
                            // that part.
                            ynBleTempPswRand.setRand(tempPasswordRandomStringArray[i].split(",")[0]);
                            ynBleTempPswRands.add(ynBleTempPswRand);
                        }
                        int remainRand = ynBleTempPswRands.size();
                        // The list was built from a non-empty split, so this branch is reached
                        // only when the split after the semicolon yields no elements; the user is
                        // told the passwords are used up and that reconnecting resets them.
                        if (remainRand <= 0) {
                            String title = "临时密码已全部用完";
                            String body = "（重新连接蓝牙锁即可重置临时密码）";
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                            PopupWindowFactory.getInstance().showOneButtonWarningPopupwindow(BluetoothDeviceMainActivity.this, title, body, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });

                        } else {
                            //剩余临时密码大于0，则生成临时密码并弹窗显示
                            final String rand = ynBleTempPswRands.get(0).getRand();
                            ynBleTempPswRands.remove(0);
                            remainRand--;
                            // Seed and random are hex strings turned into bytes. Each of the first
                            // 13 result bytes is masked with 0xFF to an index from 0 to 255 (byte
                            // -1 becomes 255) and looked up in QualariaHash.OTP_TA, giving a
                            // 13-character password.
                            byte[] result = YnBleUtils.genCkey(HexUtil.hexStringToBytes(randSeed), HexUtil.hexStringToBytes(rand));
                            final byte[] tempPasswordArray = new byte[13];
                            for (int i = 0; i < 13; i++) {
                                tempPasswordArray[i] = QualariaHash.OTP_TA[result[i] & 0xFF];
                            }
                            final String tempPassword = new String(tempPasswordArray);

                            // Copied into a final local so the dismiss listener can read it. After
                            // the password popup closes, a second popup reports the count when 10
                            // or fewer are left; e.g. with 11 stored, one is used and 10 is
                            // reported.
                            final int finalRemainRand = remainRand;
                            PopupWindowFactory.getInstance().dismissPopupWindow();
                            PopupWindowFactory.getInstance().showTempPasswordPopupWindow(BluetoothDeviceMainActivity.this, tempPassword, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //获取剪贴板管理器：
                                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    // 创建普通字符型ClipData
                                    ClipData mClipData = ClipData.newPlainText("Label", tempPassword);
                                    cm.setPrimaryClip(mClipData);
                                    Toast.makeText(BluetoothDeviceMainActivity.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
                                    PopupWindowFactory.getInstance().dismissPopupWindow();
                                }
                            }, new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    QualariaUtils.darkenBackground(1.0f, BluetoothDeviceMainActivity.this);
                                    if (finalRemainRand <= 10) {
                                        String title = "临时密码剩余量为:" + finalRemainRand+"个";
                                        String body = "（重新连接蓝牙锁即可重置临时密码）";
                                        PopupWindowFactory.getInstance().dismissPopupWindow();
                                        PopupWindowFactory.getInstance().showOneButtonWarningPopupwindow(BluetoothDeviceMainActivity.this, title, body, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        });
                                    }
                                }
                            });

                            //剩余随机数更新到服务器
                            saveTempPasswordRandom(randSeed, ynBleTempPswRands, null);
                        }
                    } else {
                        // A table is stored but nothing follows the semicolon, so there is nothing
                        // to use; only the one-button notice is shown and the table is not
                        // rewritten.
                        String title = "临时密码已全部用完";
                        String body = "（重新连接蓝牙锁即可重置临时密码）";
                        PopupWindowFactory.getInstance().dismissPopupWindow();
                        PopupWindowFactory.getInstance().showOneButtonWarningPopupwindow(BluetoothDeviceMainActivity.this, title, body, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                    }
                } else {
                    Toast.makeText(BluetoothDeviceMainActivity.this, "请先连接蓝牙锁", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {

            }
        });
    }

    /**
     * Runs after history sync. It re-reads SHAREDEVICELIST, prunes it and saves it back as
     * getDeviceDetails does, then clears from the lock every type-6 key whose index is not in the
     * parsed list. Each clear is queued on its own timer, spaced 2000 ms apart, e.g. three such
     * keys are cleared at 2000, 4000 and 6000 ms. Each ClearUser reply then updates qualariaKeys
     * through its callback.
     */
    private void clearShareUserByShareDeviceList(){
        ALinkRequestManager.requestRetrieveDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {

                JSONObject jsonObject = (JSONObject) object;
                String dataString = jsonObject.getString("dataString");
                if (!dataString.equalsIgnoreCase("")) {
                    String[] shareDeviceArray = dataString.split("\\+");
                    List<Integer> shareDeviceIDList = new ArrayList<>();
                    shareDeviceIndexMap = new HashMap<>();
                    for (String shareDevice : shareDeviceArray) {
                        int index = Integer.parseInt(shareDevice.split(",")[1]);
                        String uid = shareDevice.split(",")[0];
                        shareDeviceIDList.add(index);
                        shareDeviceIndexMap.put(index, uid);
                    }
                    //排除掉原来已有分享但现在取消分享的用户
                    for (Integer b : shareDeviceIDList) {
                        if (!relAccountsIDMap.containsKey(shareDeviceIndexMap.get(b))) {
                            shareDeviceIndexMap.remove(b);
                        }
                    }
                    //转为字符串存入服务器
                    StringBuilder sb = new StringBuilder();
                    for (Integer i : shareDeviceIndexMap.keySet()) {
                        sb.append(shareDeviceIndexMap.get(i)).append(",").append(i).append("+");
                    }
                    ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "SHAREDEVICELIST", sb.toString(), new ALinkRequestManager.RequestCallBack() {
                        @Override
                        public void onSuccess(Object object) {

                        }

                        @Override
                        public void onFailed(TransitoryRequest request, AError error) {

                        }
                    });

                    // Membership is checked against every index parsed from the stored string,
                    // including those just pruned from shareDeviceIndexMap. So only share keys
                    // absent from the stored string altogether are cleared, and an empty stored
                    // string clears none.
                    int i = 0;
                    for (final QualariaKey qualariaKey : qualariaKeys) {
                        if (qualariaKey.getKeyType() == 6 && !shareDeviceIDList.contains(qualariaKey.getKeyIndex())) {
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The index is narrowed to short for the command, and the
                                    // timer is cancelled after its single run so its thread ends.
                                    YnBleManager.getInstance().bleCmdClearUser((short) qualariaKey.getKeyIndex(), false);
                                    timer.cancel();
                                }
                            }, (i + 1) * 2000);
                            i++;
                        }
                    }


                }

            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {

            }
        });
    }


    /**
     * Loads the newest page of the last month's operation log from offset 0. On success the list
     * is emptied first; if rows came back it is filled and begin is set to their count, otherwise
     * the no-log tips are shown. A failure ends the refresh animation as failed and leaves the old
     * rows in place.
     */
    private void pullToRefresh(){
        ALinkRequestManager.requestOperationLog(ynBluetoothDevice.getUuid(), QualariaUtils.getLastMonthCurrentTime(), QualariaUtils.getCurrentTimeCutOffSecond(), 0, end, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {

                initializeLogList();

                JSONArray jsonArray = (JSONArray) object;

                List<BluetoothDeviceLog> operationLogs = ModelFactory.parseJSONArrayToBluetoothDeviceLogs(jsonArray);
                // A null or empty result leaves the list empty after initializeLogList, and begin
                // stays 0.
                if (operationLogs != null && !operationLogs.isEmpty()){
                    bluetoothDeviceLogs.clear();
                    bluetoothDeviceLogs.addAll(operationLogs);
                    logListViewAdapter.notifyDataSetChanged();
                    begin = operationLogs.size();

                    noLogTipsLayout.setVisibility(View.INVISIBLE);
                }else {
                    noLogTipsLayout.setVisibility(View.VISIBLE);
                }

                refreshLayout.finishRefresh();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                refreshLayout.finishRefresh(false);
            }
        });
    }

    /**
     * Appends the next page starting at begin and advances begin by the rows received, so an empty
     * page leaves begin where it was. The time window is recomputed on each call from the current
     * time.
     */
    private void pullToLoad(){
        ALinkRequestManager.requestOperationLog(ynBluetoothDevice.getUuid(), QualariaUtils.getLastMonthCurrentTime(), QualariaUtils.getCurrentTimeCutOffSecond(), begin, end, new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                JSONArray jsonArray = (JSONArray) object;

                List<BluetoothDeviceLog> operationLogs = ModelFactory.parseJSONArrayToBluetoothDeviceLogs(jsonArray);
                if (operationLogs != null){
                    bluetoothDeviceLogs.addAll(operationLogs);
                    logListViewAdapter.notifyDataSetChanged();
                    begin += operationLogs.size();
                }

                refreshLayout.finishLoadmore();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                refreshLayout.finishLoadmore(false);
            }
        });
    }

    /**
     * Resets begin to 0 and clears the list. If the ListView has an empty view, it is removed from
     * the parent and unset, which leaves noLogTipsLayout as the only empty-state display.
     */
    private void initializeLogList(){
        begin = 0;
        bluetoothDeviceLogs.clear();
        logListViewAdapter.notifyDataSetChanged();
        if (logListView.getEmptyView() != null){
            ((ViewGroup)logListView.getParent()).removeView(logListView.getEmptyView());
            logListView.setEmptyView(null);
        }
    }

    /**
     * Returns true only when BLE is supported and Bluetooth is on. When Bluetooth is off, the
     * system enable dialog is started and false is returned; connecting then resumes from the
     * STATE_ON broadcast, not from the dialog's result. A device without BLE just gets false, with
     * no message.
     */
    private boolean checkBle() {
        boolean enabled = false;
        if (YnBleManager.getInstance().isSupportBle()) {
            if (YnBleManager.getInstance().isBlueEnable()) {
                enabled = true;
            } else {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enabler, 5607840);
            }
        }
        return enabled;
    }

    /**
     * Restarts the 5000 ms authentication deadline, cancelling any earlier timer first so that
     * only one is pending. When it fires, disconnectAllDevice runs on the timer's thread, and the
     * resulting disconnect callback reconnects. It is started on connect start, service discovery,
     * connect success and indicate success, and cancelled on auth success, connect failure and
     * disconnect.
     */
    private void initAuthTimeoutTimer() {
        cancelAuthTimeoutTimer();
        authTimeoutTimer = new Timer();
        authTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                YnBleManager.getInstance().disconnectAllDevice();
            }
        };
        authTimeoutTimer.schedule(authTimeoutTask, 5000);
    }

    /**
     * Cancelling a Timer discards its pending task, and cancelling an already-cancelled timer does
     * nothing, so callers need not check whether a deadline is running.
     */
    private void cancelAuthTimeoutTimer() {
        if (authTimeoutTimer != null) {
            authTimeoutTimer.cancel();
        }
    }

    /**
     * Clears the rescan flag and scans for the lock's MAC for up to 10000 ms before connecting. A
     * scan that fails to start, or that finds nothing, falls back to connect(), which goes by MAC
     * without a scan result. Each callback checks isFinishing, so nothing is updated once the
     * screen is closing.
     */
    private void scanAndConnect(){
        isForceScanBeforeConnect = false;
        YnBleManager.getInstance().scanAndConnect(ynBluetoothDevice.getMac(),10000, new YnBleScanAndConnectCallback() {
            @Override
            public void onScanStarted(boolean success) {
                super.onScanStarted(success);
                Log.e("!!!!!","isFinish"+isFinishing());
                //假如activity已结束，就不再处理
                //扫描出错，也尝试连接
                if (!success && !isFinishing()) {
                    connect();
                }
            }

            @Override
            public void onScanFinished(BleDevice scanResult) {
                super.onScanFinished(scanResult);
                Log.e("!!!!!","isFinish"+isFinishing());
                //假如activity已结束，就不再处理
                if (!isFinishing()) {
                    if (scanResult != null) {//扫描成功，记录蓝牙设备
                        bleDevice = scanResult;
                    } else {
                        //无法扫描到蓝牙设备，也尝试连接
                        connect();
                    }
                }
            }

            // Status changes are posted to the UI thread, and the auth deadline starts as soon as
            // connecting begins.
            @Override
            public void onStartConnect() {
                super.onStartConnect();

                if (!isFinishing()){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                            lock_onlineStateText.setText("正在连接");
                            lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
                        }
                    });
                    initAuthTimeoutTimer();
                }
            }

            // A failed connection cancels the deadline and calls connect again at once, so
            // attempts repeat until one succeeds, Bluetooth is off, or the screen finishes.
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                super.onConnectFail(bleDevice, exception);
                if (!isFinishing()) {
                    //结束定时器
                    cancelAuthTimeoutTimer();
                    //连接不成功，则继续去尝试连接
                    connect();
                }
            }

            // Stores the connected device, announces it as BleDeviceConnectSuccess with the device
            // attached, and starts the auth deadline that the indicate callback later restarts.
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                super.onConnectSuccess(bleDevice, gatt, status);
                if (!isFinishing()) {
                    BluetoothDeviceMainActivity.this.bleDevice = bleDevice;
                    Intent intent = new Intent();
                    intent.setAction("BleDeviceConnectSuccess");
                    intent.putExtra("BleDevice", bleDevice);
                    sendBroadcast(intent);
                    initAuthTimeoutTimer();
                }
            }

            // Any disconnect, including the deliberate ones after an unlock or an auth timeout,
            // zeroes the battery, marks the lock offline, broadcasts BleDeviceDisconnect and
            // reconnects. After an unlock isForceScanBeforeConnect is true, so a full
            // scanAndConnect runs and resets the flag; otherwise connect is used.
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                super.onDisConnected(isActiveDisConnected, device, gatt, status);
                //假如activity已结束，就不再处理
                if (!isFinishing()) {
                    battery = 0;
                    updateLockInfo();

                    lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                    lock_onlineStateText.setText("未连接");
                    lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));


                    //发送连接断开广播
                    Intent intent = new Intent();
                    intent.setAction("BleDeviceDisconnect");
                    intent.putExtra("BleDevice",bleDevice);
                    sendBroadcast(intent);

                    //尝试重新连接
                    if (isForceScanBeforeConnect) {
                        scanAndConnect();
                    }else {
                        connect();
                    }
                    //结束定时器
                    cancelAuthTimeoutTimer();
                }
            }
        });
    }

    /**
     * Connects straight to the stored MAC. With Bluetooth off it does nothing; the STATE_ON branch
     * of the receiver calls it again once the adapter turns on. Its callbacks mirror
     * scanAndConnect, except that the status reads not connected until service discovery, which is
     * also where the auth deadline first starts.
     */
    private void connect() {

        boolean blueEnable =YnBleManager.getInstance().isBlueEnable();
        //假如activity已结束，就不再处理
        if (!isFinishing() ) {
            if (blueEnable){
                YnBleManager.getInstance().connect(ynBluetoothDevice.getMac(), new YnBleConnectCallback() {
                    @Override
                    public void onStartConnect() {
                        super.onStartConnect();
                        //假如activity已结束，就不再处理
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                                    lock_onlineStateText.setText("未连接");
                                    lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));
                                }
                            });
                        }
                    }

                    // The deadline is started inside the UI runnable, after the status switches to
                    // connecting.
                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        //假如activity已结束，就不再处理
                        if (!isFinishing()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                                    lock_onlineStateText.setText("正在连接");
                                    lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));

                                    //开启连接超时定时器
                                    initAuthTimeoutTimer();
                                }
                            });
                        }
                    }

                    @Override
                    public void onConnectFail(BleDevice bleDevice, BleException exception) {
                        super.onConnectFail(bleDevice, exception);
                        if (!isFinishing()) {
                            //结束定时器
                            cancelAuthTimeoutTimer();
                            //连接不成功，则继续去尝试连接
                            connect();
                        }
                    }

                    // Same handling as the scan path's success: store the device, broadcast
                    // BleDeviceConnectSuccess and start the auth deadline.
                    @Override
                    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        super.onConnectSuccess(bleDevice, gatt, status);
                        //假如activity已结束，就不再处理
                        if (!isFinishing()) {
                            BluetoothDeviceMainActivity.this.bleDevice = bleDevice;
                            Intent intent = new Intent();
                            intent.setAction("BleDeviceConnectSuccess");
                            intent.putExtra("BleDevice", bleDevice);
                            sendBroadcast(intent);

                            initAuthTimeoutTimer();
                        }
                    }

                    // Same recovery as the scan path: reset battery and status, broadcast the
                    // disconnect, then reconnect by rescan or direct connect depending on the
                    // unlock flag.
                    @Override
                    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                        super.onDisConnected(isActiveDisConnected, device, gatt, status);
                        //假如activity已结束，就不再处理
                        if (!isFinishing()) {
                            battery = 0;
                            updateLockInfo();

                            lock_onlineStatePoint.setImageResource(R.drawable.offline_point);
                            lock_onlineStateText.setText("未连接");
                            lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOffline));


                            //发送连接断开广播
                            Intent intent = new Intent();
                            intent.setAction("BleDeviceDisconnect");
                            intent.putExtra("BleDevice",bleDevice);
                            sendBroadcast(intent);

                            //尝试重新连接
                            if (isForceScanBeforeConnect) {
                                scanAndConnect();
                            }else {
                                connect();
                            }
                            //结束定时器
                            cancelAuthTimeoutTimer();
                        }
                    }
                });
            }



        }
    }

    /**
     * Installs one handler per lock command. After connection: enabled notifications send the auth
     * request; auth success fetches the capability or goes on to battery sync or user statistics;
     * statistics lead to user sync, force sync or history sync; the end of history sync refreshes
     * the log, fetches options and cleans up share keys. The remaining handlers turn results of
     * commands started from other screens into broadcasts.
     */
    private void setYnBleCommandCallback(){

        //设置Indicate通道开启成功回调
        YnBleManager.getInstance().setIndicateCallback(new YnBleIndicateCallback() {
            @Override
            public void onCharacteristicChangedSuccess() {
                // Once notifications are on, the auth request is sent and the deadline restarts,
                // giving authentication its own 5000 ms.
                YnBleManager.getInstance().bleCmdReqAuth();
                //重新连接超时定时
                initAuthTimeoutTimer();
            }

            // If notifications could not be enabled, the deadline is cancelled, so no automatic
            // disconnect and reconnect follows.
            @Override
            public void onCharacteristicChangedFail() {

                //取消连接超时定时
                cancelAuthTimeoutTimer();
            }
        });

        //连接认证回调
        YnBleManager.getInstance().setRequestAuthCallback(new YnBleRequestAuthCallback() {
            @Override
            public void onSuccess() {
                // Cancelling here is what keeps the deadline from disconnecting an authenticated
                // link.
                cancelAuthTimeoutTimer();

                lock_onlineStatePoint.setImageResource(R.drawable.online_point);
                lock_onlineStateText.setText("已连接");
                lock_onlineStateText.setTextColor(getResources().getColor(R.color.deviceOnline));
                updateLockInfo();

                //判断设备是否支持电量检测功能，如果支持则启动电量检测
                if (ynBleCapability==null) {
                    // Without a capability the chain starts with bleCmdGetCapability, whose
                    // handler below picks battery sync or statistics by itself.
                    YnBleManager.getInstance().bleCmdGetCapability();
                }else {
                    if (ynBleCapability.isBatteryCheckCapability()) {
                        //同步时间，并获取当前锁的电量
                        YnBleManager.getInstance().bleCmdSyncTimeBattery();
                    } else {
                        //不检测电量
                        YnBleManager.getInstance().bleCmdGetUserStatistics();
                    }
                }
            }

            @Override
            public void onFail() {

            }
        });

        //能力值回调
        YnBleManager.getInstance().setGetCapabilityCallback(new YnBleGetCapabilityCallback() {
            @Override
            public void onSuccess(YnBleCapability ynBleCapability) {
                // Uploads the lock's capability bitmap as a hex string stamped with the current
                // time; getDeviceStatus reads this value on later visits.
                ALinkRequestManager.requestSetDeviceStatusToServer(ynBluetoothDevice.getUuid(), "Capability", QualariaUtils.bytesToHexString(ynBleCapability.toCapabilityBitMap()), String.valueOf(QualariaUtils.getCurrentTimeCutOffSecond()), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {

                    }
                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {

                    }
                });

                // The parameter shadows the field, so the qualified name is needed to store it.
                BluetoothDeviceMainActivity.this.ynBleCapability = ynBleCapability;

                if (ynBleCapability.isTempPasswordCapability()) {
                    tempPasswordLayout.setAlpha(1);
                }
                //判断设备是否支持电量检测功能，如果支持则启动电量检测
                if (ynBleCapability.isBatteryCheckCapability()) {
                    //同步时间，并获取当前锁的电量
                    YnBleManager.getInstance().bleCmdSyncTimeBattery();
                }else {
                    //不检测电量
                    YnBleManager.getInstance().bleCmdGetUserStatistics();
                }
            }

            @Override
            public void onFail() {

            }
        });

        //同步时间并获取电量回调
        YnBleManager.getInstance().setSyncTimeBatteryCallback(new YnBleSyncTimeBatteryCallback() {
            @Override
            public void onSuccess(int battery) {
                //获取用户信息
                YnBleManager.getInstance().bleCmdGetUserStatistics();

                // Statistics are requested first; the stored level is then drawn by updateLockInfo
                // as percent and progress.
                BluetoothDeviceMainActivity.this.battery = battery;
                updateLockInfo();
            }

            @Override
            public void onFail() {

            }
        });

        //获取门锁钥匙数量回调
        YnBleManager.getInstance().setGetUserStatisticsCallback(new YnBleGetUserStatisticsCallback() {
            @Override
            public void onSuccess(int totalUser, int unSyncUser) {
                // qualariaKeys is null until the cloud key fetch from onCreate returns, so the
                // command is sent again until it arrives; after a failed fetch it is an empty list
                // and this loop ends.
                if (qualariaKeys == null) {
                    YnBleManager.getInstance().bleCmdGetUserStatistics();
                }else {
                    // Chooses the sync path. With no unsynced users and a matching count, history
                    // sync starts directly. With no unsynced users but a different count, e.g. 5
                    // on the lock against 4 locally, a full force sync runs. With any unsynced
                    // users, an incremental user sync runs, and totalUser is kept for the check
                    // when it finishes.
                    if (unSyncUser == 0) {
                        if (qualariaKeys.size() == totalUser) {
                            YnBleManager.getInstance().bleCmdSyncHistory();

                        }else {
                            BluetoothDeviceMainActivity.this.totalUser = totalUser;
                            forceSyncUserIDArray = new ArrayList<>();
                            YnBleManager.getInstance().bleCmdForceSyncUser();
                        }
                    }else {
                        BluetoothDeviceMainActivity.this.totalUser  = totalUser;
                        YnBleManager.getInstance().bleCmdSyncUser();
                    }
                }
            }

            @Override
            public void onFail() {

            }
        });

        //同步钥匙回调
        YnBleManager.getInstance().setSyncUserCallback(new YnBleSyncUserCallback() {
            @Override
            public void onSuccess(int operation, int keyId, int keyProperty, int keyType) {
                // Operation 1 appends a key with the reported id, property and type; operation 0
                // removes all keys with that id; any other value changes nothing but is still not
                // broadcast. Each change is rebroadcast as QualariaKeysChange, while the upload
                // waits for onSyncFinish.
                if (operation == 1) {
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyIndex(keyId);
                    qualariaKey.setKeyProperty(keyProperty);
                    qualariaKey.setKeyType(keyType);
                    qualariaKeys.add(qualariaKey);

                    Intent intent = new Intent();
                    intent.setAction("QualariaKeysChange");
                    intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                    sendBroadcast(intent);
                }else if (operation == 0){
                    Iterator<QualariaKey> it = qualariaKeys.iterator();
                    while (it.hasNext()){
                        QualariaKey qualariaKey = it.next();
                        if (qualariaKey.getKeyIndex() == keyId){
                            it.remove();
                        }
                    }
                    Intent intent = new Intent();
                    intent.setAction("QualariaKeysChange");
                    intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onSyncFinish() {
                // If the incremental sync left the list matching the lock's count, history sync
                // starts and the list is uploaded; otherwise a force sync rebuilds the list
                // against what the lock reports.
                if (totalUser == qualariaKeys.size()) {
                    YnBleManager.getInstance().bleCmdSyncHistory();

                    //钥匙数据同步到服务器
                    ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                }else {
                    forceSyncUserIDArray = new ArrayList<>();
                    YnBleManager.getInstance().bleCmdForceSyncUser();
                }
            }

            @Override
            public void onFail() {

            }
        });

        //强制获取钥匙信息
        YnBleManager.getInstance().setForceSyncUserCallback(new YnBleForceSyncUserCallback() {
            @Override
            public void onSuccess(int keyId, int keyProperty, int keyType) {
                // Adds the reported key only when its index is not already present, so an existing
                // entry keeps its name, and records the id as present on the lock.
                List<Integer> qualariaKeysIndexArray = new ArrayList<>();
                for (QualariaKey qualariaKey : qualariaKeys) {
                    qualariaKeysIndexArray.add(qualariaKey.getKeyIndex());
                }
                if (!qualariaKeysIndexArray.contains(keyId)) {
                    QualariaKey qualariaKey = new QualariaKey();
                    qualariaKey.setKeyIndex(keyId);
                    qualariaKey.setKeyType(keyType);
                    qualariaKey.setKeyProperty(keyProperty);
                    qualariaKeys.add(qualariaKey);
                }
                Intent intent = new Intent();
                intent.setAction("QualariaKeysChange");
                intent.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                sendBroadcast(intent);
                forceSyncUserIDArray.add(keyId);
            }

            @Override
            public void onSyncFinish() {

                YnBleManager.getInstance().bleCmdSyncHistory();

                //移除门锁上已不存在的钥匙
                Iterator<QualariaKey> it = qualariaKeys.iterator();
                // Keys the lock did not report are removed before the upload; e.g. local indexes
                // 1, 2 and 7 with reported ids 1 and 2 leave 1 and 2.
                while (it.hasNext()){
                    QualariaKey qualariaKey = it.next();
                    if (!forceSyncUserIDArray.contains(qualariaKey.getKeyIndex())){
                        it.remove();
                    }
                }

                //钥匙数据同步到服务器
                ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFail() {

                    }
                });
            }

            @Override
            public void onFail() {

            }
        });

        //同步日志回调
        YnBleManager.getInstance().setSyncHistoryCallback(new YnBleSyncHistoryCallback() {
            @Override
            public void onSuccess(int historyType, int keyId, long timeStamp) {
                // Builds one log record per history entry. Key name and type come from the local
                // key with the same index; the switch then sets the operation code and overrides
                // the type by history kind, and unlisted kinds keep operation 0. The record is
                // sent as operation,0,keyId,keyType,keyName,timestamp, e.g. 2,0,3,2,Home,1000 for
                // a password unlock by key 3 named Home.
                int operation = 0;
                int keyType = 0;
                String keyName = "";
                //通过keyId获取该钥匙的信息，并写入到日志
                for (QualariaKey qualariaKey : qualariaKeys) {
                    if (keyId == qualariaKey.getKeyIndex()) {
                        keyType = qualariaKey.getKeyType();
                        keyName = qualariaKey.getKeyName();
                        break;
                    }
                }
                switch (historyType) {
                    //操作为2，type为1
                    case YnBleHistoryType.FINGERPRINT_UNLOCK: {
                        operation = 2;
                        keyType = 1;
                        break;
                    }
                    //操作为2，type为2
                    case YnBleHistoryType.PASSWORD_UNLOCK: {
                        operation = 2;
                        keyType = 2;
                        break;
                    }
                    //操作为2，type为3
                    case YnBleHistoryType.RFIC_UNLOCK: {
                        operation = 2;
                        keyType = 3;
                        break;
                    }
                    //操作为2，type为4
                    case YnBleHistoryType.KEY_UNLOCK: {
                        operation = 2;
                        keyType = 4;
                        break;
                    }
                    //操作为2，type为5
                    case YnBleHistoryType.REMOTE_UNLOCK: {
                        operation = 2;
                        keyType = 5;
                        break;
                    }
                    //操作为2，type为6
                    case YnBleHistoryType.BLUETOOTH_UNLOCK: {
                        operation = 2;
                        keyType = 6;
                        break;
                    }
                    //操作为2，type为8
                    case YnBleHistoryType.FACE_UNLOCK: {
                        operation = 2;
                        keyType = 8;
                        break;
                    }
                    //操作为2，type为9
                    case YnBleHistoryType.TEMP_PASSWORD_UNLOCK: {
                        operation = 2;
                        keyType = 9;
                        break;
                    }
                    //操作为13，type为1
                    case YnBleHistoryType.FINGERPRINT_FREEZE: {
                        operation = 13;
                        keyType = 1;
                        break;
                    }
                    //操作为13，type为2
                    case YnBleHistoryType.PASSWORD_FREEZE: {
                        operation = 13;
                        keyType = 2;
                        break;
                    }
                    //操作为13，type为3
                    case YnBleHistoryType.RFIC_FREEZE: {
                        operation = 13;
                        keyType = 3;
                        break;
                    }
                    //操作为13，type为4
                    case YnBleHistoryType.KEY_FREEZE: {
                        operation = 13;
                        keyType = 4;
                        break;
                    }
                    //操作为13，type为5
                    case YnBleHistoryType.REMOTE_FREEZE: {
                        operation = 13;
                        keyType = 5;
                        break;
                    }
                    //操作为13，type为6
                    case YnBleHistoryType.BLUETOOTH_FREEZE: {
                        operation = 13;
                        keyType = 6;
                        break;
                    }
                    //操作为13，type为8
                    case YnBleHistoryType.FACE_FREEZE: {
                        operation = 13;
                        keyType = 8;
                        break;
                    }
                    //操作为8，type为1
                    case YnBleHistoryType.FINGERPRINT_ADD: {
                        operation = 8;
                        keyType = 1;
                        break;
                    }
                    //操作为8，type为2
                    case YnBleHistoryType.PASSWORD_ADD: {
                        operation = 8;
                        keyType = 2;
                        break;
                    }
                    //操作为8，type为3
                    case YnBleHistoryType.RFIC_ADD: {
                        operation = 8;
                        keyType = 3;
                        break;
                    }
                    //操作为8，type为4
                    case YnBleHistoryType.KEY_ADD: {
                        operation = 8;
                        keyType = 4;
                        break;
                    }
                    //操作为8，type为5
                    case YnBleHistoryType.REMOTE_ADD: {
                        operation = 8;
                        keyType = 5;
                        break;
                    }
                    //操作为8，type为6
                    case YnBleHistoryType.BLUETOOTH_ADD: {
                        operation = 8;
                        keyType = 6;
                        break;
                    }
                    //操作为8，type为8
                    case YnBleHistoryType.FACE_ADD: {
                        operation = 8;
                        keyType = 8;
                        break;
                    }
                    //操作为15，type为1
                    case YnBleHistoryType.FINGERPRINT_DELETE: {
                        operation = 15;
                        keyType = 1;
                        break;
                    }
                    //操作为15，type为2
                    case YnBleHistoryType.PASSWORD_DELETE: {
                        operation = 15;
                        keyType = 2;
                        break;
                    }
                    //操作为15，type为3
                    case YnBleHistoryType.RFIC_DELETE: {
                        operation = 15;
                        keyType = 3;
                        break;
                    }
                    //操作为15，type为4
                    case YnBleHistoryType.KEY_DELETE: {
                        operation = 15;
                        keyType = 4;
                        break;
                    }
                    //操作为15，type为5
                    case YnBleHistoryType.REMOTE_DELETE: {
                        operation = 15;
                        keyType = 5;
                        break;
                    }
                    //操作为15，type为6
                    case YnBleHistoryType.BLUETOOTH_DELETE: {
                        operation = 15;
                        keyType = 6;
                        break;
                    }
                    //操作为15，type为8
                    case YnBleHistoryType.FACE_DELETE: {
                        operation = 15;
                        keyType = 8;
                        break;
                    }
                    //操作为14
                    case YnBleHistoryType.ANTITHEFT_ALARM:{
                        operation = 14;
                        break;
                    }
                }

                String dataString = String.format("%d,0,%d,%d,%s,%d", operation, keyId, keyType, keyName, timeStamp);
                // The history timestamp is also passed as the status time, and each successful
                // upload refreshes the visible log.
                ALinkRequestManager.requestSetDeviceStatusToServer(ynBluetoothDevice.getUuid(), "Log", dataString, String.valueOf(timeStamp), new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        pullToRefresh();
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {

                    }
                });
            }

            @Override
            public void onSyncFinish() {
                // When history is done, the log is refreshed, options are requested with the flag
                // false (the reply may run the temporary-password check), and share keys no longer
                // in the stored list are cleared from the lock.
                pullToRefresh();
                YnBleManager.getInstance().bleCmdGetOptions(false);
                clearShareUserByShareDeviceList();
            }

            @Override
            public void onFail() {

            }
        });

        //添加钥匙回调
        YnBleManager.getInstance().setEnrollUserCallback(new YnBleEnrollUserCallback() {
            @Override
            public void onSuccess(int keyId, int keyType, int keyProperty) {
                // Enrollment results are forwarded as EnrollUser broadcasts to the screen that
                // started the enrollment; qualariaKeys is not changed here but by the receiver's
                // Add actions.
                Intent intent = new Intent();
                intent.putExtra("KeyId",keyId);
                intent.putExtra("KeyType",keyType);
                intent.putExtra("KeyProperty",keyProperty);
                intent.setAction("EnrollUser.EOK");
                sendBroadcast(intent);
            }

            @Override
            public void onWaiting(int step) {
                // The waiting step number is sent under the extra name KeyType.
                Intent intent = new Intent();
                intent.putExtra("KeyType",step);
                intent.setAction("EnrollUser.EWAITING");
                sendBroadcast(intent);
            }

            @Override
            public void onTimeOut() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.ETTIMEOUT");
                sendBroadcast(intent);
            }

            @Override
            public void onContinue() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.ECONTINUE");
                sendBroadcast(intent);
            }

            @Override
            public void onBadQuality() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EBADQUALITY");
                sendBroadcast(intent);
            }

            @Override
            public void onAdminFull(int keyType) {
                Intent intent = new Intent();
                intent.putExtra("KeyType",keyType);
                intent.setAction("EnrollUser.EADMINFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onFingerprintExist() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EFPEXIST");
                sendBroadcast(intent);
            }

            @Override
            public void onRFICExist() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.ERFICEXIST");
                sendBroadcast(intent);
            }

            @Override
            public void onPasswordExist() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EPWDEXIST");
                sendBroadcast(intent);
            }

            @Override
            public void onFingerprintFull() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EFPFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onRFICEFull() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.ERFICFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onPasswordFull() {
                Intent intent = new Intent();
                intent.setAction("EnrollUser.EPWDFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onFail() {

            }
        });

        //修改钥匙回调
        YnBleManager.getInstance().setModifyUserCallback(new YnBleModifyUserCallback() {
            // Modify results become ModifyUser broadcasts; only success carries the key id, type
            // and property.
            @Override
            public void onSuccess(int keyId, int keyType, int keyProperty) {
                //发送修改成功广播
                Intent intent = new Intent();
                intent.setAction("ModifyUser.EOK");
                intent.putExtra("KeyId", keyId);
                intent.putExtra("KeyType", keyType);
                intent.putExtra("KeyProperty", keyProperty);
                sendBroadcast(intent);
            }

            @Override
            public void onAdminFull(int keyType) {
                Intent intent = new Intent();
                intent.setAction("ModifyUser.EADMINFULL");
                sendBroadcast(intent);
            }

            @Override
            public void onPasswordExist() {
                Intent intent = new Intent();
                intent.setAction("ModifyUser.EPWDEXIST");
                sendBroadcast(intent);
            }

            @Override
            public void onFail() {
                Intent intent = new Intent();
                intent.setAction("ModifyUser.EFAIL");
                sendBroadcast(intent);
            }
        });

        //删除钥匙回调
        YnBleManager.getInstance().setClearUserCallback(new YnBleClearUserCallback() {
            @Override
            public void onSuccess(int keyIndex) {
                // Removes the cleared key from the local list and, for a share key, unbinds its
                // account the same way DeleteShare does. The upload and the
                // DeleteBluetoothDeviceKeySuccess broadcast happen even when no key matched. This
                // handler also receives the replies to the clears queued by
                // clearShareUserByShareDeviceList.
                Iterator<QualariaKey> it = qualariaKeys.iterator();
                while (it.hasNext()){
                    QualariaKey qualariaKey = it.next();
                    if (qualariaKey.getKeyIndex() == keyIndex){
                        it.remove();

                        if (qualariaKey.getKeyType() == 6){
                            String deleteShareDeviceUid = shareDeviceIndexMap.get(qualariaKey.getKeyIndex());

                            if (relAccountsIDMap.containsKey(deleteShareDeviceUid)) {
                                ALinkRequestManager.requestUnbindByManager(ynBluetoothDevice.getUuid(), relAccountsIDMap.get(deleteShareDeviceUid), new ALinkRequestManager.RequestCallBack() {
                                    @Override
                                    public void onSuccess(Object object) {

                                    }

                                    @Override
                                    public void onFailed(TransitoryRequest request, AError error) {

                                    }
                                });
                            }
                        }
                    }
                }

                //更新到服务器
                ALinkRequestManager.putQualariaKeysToCloud(qualariaKeys, ynBluetoothDevice.getUuid(), new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent();
                        intent.setAction("DeleteBluetoothDeviceKeySuccess");
                        sendBroadcast(intent);

                        Intent intent1 = new Intent();
                        intent1.setAction("QualariaKeysChange");
                        intent1.putExtra("QualariaKeys", (Serializable) qualariaKeys);
                        sendBroadcast(intent1);
                    }

                    @Override
                    public void onFail() {

                    }
                });
            }

            @Override
            public void onDelOnlyAdmin() {
                // The lock refused to delete its only admin; the refusal is forwarded so the
                // requesting screen can report it.
                Intent intent = new Intent();
                intent.setAction("DeleteBluetoothDeviceKeyOnlyAdmin");
                sendBroadcast(intent);
            }

            @Override
            public void onFail() {
                Intent intent = new Intent();
                intent.setAction("DeleteBluetoothDeviceKeyFail");
                sendBroadcast(intent);
            }
        });

        //解绑回调
        YnBleManager.getInstance().setUnBindCallback(new YnBleUnBindCallback() {
            @Override
            public void onSuccess() {

                // Unbinding is only reported by broadcast; this activity keeps its own state and
                // leaves any follow-up to the listeners.
                Intent intent = new Intent();
                intent.setAction("BluetoothDeviceUnbindSuccess");
                sendBroadcast(intent);

            }

            @Override
            public void onFail() {

            }
        });

        //开锁回调
        YnBleManager.getInstance().setUnLockCallback(new YnBleUnLockCallback() {
            @Override
            public void onSuccess() {
                // A successful unlock sets the rescan flag and disconnects, so the disconnect
                // callback runs scanAndConnect instead of connect.
                isForceScanBeforeConnect = true;
                YnBleManager.getInstance().disconnectAllDevice();
            }

            @Override
            public void onFail() {

            }
        });

        //获取版本信息回调
        YnBleManager.getInstance().setGetVersionCallback(new YnBleGetVersionCallback() {
            @Override
            public void onSuccess(String hardwareVersion, String softwareVersion) {

            }

            @Override
            public void onFail() {

            }
        });

        //获取配置信息
        YnBleManager.getInstance().setGetOptionsCallback(new YnBleGetOptionsCallback() {
            @Override
            public void onSuccess(YnBleOptions ynBleOptions) {
                // Options are broadcast to listening screens. Success or failure then runs the
                // automatic temporary-password check, but only until a prompt has been shown once.
                Intent intent = new Intent();
                intent.setAction("GetOptionsSuccess");
                intent.putExtra("YnBleOptions",ynBleOptions);
                sendBroadcast(intent);

                if (!isNotifyTempPasswordRemain){
                    getDeviceTempPasswordRemain(false);
                }
            }

            @Override
            public void onFail() {

                if (!isNotifyTempPasswordRemain){
                    getDeviceTempPasswordRemain(false);
                }

            }
        });

        //设置配置参数
        YnBleManager.getInstance().setSetOptionsCallback(new YnBleSetOptionsCallback() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent();
                intent.setAction("SetOptionsSuccess");
                sendBroadcast(intent);
            }

            @Override
            public void onFail() {
                Intent intent = new Intent();
                intent.setAction("SetOptionsFail");
                sendBroadcast(intent);
            }
        });

        //生成临时密码随机数
        YnBleManager.getInstance().setGenRandTblCallback(new YnBleGenRandTblCallback() {
            @Override
            public void onSuccess(String randSeed, List<YnBleTempPswRand> ynBleTempPswRands) {
                // The newly generated table replaces the stored one and the outcome is shown as a
                // toast; a failed save also gets the failure toast.
                saveTempPasswordRandom(randSeed,ynBleTempPswRands,new ALinkRequestManager.RequestCallBack() {
                    @Override
                    public void onSuccess(Object object) {
                        Toast.makeText(BluetoothDeviceMainActivity.this,"重置临时密码成功",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailed(TransitoryRequest request, AError error) {
                        Toast.makeText(BluetoothDeviceMainActivity.this,"重置临时密码失败",Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFail() {
                Toast.makeText(BluetoothDeviceMainActivity.this,"重置临时密码失败",Toast.LENGTH_SHORT).show();
            }
        });





    }

    /**
     * Serialises the table as seed;rand+rand+...+ and stores it under TempPasswordRandom; e.g.
     * seed S with randoms A and B gives S;A+B+. An empty list gives S;, which both readers treat
     * as none left. requestCallBack may be null, as when a password is used up offline.
     */
    private void saveTempPasswordRandom(String randSeed, List<YnBleTempPswRand> ynBleTempPswRands, ALinkRequestManager.RequestCallBack requestCallBack) {
        StringBuilder sb = new StringBuilder();
        sb.append(randSeed);
        sb.append(";");
        for (YnBleTempPswRand ynBleTempPswRand : ynBleTempPswRands) {
            sb.append(ynBleTempPswRand.getRand()).append("+");
        }

        ALinkRequestManager.requestBackUpDevicePrivateData(ynBluetoothDevice.getUuid(), "TempPasswordRandom", sb.toString(), requestCallBack);
    }

}
