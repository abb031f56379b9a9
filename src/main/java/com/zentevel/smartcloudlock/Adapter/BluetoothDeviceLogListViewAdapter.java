/*
 * Binds a list of BluetoothDeviceLog to rows of the item_bluetoothdevice_log layout, filling each
 * row's title, content and time views from the entry at that position. The constructor keeps the
 * list reference itself, so later changes to it show after notifyDataSetChanged.
 */
package com.zentevel.smartcloudlock.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentevel.smartcloudlock.Model.BluetoothDeviceLog;
import com.zentevel.smartcloudlock.R;

import java.util.List;

/**
 * 蓝牙锁记录列表：每行标题、内容、时间
 */
public class BluetoothDeviceLogListViewAdapter extends BaseAdapter {

    private Context context;
    private List<BluetoothDeviceLog> logs;

    public BluetoothDeviceLogListViewAdapter(Context context, List<BluetoothDeviceLog> logs) {
        this.context = context;
        this.logs = logs;
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int position) {
        return logs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; all three texts are overwritten below, so no stale text
        // remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bluetoothdevice_log, parent, false);
        }
        BluetoothDeviceLog log = logs.get(position);
        ((TextView) convertView.findViewById(R.id.item_log_title)).setText(log.getTitle());
        ((TextView) convertView.findViewById(R.id.item_log_content)).setText(log.getContent());
        ((TextView) convertView.findViewById(R.id.item_log_time)).setText(log.getTime());
        return convertView;
    }
}
