package com.meldarix.app.client.property.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.PropertyDetailActivity;
import com.meldarix.app.client.property.command.PropertyCommentCommand;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments on one property request, oldest first.
 */
public class PropertyCommentAdapter extends BaseAdapter {

    private PropertyDetailActivity activity;
    private ImageLoader imageLoader;
    private List<PropertyCommentCommand> data = new ArrayList<>();

    public PropertyCommentAdapter(PropertyDetailActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    public void setData(List<PropertyCommentCommand> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void addData(PropertyCommentCommand comment) {
        data.add(comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public PropertyCommentCommand getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_brief, null);
        }
        PropertyCommentCommand comment = getItem(position);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        if (StringUtils.hasText(comment.getAuthorAvatarPath())) {
            imageLoader.displayImage(StringUtils.getPicturePath(comment.getAuthorAvatarPath()), avatar, activity.getAvatarOptions());
        } else {
            avatar.setImageResource(R.drawable.pic_default_avatar);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(comment.getAuthorName());
        ((TextView) convertView.findViewById(R.id.time)).setText(TimeUtil.formatTime(activity, comment.getDateCreated().getTime()));
        ((TextView) convertView.findViewById(R.id.content)).setText(comment.getContent());
        return convertView;
    }
}
