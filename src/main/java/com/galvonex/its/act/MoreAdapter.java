/*
 * Feeds a list with one row per element of a JSON array, using the element's "name" field as the
 * row text. getView reuses a recycled row when it is given one and reads the element through
 * getItem, which falls back to an empty object.
 */
package com.galvonex.its.act;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.util.JsonUtil;

/**
 * Shows the "more" items from a JsonArray, one row per element with its "name".
 */
public class MoreAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    JsonArray mData;

    public MoreAdapter(Context context, JsonArray data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public JsonObject getItem(int position) {
        // An index out of range or an element that isn't an object yields a new empty JsonObject,
        // so getView shows an empty name instead of failing.
        return JsonUtil.getJsonObject(mData, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_more_list, null);
        }
        ((TextView) convertView.findViewById(R.id.tvName)).setText(JsonUtil.getString(getItem(position), "name", ""));
        return convertView;
    }
}
