package com.meldarix.app.client.property.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.RelationActivity;
import com.meldarix.app.client.property.command.RelationCommand;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments on my shares: the commenter, the comment, and the share it was made on.
 */
public class RelationAdapter extends BaseAdapter {

    private RelationActivity activity;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private List<RelationCommand> data = new ArrayList<>();

    public RelationAdapter(RelationActivity activity, ImageLoader imageLoader, DisplayImageOptions options) {
        this.activity = activity;
        this.imageLoader = imageLoader;
        this.options = options;
    }

    /**
     * replace drops the rows shown so far; otherwise the page is appended.
     */
    public void addData(List<RelationCommand> list, boolean replace) {
        if (replace) {
            data.clear();
        }
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public RelationCommand getItem(int position) {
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
            convertView.findViewById(R.id.quote).setVisibility(View.VISIBLE);
        }
        RelationCommand relation = getItem(position);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        if (StringUtils.hasText(relation.getCommentAuthorAvatar())) {
            imageLoader.displayImage(StringUtils.getPicturePath(relation.getCommentAuthorAvatar()), avatar, options);
        } else {
            avatar.setImageResource(R.drawable.pic_default_avatar);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(relation.getCommentAuthorNickname());
        ((TextView) convertView.findViewById(R.id.time)).setText(TimeUtil.formatTime(activity, relation.getDateCommented().getTime()));
        ((TextView) convertView.findViewById(R.id.content)).setText(relation.getCommentContent());
        ((TextView) convertView.findViewById(R.id.quote)).setText(relation.getShareContent());
        return convertView;
    }
}
