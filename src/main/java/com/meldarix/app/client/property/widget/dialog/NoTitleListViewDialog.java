/*
 * Builds a themed dialog around an inflated list layout. The Builder only stores a title, an
 * adapter, an item listener and a height choice. create() puts them into the layout's title
 * TextView and ListView, makes the layout the content, and then sizes the window through
 * MessageDialog.setWindowSize.
 */
package com.meldarix.app.client.property.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;

/**
 * A list to pick from, under a title of its own instead of the window title. The item listener
 * decides when to dismiss.
 */
public class NoTitleListViewDialog extends Dialog {

    /**
     * The theme passed here is the only styling applied; create() always passes R.style.MyDialog.
     */
    public NoTitleListViewDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private ListAdapter adapter;
        private AdapterView.OnItemClickListener onItemSelected;
        /**
         * True: the window wraps the list; false: it takes the full height.
         */
        private boolean wrapContent;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Resolves the string at once, so the Builder's context must already be able to read
         * resources when this is called.
         */
        public Builder setTitle(int titleRid) {
            title = context.getString(titleRid);
            return this;
        }

        public Builder setAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setOnItemSelected(AdapterView.OnItemClickListener listener) {
            onItemSelected = listener;
            return this;
        }

        public Builder setWrapContent(boolean wrapContent) {
            this.wrapContent = wrapContent;
            return this;
        }

        public NoTitleListViewDialog create() {
            NoTitleListViewDialog dialog = new NoTitleListViewDialog(context, R.style.MyDialog);
            // With a null parent, the inflater ignores the layout_ attributes of dialog_list's
            // root; the window's size is set afterwards instead.
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_list, null);
            ((TextView) layout.findViewById(R.id.text_title)).setText(title);
            ListView listView = (ListView) layout.findViewById(R.id.list_view);
            // A Builder that never got setAdapter passes null, which leaves the list empty.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onItemSelected);
            dialog.setContentView(layout);
            // wrapContent defaults to false, so a Builder that never calls setWrapContent gets
            // MATCH_PARENT.
            MessageDialog.setWindowSize(dialog, wrapContent ? WindowManager.LayoutParams.WRAP_CONTENT
                    : WindowManager.LayoutParams.MATCH_PARENT);
            return dialog;
        }
    }
}
