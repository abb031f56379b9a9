/*
 * Makes sure an account session exists, logging in through the Alink login flow when no user is
 * present. It then fetches the account's device list from the cloud and shows one row per Gateway.
 * Tapping a row opens the lock main screen with that Gateway as the "gateway" extra.
 */
package com.zentevel.smartcloudlock.Activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.zentevel.smartcloudlock.Activity.BluetoothDevice.BluetoothDeviceMainActivity;
import com.zentevel.smartcloudlock.Model.Factory.ModelFactory;
import com.zentevel.smartcloudlock.Model.Gateway;
import com.zentevel.smartcloudlock.Utils.ALinkRequestManager;
import com.zentevel.smartcloudlock.Utils.OpenAccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动界面：登录后列出账号下的设备，点击进入门锁主界面
 */
public class LauncherActivity extends ListActivity {

    /**
     * Starts empty and is replaced whole on each successful fetch, in the same order as the row
     * names, so a row position indexes it directly.
     */
    private List<Gateway> gateways = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (OpenAccountManager.getAccountUser() == null) {
            AlinkLoginBusiness.getInstance().login(this, new IAlinkLoginCallback() {
                @Override
                public void onSuccess() {
                    getDeviceList();
                }

                @Override
                public void onFailure(int i, String s) {
                    Toast.makeText(LauncherActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            getDeviceList();
        }
    }

    private void getDeviceList() {
        ALinkRequestManager.requestUserDeviceList(new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                // The response is cast to a JSONArray; any other type would throw
                // ClassCastException here.
                gateways = ModelFactory.parseJSONArrayToGateWays((JSONArray) object);
                List<String> names = new ArrayList<>();
                for (Gateway gateway : gateways) {
                    // The row label is the nick name when it is not null, otherwise the display
                    // name; an empty nick name still wins over the display name.
                    names.add(gateway.getNickName() != null ? gateway.getNickName() : gateway.getDisplayName());
                }
                setListAdapter(new ArrayAdapter<>(LauncherActivity.this, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                Toast.makeText(LauncherActivity.this, "获取设备列表失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, BluetoothDeviceMainActivity.class);
        // Gateway is Serializable, which lets it travel as an Intent extra.
        intent.putExtra("gateway", gateways.get(position));
        startActivity(intent);
    }
}
