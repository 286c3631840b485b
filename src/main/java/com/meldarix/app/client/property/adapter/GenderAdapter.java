package com.meldarix.app.client.property.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.UserCommand.Gender;

import java.util.List;

public class GenderAdapter extends BaseAdapter {

    private Context context;
    private List<Gender> data;

    public GenderAdapter(Context context, List<Gender> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Gender getItem(int position) {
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
        Gender gender = data.get(position);
        textView.setText(gender.getDescription());
        textView.setCompoundDrawablesWithIntrinsicBounds(gender.getIconId(), 0, 0, 0);
        return textView;
    }
}
