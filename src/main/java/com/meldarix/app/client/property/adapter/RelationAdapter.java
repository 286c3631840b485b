/*
 * Renders RelationCommand entries as item_brief rows. fill shows the commenter's avatar, nickname,
 * comment date and text, and the quote view carries the content of the share that was commented
 * on. Pages arrive through addData, either replacing or extending the rows.
 */
package com.meldarix.app.client.property.adapter;

import android.view.View;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.RelationActivity;
import com.meldarix.app.client.property.command.RelationCommand;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Comments on my shares: the commenter, the comment, and the share it was made on.
 */
public class RelationAdapter extends BriefAdapter<RelationCommand> {

    /**
     * Options for commenter avatars, passed in by the caller instead of taken from the activity.
     */
    private DisplayImageOptions options;

    public RelationAdapter(RelationActivity activity, ImageLoader imageLoader, DisplayImageOptions options) {
        super(activity, imageLoader);
        this.options = options;
    }

    /**
     * replace drops the rows shown so far; otherwise the page is appended.
     */
    public void addData(List<RelationCommand> list, boolean replace) {
        if (replace) {
            // For example, with rows A and B shown, addData([C], true) leaves [C], while
            // addData([C], false) gives [A, B, C].
            data.clear();
        }
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    protected void bind(View row, RelationCommand relation) {
        fill(row, relation.getCommentAuthorAvatar(), options, relation.getCommentAuthorNickname(),
                relation.getDateCommented(), relation.getCommentContent());
        TextView quote = (TextView) row.findViewById(R.id.quote);
        // Made visible on every bind, since item_brief rows are recycled and the other brief
        // adapters never touch the quote view.
        quote.setVisibility(View.VISIBLE);
        quote.setText(relation.getShareContent());
    }
}
