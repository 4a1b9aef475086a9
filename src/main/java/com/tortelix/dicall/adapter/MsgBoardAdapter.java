/*
 * Adapter for message board rows that works directly on the list it holds: append, insert and
 * remove change that list in place and then refresh. setList keeps the caller's list instead of
 * copying it, so a caller holding the same list sees those changes. Each row shows name, time and
 * content, and shows the reply line only when reply text exists.
 */
package com.tortelix.dicall.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortelix.dicall.R;
import com.tortelix.dicall.bean.MsgBoardInfo;
import com.tortelix.dicall.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages or feedback rows, each with its reply (when there is one) in the reply's colour.
 */
public class MsgBoardAdapter extends BaseAdapter {
    private Context context;
    private List<MsgBoardInfo> list;

    public MsgBoardAdapter(Context context, List<MsgBoardInfo> list) {
        this.context = context;
        setList(list);
    }

    public List<MsgBoardInfo> getList() {
        return list;
    }

    /**
     * null empties the list.
     */
    public void setList(List<MsgBoardInfo> list) {
        // Storing an empty list for null lets appendList and insertItem add to it.
        this.list = list == null ? new ArrayList<MsgBoardInfo>() : list;
        notifyDataSetChanged();
    }

    public void appendList(List<MsgBoardInfo> more) {
        list.addAll(more);
        notifyDataSetChanged();
    }

    public void insertItem(int index, MsgBoardInfo info) {
        // index must be between 0 and the size; 0 puts the item on top.
        list.add(index, info);
        notifyDataSetChanged();
    }

    /**
     * Takes a record id, not a position. Only the first row with that id is removed, and the
     * refresh happens even when no row matches.
     */
    public void removeItem(int recId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getRecID() == recId) {
                list.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_msgboard, parent, false);
        }
        MsgBoardInfo info = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(info.getClientName());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(info.getPostTime());
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(info.getContent());
        TextView replyText = (TextView) convertView.findViewById(R.id.tv_reply);
        // Rows are reused, so the reply line is hidden or shown explicitly each time. The record's
        // colour string is converted only when there is a reply.
        if (TextUtils.isEmpty(info.getReplyContent())) {
            replyText.setVisibility(View.GONE);
        } else {
            replyText.setVisibility(View.VISIBLE);
            replyText.setText(info.getReplyContent());
            replyText.setTextColor(UiUtils.parseColor(info.getReplyColor()));
        }
        return convertView;
    }
}
