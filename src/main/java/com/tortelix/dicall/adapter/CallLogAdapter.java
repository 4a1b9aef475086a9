/*
 * List adapter that binds each call record's name, number and formatted date into a recycled row.
 * It holds the caller's list rather than a copy, and setData and removeItem both refresh the view
 * after changing it.
 */
package com.tortelix.dicall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortelix.dicall.R;
import com.tortelix.dicall.bean.CallLogInfo;
import com.tortelix.dicall.util.DateFormatter;

import java.util.List;

/**
 * Shows the list it is given, the very same object, so a caller that keeps the list sees
 * removeItem's change.
 */
public class CallLogAdapter extends BaseAdapter {
    private Context context;
    private List<CallLogInfo> data;

    public CallLogAdapter(Context context, List<CallLogInfo> data) {
        this.context = context;
        this.data = data;
    }

    public List<CallLogInfo> getData() {
        return data;
    }

    public void setData(List<CallLogInfo> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // Removing a row shifts every later row up by one. Since getItemId returns the position,
        // ids shift too.
        data.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Only the count checks for a null list; getItem and getView are reached only for
        // positions below it.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, so all three texts are set every time to clear the previous record's
        // values.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_call_log, parent, false);
        }
        CallLogInfo info = data.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(info.getName());
        ((TextView) convertView.findViewById(R.id.tv_number)).setText(info.getNumber());
        ((TextView) convertView.findViewById(R.id.tv_date)).setText(DateFormatter.formatTimestamp(info.getDate()));
        return convertView;
    }
}
