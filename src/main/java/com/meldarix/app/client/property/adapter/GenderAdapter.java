/*
 * Lists Gender values in item_text rows, each showing the gender's description with its icon drawn
 * to the left of the text.
 */
package com.meldarix.app.client.property.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.UserCommand.Gender;

import java.util.List;

public class GenderAdapter extends ArrayAdapter<Gender> {

    public GenderAdapter(Context context, List<Gender> data) {
        super(context, R.layout.item_text, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base ArrayAdapter handles inflation and reuse, and it needs item_text's root to be a
        // TextView.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        Gender gender = getItem(position);
        textView.setText(gender.getDescription());
        // The icon id goes in the left slot, and the zeros leave the top, right and bottom slots
        // empty.
        textView.setCompoundDrawablesWithIntrinsicBounds(gender.getIconId(), 0, 0, 0);
        return textView;
    }
}
