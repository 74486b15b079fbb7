/*
 * Adapts a JSON array of record rows to a ListView, showing each row's GPS time, address and speed
 * as text. Rows are read by position straight from the array, and item views are recycled through
 * a ViewHolder kept in each view's tag.
 */
package com.galvonex.its.act.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvonex.its.act.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.util.JsonUtil;

public class RecordListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    Context mContext;
    JsonArray mData;

    public RecordListAdapter(Context context, JsonArray arrData) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mData = arrData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public JsonObject getItem(int position) {
        // Returns the row object at this position as read by JsonUtil from the shared array.
        return JsonUtil.getJsonObject(mData, position);
    }

    /**
     * Appends a row, creating the array if none was given; null items are ignored.
     */
    public void addData(JsonObject item) {
        if(item == null) {
            return;
        }
        if(mData == null) {
            mData = new JsonArray();
        }
        mData.add(item);
    }

    @Override
    public long getItemId(int position) {
        // Rows carry no id of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new item view is inflated only when none is offered for reuse; its three TextViews are
        // looked up once and cached in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_record_list, null);
            holder = new ViewHolder();
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            holder.tvAddr = (TextView) convertView.findViewById(R.id.tvAddr);
            holder.tvSpeed = (TextView) convertView.findViewById(R.id.tvSpeed);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            JsonObject data = JsonUtil.getJsonObject(mData, position);
            holder.tvTime.setText(JsonUtil.getString(data, "gps_time", ""));
            holder.tvAddr.setText(JsonUtil.getString(data, "address", ""));
            // Speed is read as a string, so it appears as the server sent it, with no unit added.
            holder.tvSpeed.setText(JsonUtil.getString(data, "speed", ""));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return convertView;
    }

    /**
     * Holds the text views of one item view so that recycled views skip findViewById.
     */
    private class ViewHolder {
        TextView tvTime;
        TextView tvAddr;
        TextView tvSpeed;
    }
}
