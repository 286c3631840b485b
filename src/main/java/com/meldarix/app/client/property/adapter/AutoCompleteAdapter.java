/*
 * Holds CommunityCommand suggestions and renders each one as its name in an item_text TextView.
 * Callers swap the list with setData or empty it with clear, and both calls refresh the attached
 * view.
 */
package com.meldarix.app.client.property.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.CommunityCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Community names suggested while typing.
 */
public class AutoCompleteAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Starts as an empty list, so getCount is zero before any setData.
     */
    private List<CommunityCommand> data = new ArrayList<>();

    public AutoCompleteAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setData(List<CommunityCommand> data) {
        // The caller's list is kept, not copied. Later changes to that list show after the next
        // refresh, and clear empties that same list.
        this.data = data;
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CommunityCommand getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. Otherwise it inflates item_text against
        // parent without attaching it, and the root must be a TextView for the cast.
        TextView textView = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.item_text, parent, false));
        textView.setText(data.get(position).getName());
        return textView;
    }
}
