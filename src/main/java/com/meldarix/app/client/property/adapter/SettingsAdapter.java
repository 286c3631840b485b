/*
 * Builds item_setting rows, each holding a text and a CheckBox that mirrors a SettingItem's on
 * state. The caller keeps the item list and supplies one click listener. getView tags each
 * CheckBox with its item so the listener can tell which setting was tapped, and update redraws
 * every row from the items' state.
 */
package com.meldarix.app.client.property.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.ui.value.SettingItem;

import java.util.List;

/**
 * Switch rows; a tap on a switch reaches the listener with the SettingItem as the view's tag.
 */
public class SettingsAdapter extends BaseAdapter {

    private Context context;
    private List<SettingItem> data;
    private View.OnClickListener listener;

    public SettingsAdapter(Context context, List<SettingItem> data, View.OnClickListener listener) {
        this.context = context;
        this.data = data;
        this.listener = listener;
    }

    /**
     * The item argument is not read; every row is redrawn from its own SettingItem.
     */
    public void update(SettingItem item) {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public SettingItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_setting, parent, false);
        }
        SettingItem item = data.get(position);
        ((TextView) convertView.findViewById(R.id.content)).setText(item.getContent());
        CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
        // The checked state comes from the item on each bind, so a recycled row shows the right
        // value. A tap that was not recorded in the item is undone on the next refresh.
        check.setChecked(item.isOn());
        // The tag and listener are reset on every bind, because the CheckBox may belong to a
        // recycled row that showed a different item.
        check.setTag(item);
        check.setOnClickListener(listener);
        return convertView;
    }
}
