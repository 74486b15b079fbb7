/*
 * Binds vehicle rows, each a JsonObject in a JsonArray, to list items that show a status icon, the
 * status text and a three-line summary. The array is held by reference: setData and clearData swap
 * it, addData appends to it, and the caller must notify the adapter for the list to redraw.
 * getView reuses recycled rows through a ViewHolder stored in each view's tag.
 */
package com.galvonex.its.act.monitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.its.act.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.util.JsonUtil;

public class MonitorListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    Context mContext;
    /**
     * Can be replaced at any time by setData or clearData; getCount reads its size directly.
     */
    JsonArray mData;

    public MonitorListAdapter(Context context, JsonArray data) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public JsonObject getItem(int position) {
        return JsonUtil.getJsonObject(mData, position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift whenever the data is filtered or reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only new rows are inflated and have their three child views looked up; recycled rows
        // reuse the holder kept in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_monitor_list, null);
            holder = new ViewHolder();
            holder.ivCarStatus = (ImageView) convertView.findViewById(R.id.ivCarStatus);
            holder.tvCarStatus = (TextView) convertView.findViewById(R.id.tvCarStatus);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {

            JsonObject jo = JsonUtil.getJsonObject(mData, position);

            // Picks the icon by substring match on obu_status. The groups are tested in order and
            // the first match wins, so a status containing words from two groups gets the earlier
            // group's icon. A status that matches none gets the event icon.
            if(JsonUtil.getString(jo, "obu_status", "").indexOf("作業") != -1
            || JsonUtil.getString(jo, "obu_status", "").indexOf("值勤中") != -1
            || JsonUtil.getString(jo, "obu_status", "").indexOf("待命") != -1
            || JsonUtil.getString(jo, "obu_status", "").indexOf("休息") != -1
            || JsonUtil.getString(jo, "obu_status", "").indexOf("發動") != -1
            || JsonUtil.getString(jo, "obu_status", "").indexOf("出勤") != -1
            || JsonUtil.getString(jo, "obu_status", "").indexOf("退勤") != -1) {
                holder.ivCarStatus.setImageResource(R.drawable.car_status_online);
            }
            else if(JsonUtil.getString(jo, "obu_status", "").indexOf("熄火") != -1
            || JsonUtil.getString(jo, "obu_status", "").indexOf("解除告警") != -1
            || JsonUtil.getString(jo, "obu_status", "").indexOf("檢測回報") != -1 ){
                holder.ivCarStatus.setImageResource(R.drawable.car_status_offline);
            }
            else if(JsonUtil.getString(jo, "obu_status", "").indexOf("逾時停留") != -1
            || JsonUtil.getString(jo, "obu_status", "").indexOf("怠速") != -1){
                holder.ivCarStatus.setImageResource(R.drawable.car_status_idle);
            }
            else {
                holder.ivCarStatus.setImageResource(R.drawable.car_status_event);
            }
            holder.tvCarStatus.setText(JsonUtil.getString(jo, "obu_status", ""));
            String driverName = "";
            if(!JsonUtil.getString(jo, "driver_name", "").isEmpty()) {
                driverName = "(" + JsonUtil.getString(jo, "driver_name", "") + ")";
            }
            String content = JsonUtil.getString(jo, "car_no", "") + driverName
                    + "　" + mContext.getString(R.string.title_speed) +"："+ JsonUtil.getInt(jo, "speed", 0) + " km/h\n";
            // The address and the report time make up the second and third lines.
            content+= JsonUtil.getString(jo, "address", "") + "\n";
            content+= mContext.getString(R.string.title_report_time) +"："+ JsonUtil.getString(jo, "report_time", "");
            holder.tvContent.setText(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView ivCarStatus;
        TextView tvCarStatus;
        TextView tvContent;
    }

    /**
     * Ignores null rows and creates the array on first use; this method does not notify the list.
     */
    public void addData(JsonObject data) {
        if(data == null) {
            return;
        }
        if(mData == null) {
            mData = new JsonArray();
        }
        mData.add(data);
    }

    /**
     * Swaps the reference without copying or notifying; MonitorListActivity calls
     * notifyDataSetChanged right after.
     */
    public void setData(JsonArray data) {
        this.mData = data;
    }

    public void clearData() {
        this.mData = new JsonArray();
    }
}
