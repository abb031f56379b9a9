/*
 * Lists the door lock's keys from the starting Intent and opens the key modify screen for a tapped
 * key, passing that key and the current BleDevice. The key list and the device live in fields that
 * a receiver replaces when "QualariaKeysChange" or "BleDeviceConnectSuccess" broadcasts arrive.
 * This keeps the rows, and the device sent to the next screen, current. Row order always follows
 * qualariaKeys order, so a list position indexes that list directly.
 */
package com.zentevel.smartcloudlock.Activity.BluetoothDevice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zentevel.smartcloudlock.Model.QualariaKey;
import com.zentevel.smartcloudlock.R;
import com.zentevel.smartcloudlock.Utils.QualariaUtils;
import com.qualaria.ynblelib.clj.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 钥匙管理：列出门锁钥匙，点击进入钥匙修改
 */
public class BluetoothDeviceKeyActivity extends Activity {

    /**
     * Backing data for the rows: row i is built from element i, so the two must change together
     * through updateKeyList.
     */
    private List<QualariaKey> qualariaKeys;
    /**
     * Device passed on to the modify screen; it is replaced on each connect broadcast.
     */
    private BleDevice bleDevice;
    private ArrayAdapter<String> keyListAdapter;
    // 广播只在第一次 onStart 时注册，onDestroy 时注销
    private boolean isReceiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetoothdevice_key);
        QualariaUtils.setTransparentStatusBar(this);

        qualariaKeys = (List<QualariaKey>) getIntent().getSerializableExtra("QualariaKeys");
        bleDevice = getIntent().getParcelableExtra("BleDevice");

        findViewById(R.id.bluetoothDeviceKeyActivity_returnLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView keyList = (ListView) findViewById(R.id.bluetoothDeviceKeyActivity_keyList);
        // Starts empty; updateKeyList fills it.
        keyListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        keyList.setAdapter(keyListAdapter);
        keyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BluetoothDeviceKeyActivity.this, BluetoothDeviceKeyModifyActivity.class);
                intent.putExtra("QualariaKey", qualariaKeys.get(position));
                intent.putExtra("BleDevice", bleDevice);
                startActivity(intent);
            }
        });
        updateKeyList();
    }

    /**
     * Rebuilds every row from qualariaKeys. A null list, such as from a missing extra, is replaced
     * by an empty one so the loop and later clicks still work.
     */
    private void updateKeyList() {
        keyListAdapter.clear();
        if (qualariaKeys == null) {
            qualariaKeys = new ArrayList<>();
        }
        for (QualariaKey qualariaKey : qualariaKeys) {
            String name = qualariaKey.getKeyName();
            // Fallback label built from type and index; for example, type 2 with index 5 gives
            // 密码「5」.
            if (name == null || name.equals("")) {
                name = keyTypeName(qualariaKey.getKeyType()) + "「" + qualariaKey.getKeyIndex() + "」";
            }
            keyListAdapter.add(name);
        }
    }

    /**
     * Maps key type codes to labels. Any other code, including 0 for a key whose type was never
     * set, gives 钥匙.
     */
    private static String keyTypeName(int keyType) {
        switch (keyType) {
            case 1:
                return "指纹";
            case 2:
                return "密码";
            case 3:
                return "感应卡";
            case 6:
                return "蓝牙";
            default:
                return "钥匙";
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, and this flag keeps the receiver from
        // being registered twice.
        if (isReceiverRegistered) {
            return;
        }
        isReceiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("QualariaKeysChange");
        filter.addAction("BleDeviceConnectSuccess");
        // From API 33 the flag form is used; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering these actions.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "QualariaKeysChange":
                    // Replaces the whole list and redraws it; a null extra becomes an empty list
                    // in updateKeyList.
                    qualariaKeys = (List<QualariaKey>) intent.getSerializableExtra("QualariaKeys");
                    updateKeyList();
                    break;
                case "BleDeviceConnectSuccess":
                    bleDevice = intent.getParcelableExtra("BleDevice");
                    break;
            }
        }
    };
}
