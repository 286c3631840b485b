package com.meldarix.app.client.property.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.ui.value.AboutAppItem;

import java.util.List;

public class AboutAppAdapter extends BaseAdapter {

    private Context context;
    private List<AboutAppItem> data;

    public AboutAppAdapter(Context context, List<AboutAppItem> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AboutAppItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_text, parent, false));
        textView.setText(data.get(position).getContent());
        return textView;
    }
}
