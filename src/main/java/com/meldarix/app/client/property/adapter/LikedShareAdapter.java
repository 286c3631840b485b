/*
 * Renders LikedShareCommand entries as item_brief rows. The shared fill sets the author's avatar,
 * name, the share's creation date and its summary, and bind then adds the first picture of the
 * share when it has any.
 */
package com.meldarix.app.client.property.adapter;

import android.view.View;
import android.widget.ImageView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.LikesActivity;
import com.meldarix.app.client.property.command.LikedShareCommand;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Shares I liked: author, summary, date and the first picture.
 */
public class LikedShareAdapter extends BriefAdapter<LikedShareCommand> {

    public LikedShareAdapter(LikesActivity activity, ImageLoader imageLoader) {
        super(activity, imageLoader);
    }

    public void setData(List<LikedShareCommand> data) {
        // Keeps the given list itself rather than a copy, then refreshes the view.
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    protected void bind(View row, LikedShareCommand share) {
        fill(row, share.getShareAuthorAvatar(), activity.getAvatarOptions(), share.getShareAuthorName(),
                share.getShareDateCreated(), share.getSummary());
        ImageView image = (ImageView) row.findViewById(R.id.image);
        // With no paths the image view is hidden. Both branches set visibility because rows are
        // reused, and a row that hid its image for one share must show it again for the next.
        if (ListUtils.isEmpty(share.getPaths())) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            // Only the first path is shown, and it is loaded with the activity's default picture
            // options.
            imageLoader.displayImage(StringUtils.getPicturePath(share.getPaths().get(0)), image, activity.getDefaultPictureOptions());
        }
    }
}
