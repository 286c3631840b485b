/*
 * Shows PropertyCommentCommand entries as item_brief rows through BriefAdapter's fill. setData
 * replaces the list and addData appends a single comment at the end; both refresh the view
 * afterwards.
 */
package com.meldarix.app.client.property.adapter;

import android.view.View;

import com.meldarix.app.client.property.activity.PropertyDetailActivity;
import com.meldarix.app.client.property.command.PropertyCommentCommand;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Comments on one property request, oldest first.
 */
public class PropertyCommentAdapter extends BriefAdapter<PropertyCommentCommand> {

    public PropertyCommentAdapter(PropertyDetailActivity activity, ImageLoader imageLoader) {
        super(activity, imageLoader);
    }

    public void setData(List<PropertyCommentCommand> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Appends to whatever list setData last handed over, so that list must accept add. Before any
     * setData, it is the adapter's own empty ArrayList.
     */
    public void addData(PropertyCommentCommand comment) {
        data.add(comment);
        notifyDataSetChanged();
    }

    @Override
    protected void bind(View row, PropertyCommentCommand comment) {
        // The avatar uses the activity's avatar options, and getDateCreated must be non-null
        // because fill formats it.
        fill(row, comment.getAuthorAvatarPath(), activity.getAvatarOptions(), comment.getAuthorName(),
                comment.getDateCreated(), comment.getContent());
    }
}
