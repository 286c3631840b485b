package com.meldarix.app.client.property.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.LikesActivity;
import com.meldarix.app.client.property.command.LikedShareCommand;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares I liked: author, summary, date and the first picture.
 */
public class LikedShareAdapter extends BaseAdapter {

    private LikesActivity activity;
    private ImageLoader imageLoader;
    private List<LikedShareCommand> data = new ArrayList<>();

    public LikedShareAdapter(LikesActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    public void setData(List<LikedShareCommand> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public LikedShareCommand getItem(int position) {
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
        LikedShareCommand share = getItem(position);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
        if (StringUtils.hasText(share.getShareAuthorAvatar())) {
            imageLoader.displayImage(StringUtils.getPicturePath(share.getShareAuthorAvatar()), avatar, activity.getAvatarOptions());
        } else {
            avatar.setImageResource(R.drawable.pic_default_avatar);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(share.getShareAuthorName());
        ((TextView) convertView.findViewById(R.id.time)).setText(TimeUtil.formatTime(activity, share.getShareDateCreated().getTime()));
        ((TextView) convertView.findViewById(R.id.content)).setText(share.getSummary());
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        if (ListUtils.isEmpty(share.getPaths())) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            imageLoader.displayImage(StringUtils.getPicturePath(share.getPaths().get(0)), image, activity.getDefaultPictureOptions());
        }
        return convertView;
    }
}
