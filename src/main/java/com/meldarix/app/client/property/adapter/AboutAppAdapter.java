/*
 * Shows AboutAppItem entries in a list, one item_text TextView per row, with the text taken from
 * each item's content.
 */
package com.meldarix.app.client.property.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.ui.value.AboutAppItem;

import java.util.List;

public class AboutAppAdapter extends ArrayAdapter<AboutAppItem> {

    public AboutAppAdapter(Context context, List<AboutAppItem> data) {
        super(context, R.layout.item_text, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter inflates or reuses item_text and casts it to TextView, so that layout's
        // root must be a TextView. The text the base class sets is then replaced with getContent.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        textView.setText(getItem(position).getContent());
        return textView;
    }
}
