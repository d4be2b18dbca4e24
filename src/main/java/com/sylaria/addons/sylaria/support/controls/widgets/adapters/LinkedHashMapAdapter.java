package com.sylaria.addons.sylaria.support.controls.widgets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A spinner adapter over a LinkedHashMap, in its order: each item is a map entry and shows its
 * value (e.g. a column label for a column-name key).
 */
public class LinkedHashMapAdapter<K, V> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int mResource;
    private int mDropDownResource;
    private final List<Map.Entry<K, V>> mEntries;

    public LinkedHashMapAdapter(Context context, int itemLayoutRes, LinkedHashMap<K, V> data) {
        mInflater = LayoutInflater.from(context);
        mResource = itemLayoutRes;
        mDropDownResource = itemLayoutRes;
        mEntries = new ArrayList<>(data.entrySet());
    }

    public void setDropDownViewResource(int layoutRes) {
        mDropDownResource = layoutRes;
    }

    /**
     * The position of the entry with this key, or 0 (the first entry) when there is none.
     */
    public int getItemPosition(Object key) {
        for (int i = 0; i < mEntries.size(); i++) {
            Object entryKey = mEntries.get(i).getKey();
            if (entryKey == null ? key == null : entryKey.equals(key))
                return i;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Map.Entry<K, V> getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, mResource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, mDropDownResource);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layoutRes) {
        View view = convertView != null ? convertView : mInflater.inflate(layoutRes, parent, false);
        TextView text = view instanceof TextView ? (TextView) view
                : (TextView) view.findViewById(android.R.id.text1);
        Object value = getItem(position).getValue();
        text.setText(value == null ? "" : value.toString());
        return view;
    }
}
