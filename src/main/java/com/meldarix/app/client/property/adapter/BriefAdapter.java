/*
 * Base for lists of item_brief rows. It owns the data list and row recycling, while each subclass
 * maps its item type onto a row in bind, normally by calling fill. fill loads the avatar through
 * the shared ImageLoader or shows a bundled default, and it formats the date through TimeUtil
 * using the activity.
 */
package com.meldarix.app.client.property.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of item_brief: an avatar, a name, a time and a text.
 */
public abstract class BriefAdapter<T> extends BaseAdapter {

    protected BaseActivity activity;
    protected ImageLoader imageLoader;
    /**
     * Starts empty. Subclasses replace or extend it and must call notifyDataSetChanged themselves.
     */
    protected List<T> data = new ArrayList<>();

    /**
     * Package-private, so only adapters in this package can extend it. The activity supplies both
     * the inflater and the context used for time formatting.
     */
    BriefAdapter(BaseActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated once and then reused, so bind must set every view it touches;
            // otherwise values from an earlier item stay visible.
            convertView = activity.getLayoutInflater().inflate(R.layout.item_brief, null);
        }
        bind(convertView, getItem(position));
        return convertView;
    }

    /**
     * Called for every shown row, new or recycled, with the item at that position.
     */
    protected abstract void bind(View row, T item);

    /**
     * Looks up the avatar, name, time and content views by id, so item_brief must contain all
     * four. date must be non-null, because getTime is read from it.
     */
    protected void fill(View row, String avatarPath, DisplayImageOptions options, String name, Date date, String content) {
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        // When hasText rejects the path, no image request is made and the default avatar resource
        // is set instead.
        if (StringUtils.hasText(avatarPath)) {
            imageLoader.displayImage(StringUtils.getPicturePath(avatarPath), avatar, options);
        } else {
            avatar.setImageResource(R.drawable.pic_default_avatar);
        }
        ((TextView) row.findViewById(R.id.name)).setText(name);
        ((TextView) row.findViewById(R.id.time)).setText(TimeUtil.formatTime(activity, date.getTime()));
        ((TextView) row.findViewById(R.id.content)).setText(content);
    }
}
