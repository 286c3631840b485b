/*
 * Shows help comments as an expandable list in which each top-level comment is a group row and its
 * replies are child rows, with avatars drawn from a bitmap cache or loaded through ImageLoader.
 * Each group row has a "more" button whose tag carries that row's comment. Tapping it records the
 * comment in currentCommentCommand and opens a popup menu created once in the constructor. The
 * popup's solve and reply buttons share this adapter's onClick, which closes the popup and hands
 * the recorded comment to the ReplyListener.
 */
package com.meldarix.app.client.property.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.command.CommentCommand;
import com.meldarix.app.client.property.ui.RoundCornerImageView;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.List;

/**
 * Also serves as the click listener for the more buttons in group rows and for both popup buttons,
 * telling them apart by view id.
 */
public class HelpCommentAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    private BaseActivity context;

    private List<CommentCommand> data;

    private LayoutInflater inflater;

    private ImageLoader imageLoader;

    private DisplayImageOptions avatarOptions;

    private LruCache<String, Bitmap> bitmapCache;

    private PopupWindow popupWindow;

    /**
     * The comment whose menu was opened last; solve and reply act on it, and it stays null until a
     * more button is first tapped.
     */
    private CommentCommand currentCommentCommand;

    private ReplyListener replyListener;

    /**
     * Pixels to shift the popup left of the tapped button; summed once in initPopWindow from its
     * starting value of 0.
     */
    private int popupWidth;

    public HelpCommentAdapter(BaseActivity context, List<CommentCommand> data, ReplyListener replyListener, ImageLoader imageLoader, DisplayImageOptions avatarOptions) {
        this.data = data;
        this.context = context;
        this.imageLoader = imageLoader;
        this.avatarOptions = avatarOptions;
        this.replyListener = replyListener;
        inflater = LayoutInflater.from(context);

        // The heap limit counted in kilobytes, so a 64 MB limit gives 65536 and cacheSize becomes
        // 8192.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        bitmapCache = ImageUtils.bitmapCache(cacheSize);
        // Needs inflater to be set first, because initPopWindow inflates the popup layout with it.
        initPopWindow();
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return data.get(groupPosition).getCommentCommands().size();
    }

    @Override
    public CommentCommand getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public CommentCommand getChild(int groupPosition, int childPosition) {
        return data.get(groupPosition).getCommentCommands().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds reports false, so the list does not rely on ids
        // to track rows across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_help_comment_outside, null);
            viewHolder = new GroupHolder();
            viewHolder.avatarView = (RoundCornerImageView) convertView.findViewById(R.id.avatar);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
            viewHolder.moreView = convertView.findViewById(R.id.more);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
            viewHolder.solveView = convertView.findViewById(R.id.solve);
            // The listener is attached once per inflated row, while the tag set below is refreshed
            // on every bind, so a recycled row always reports its current comment.
            viewHolder.moreView.setOnClickListener(this);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupHolder) convertView.getTag();
        }
        CommentCommand commentCommand = data.get(groupPosition);
        viewHolder.nameView.setText(commentCommand.getAuthor().getNickname());
        viewHolder.contentView.setText(commentCommand.getCommentContent());

        setTime(viewHolder.timeView, viewHolder.solveView, commentCommand);

        // pop reads this tag to learn which comment the menu is for.
        viewHolder.moreView.setTag(commentCommand);

        String avatarPath = commentCommand.getAuthor().getAvatarPath();
        setAvatar(viewHolder.avatarView, avatarPath);
        return convertView;
    }

    /**
     * A solved comment shows the solve badge in place of its time. dateCreated must be a numeric
     * string of milliseconds, or parseLong throws NumberFormatException while the row binds.
     */
    private void setTime(TextView timeView, View solveView, CommentCommand commentCommand) {
        if (commentCommand.isMarkSolved()) {
            solveView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.GONE);
        } else {
            solveView.setVisibility(View.GONE);
            timeView.setVisibility(View.VISIBLE);
            String time = TimeUtil.formatTime(context, Long.parseLong(commentCommand.getDateCreated()));
            timeView.setText(time);
        }
    }

    private void setAvatar(ImageView imageView, String avatarPath) {
        // A load still pending for the row's previous comment would land over this one.
        imageLoader.cancelDisplayTask(imageView);
        if (!StringUtils.hasText(avatarPath))
            imageView.setImageResource(R.drawable.pic_default_avatar);
        else {
            String path = StringUtils.getPicturePath(avatarPath);
            // The cache key is the resolved picture path, which is also the URI given to
            // displayImage, so a bitmap stored on completion is found here on the next bind.
            if (bitmapCache.get(path) != null) {
                imageView.setImageBitmap(bitmapCache.get(path));
            } else {
                loadImage(avatarOptions, imageView, path);
            }
        }
    }

    private void loadImage(DisplayImageOptions options, ImageView imageView, String imagePath) {
        imageLoader.displayImage(imagePath, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Only successful loads are cached; failed or cancelled loads leave the view to
                // whatever the display options show.
                bitmapCache.put(imageUri, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {

            }
        });
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_help_comment_inside, null);
            viewHolder = new ChildHolder();
            viewHolder.avatarView = (RoundCornerImageView) convertView.findViewById(R.id.avatar);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildHolder) convertView.getTag();

        }
        CommentCommand commentCommand = data.get(groupPosition).getCommentCommands().get(childPosition);
        viewHolder.nameView.setText(commentCommand.getAuthor().getNickname());

        viewHolder.contentView.setText(commentCommand.getCommentContent());

        // Unlike group rows, reply rows always show their time because they have no solved state.
        viewHolder.timeView.setText(TimeUtil.formatTime(context, Long.parseLong(commentCommand.getDateCreated())));
        String avatarPath = commentCommand.getAuthor().getAvatarPath();
        setAvatar(viewHolder.avatarView, avatarPath);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public List<CommentCommand> getData() {
        return data;
    }

    private class GroupHolder {
        RoundCornerImageView avatarView;
        TextView nameView;
        TextView timeView;
        TextView contentView;
        View moreView;
        View solveView;
    }

    private class ChildHolder{
        RoundCornerImageView avatarView;
        TextView nameView;
        TextView timeView;
        TextView contentView;
    }

    @Override
    public void onClick(View v) {
        if (R.id.solve == v.getId()) {
            solve();
        } else if (R.id.reply == v.getId()) {
            reply();
        } else if (R.id.more == v.getId()) {
            //上下文菜单
            pop(v);
        }
    }

    private void pop(View v) {
        int[] location = new int[2];
        // Fills location with the button's left and top in screen pixels, the coordinates
        // showAtLocation expects.
        v.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        showPop(v, x, y);
        // Set right after the popup opens and before either popup button can be tapped.
        currentCommentCommand = (CommentCommand) v.getTag();
    }

    private void reply() {
        popupWindow.dismiss();
        if(replyListener != null){
            replyListener.reply(currentCommentCommand);
        }
    }

    /**
     * The popup is dismissed first. A null listener makes solve only close the popup.
     */
    private void solve() {
        popupWindow.dismiss();
        if(replyListener != null){
            replyListener.solve(currentCommentCommand);
        }
    }

    private void initPopWindow() {
        View popView = inflater.inflate(R.layout.pop_help_comment, null);
        popView.findViewById(R.id.solve).setOnClickListener(this);
        popView.findViewById(R.id.reply).setOnClickListener(this);
        // Adds eight margins, two icon sizes and two text sizes, giving an estimate of the popup's
        // width; the window itself still measures as WRAP_CONTENT.
        popupWidth += context.dpToPx(R.dimen.ui_margin_b) * 6; //margins
        popupWidth += context.dpToPx(R.dimen.ui_margin_b) * 2;
        popupWidth += context.dpToPx(R.dimen.ui_size_icon_b) * 2; //icon size
        popupWidth += context.dpToPx(R.dimen.ui_size_text_four);
        popupWidth += context.dpToPx(R.dimen.ui_size_text_two);
        popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gives the window a transparent background, so the layout alone decides what is drawn.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.PopMenuAnimation);
    }

    public void showPop(View parent,int x,int y){
        // Moves the popup's left edge popupWidth pixels left of the button, at the same height.
        // For a button at x 900 with popupWidth 400, the popup starts at x 500.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x - popupWidth, y);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Applies the focus and outside-touch settings to the window, which is already showing.
        popupWindow.update();
    }

    /**
     * Both callbacks receive the comment the menu was opened for; the adapter has already closed
     * the popup.
     */
    public interface ReplyListener{
        void reply(CommentCommand commentCommand);

        void solve(CommentCommand commentCommand);
    }
}
