/*
 * Binds a list of shared posts to row views and handles every tap inside those rows. getView
 * recycles a row through a ViewHolder, then setOutside fills the post header, text, images,
 * address and tag, and setInside fills the likes and comments block. One adapter-wide onClick
 * routes each tap by view id to a handler, reading the post, row holder or user id that the bind
 * step stored as view tags. Like and comment taps send form posts through SubmissionTask. On
 * success they change the ShareCommand in place and redraw, so the list models double as the UI
 * state.
 */
package com.meldarix.app.client.property.adapter;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.ShareDetailActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.activity.fragment.ShareFragment;
import com.meldarix.app.client.property.command.LikeUserWrapperCommand;
import com.meldarix.app.client.property.command.ShareCommand;
import com.meldarix.app.client.property.command.ShareCommentCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.RoundCornerImageView;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.widget.MyClickableSpan;
import com.meldarix.app.client.property.widget.dialog.CommentDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the single click listener for all rows, so every clickable view must carry the tags its
 * onClick branch reads back.
 */
public class ShareListAdapter extends BaseAdapter implements View.OnClickListener {

    private BaseActivity activity;
    private ShareFragment shareFragment;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions avatarOptions;

    /**
     * Shared by post images and avatars and keyed by the resolved picture path, so any image
     * already decoded for one row is reused when another row shows the same path.
     */
    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Upper bound on how many liker avatars fillLikes inflates for one post.
     */
    private int maxLikeCount;

    /**
     * Size used for every post image, and its width is also passed to ViewUtils when the images
     * are laid out.
     */
    private LinearLayout.LayoutParams imageParams;

    /**
     * Backing list for the rows. addData with refresh set replaces this reference with the
     * caller's list rather than copying it.
     */
    private List<ShareCommand> data = new ArrayList<ShareCommand>();

    private int scrollState;

    /**
     * The host activity supplies the image loader, both display option sets and the dp conversion
     * used later, so it must be fully set up before the adapter is built.
     */
    public ShareListAdapter(ShareFragment shareFragment, BaseActivity activity, int maxLikeCount, LinearLayout.LayoutParams imageParams) {
        this.shareFragment = shareFragment;
        this.activity = activity;
        this.imageLoader = activity.getImageLoader();
        this.imageOptions = activity.getDefaultPictureOptions();
        this.avatarOptions = activity.getAvatarOptions();
        this.maxLikeCount = maxLikeCount;
        this.imageParams = imageParams;
        this.scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

        //使用一个缓存大小
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        //使用最大可用内存值的1/8作为缓存的大小。
        int cacheSize = maxMemory / 8;
        // The budget is in kilobytes because maxMemory is divided by 1024; for example, a 64 MB
        // heap gives 65536 KB and a cache of 8192 KB.
        bitmapCache = ImageUtils.bitmapCache(cacheSize);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ShareCommand getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is stable only while the list is not reordered or
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareCommand shareCommand = data.get(position);
        ViewHolder viewHolder;

        // Views are found and listeners attached only when a row is first inflated. Recycled rows
        // reuse the holder, so anything that varies per post must be reset in setOutside or
        // setInside on every bind.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) shareFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_share_outside, null);
            viewHolder = new ViewHolder();
            // 外壳
            viewHolder.shareContainer = convertView.findViewById(R.id.item_share_container);
            viewHolder.posterAvatarView = (RoundCornerImageView) convertView.findViewById(R.id.avatar);
            viewHolder.posterView = (TextView) convertView.findViewById(R.id.poster);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);

            viewHolder.messageView = (TextView) convertView.findViewById(R.id.message);
            viewHolder.imagesLayout = (LinearLayout) convertView.findViewById(R.id.images);
            viewHolder.addressLayout = (LinearLayout) convertView.findViewById(R.id.layout_address);
            viewHolder.tagView = (TextView) convertView.findViewById(R.id.tag);
            // 内壳
            viewHolder.likeLayout = (LinearLayout) convertView.findViewById(R.id.layout_like);
            viewHolder.commentLayout = (LinearLayout) convertView.findViewById(R.id.layout_comment);
            viewHolder.insideLayout = (LinearLayout) convertView.findViewById(R.id.layout_share_inside);

            // These listeners stay on the view for its whole life. The per-post tags they need are
            // rewritten in setOutside, so a recycled row acts on its current post.
            viewHolder.likeLayout.setOnClickListener(this);
            viewHolder.commentLayout.setOnClickListener(this);
            viewHolder.posterAvatarView.setOnClickListener(this);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The header is bound before the inside block. Both run on every call, so no state from
        // the previous post survives in a recycled row.
        setOutside(viewHolder, shareCommand);
        setInside(viewHolder, shareCommand);

        return convertView;
    }

    public List<ShareCommand> getData() {
        return data;
    }

    /**
     * With refresh true the given list becomes the backing list itself, so later changes to it
     * show up here. Otherwise its items are appended to the current list. Either way the list is
     * redrawn.
     */
    public void addData(List<ShareCommand> data, boolean refresh) {
        if (refresh) {
            this.data = data;
        } else {
            this.data.addAll(data);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Holds the row's subviews so rebinding avoids repeated findViewById calls. updateShare also
     * gets this holder back from the like button tag to redraw one row in place.
     */
    class ViewHolder {
        // 外壳
        View shareContainer;
        RoundCornerImageView posterAvatarView;
        TextView posterView;
        TextView timeView;

        TextView messageView;
        LinearLayout imagesLayout;
        LinearLayout addressLayout;
        TextView tagView;
        // 内壳
        LinearLayout likeLayout;
        LinearLayout commentLayout;
        LinearLayout insideLayout;
    }

    /**
     * The inside block is hidden entirely when a post has neither comments nor likes. The divider
     * appears only when both exist, for example 2 likes and 0 comments hides it.
     */
    private void setInside(ViewHolder viewHolder, ShareCommand shareCommand) {

        if (!ListUtils.isEmpty(shareCommand.getComments()) || !ListUtils.isEmpty(shareCommand.getFavorites())) {
            // 显示内壳
            viewHolder.insideLayout.setVisibility(View.VISIBLE);
            // 点赞和评论之间的分割线
            if (ListUtils.isEmpty(shareCommand.getComments()) || ListUtils.isEmpty(shareCommand.getFavorites())) {
                viewHolder.insideLayout.findViewById(R.id.inside_divider).setVisibility(View.GONE);
            } else {
                viewHolder.insideLayout.findViewById(R.id.inside_divider).setVisibility(View.VISIBLE);
            }
            // 填充内壳的点赞
            fillLikes(viewHolder.insideLayout, shareCommand);
            // 填充内壳的评论
            fillComments(viewHolder.insideLayout, shareCommand);

        } else {
            // 没有评论没有赞的时候，整个内壳都不显示
            viewHolder.insideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most five comments until the post is expanded. For example, with 8 comments and
     * isExpandComment false, the first 5 are drawn and the load-more view appears; after loadMore
     * sets the flag, a rebind draws all 8.
     */
    private void fillComments(View parent, ShareCommand shareCommand) {

        List<ShareCommentCommand> comments = shareCommand.getComments();
        List<ShareCommentCommand> showComments = comments;

        LinearLayout commentsView = (LinearLayout) parent.findViewById(R.id.layout_comments);
        View loadView = parent.findViewById(R.id.load_more);

        if (comments == null || comments.isEmpty()) {
            commentsView.setVisibility(View.GONE);
            loadView.setVisibility(View.GONE);

        } else {
            commentsView.setVisibility(View.VISIBLE);

            if (comments.size() > 5 && !shareCommand.isExpandComment()) {
                loadView.setVisibility(View.VISIBLE);
                loadView.setOnClickListener(this);

                // subList is a view of the post's own list, not a copy, so only the first five
                // render while the full list stays on the model.
                showComments = comments.subList(0, 5);

            } else {
                loadView.setVisibility(View.GONE);
            }
            fillComments(shareCommand, commentsView, showComments);
            // The tags are set only when the button shows, which gives loadMore the exact
            // container and post to expand.
            if (loadView.getVisibility() == View.VISIBLE) {
                loadView.setTag(R.id.tag_key_first, commentsView);
                loadView.setTag(R.id.tag_key_second, shareCommand);
            }
        }

    }

    /**
     * Clears the container first, because recycled rows still hold the comment views of their
     * previous post. A comment with no byAuthor is a plain comment; otherwise it is rendered as a
     * reply.
     */
    private void fillComments(ShareCommand shareCommand, LinearLayout commentsView, List<ShareCommentCommand> showComments) {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        commentsView.removeAllViews();
        SpannableStringBuilder commentString;
        for (ShareCommentCommand comment : showComments) {
            TextView commentView = (TextView) mInflater.inflate(R.layout.item_share_comment, null);
            // showReplyDialog reads these two tags back to learn whom to reply to and on which
            // post.
            commentView.setTag(R.id.tag_key_first, comment.getAuthor());
            commentView.setTag(R.id.tag_key_second, shareCommand);

            if (comment.getByAuthor() == null) {
                commentString = getCommentString(comment.getAuthor(), comment.getCommentContent(), commentView);
            } else {
                commentString = getReplyString(comment.getAuthor(), comment.getByAuthor(), comment.getCommentContent(), commentView);
            }

            commentView.setText(commentString);
            // LinkMovementMethod is what makes the clickable name spans respond to touches inside
            // the TextView.
            commentView.setMovementMethod(LinkMovementMethod.getInstance());
            commentView.setOnClickListener(this);

            commentsView.addView(commentView);

        }
    }

    /**
     * Changes the post's favorites list in place, moving the current user to the front if found.
     * The search matches through the list's equals comparison on LikeUserWrapperCommand, so that
     * is where "self" is recognised.
     */
    private void fillLikes(View parent, ShareCommand shareCommand) {
        List<LikeUserWrapperCommand> likePeople = shareCommand.getFavorites();
        View likeView = parent.findViewById(R.id.layout_inside_like);
        if (likePeople == null || likePeople.isEmpty()) {
            likeView.setVisibility(View.GONE);
        } else {
            likeView.setVisibility(View.VISIBLE);
            List<RoundCornerImageView> avatarViews = new ArrayList<RoundCornerImageView>();
            LinearLayout likesView = (LinearLayout) parent.findViewById(R.id.layout_like_user);
            LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int imageSize = activity.dpToPx(R.dimen.ui_size_avatar_medium);
            int imageGap = activity.dpToPx(R.dimen.ui_margin_b);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);

            LikeUserWrapperCommand self = new LikeUserWrapperCommand();
            self.setAuthor(PropertyApplication.currentUser);

            // Removing and reinserting at index 0 makes the viewer's own avatar come first, so it
            // falls inside the maxLikeCount cap.
            if (likePeople.contains(self)) {
                likePeople.remove(self);
                likePeople.add(0, self);
            }

            for (LikeUserWrapperCommand userCommand : likePeople) {
                RoundCornerImageView imageView = (RoundCornerImageView) mInflater.inflate(R.layout.avatar_medium, null);
                imageView.setTag(userCommand.getAuthor().getId());
                imageView.setLayoutParams(layoutParams);
                imageView.setOnClickListener(this);
                String imagePath = StringUtils.getPicturePath(userCommand.getAuthor().getAvatarPath());
                setAvatar(imageView, imagePath);
                avatarViews.add(imageView);
                // Stops once maxLikeCount avatars exist; with a cap of 10 and 14 likers, only the
                // first 10 are built.
                if (avatarViews.size() == maxLikeCount) {
                    break;
                }
            }

            ViewUtils.addViews(activity, likesView, avatarViews, imageSize, 3, imageGap);

            // The larger of the local list size and the server count is shown. For example, 3
            // loaded likers with a count of 5 shows 5, and after a local like makes the list 4
            // while the count is still 3, it shows 4.
            int likeCount = likePeople.size() > shareCommand.getLikeCount() ? likePeople.size() : shareCommand.getLikeCount();
            String suffixText = String.format(getString(R.string.label_suffix_like), likeCount);
            ((TextView) parent.findViewById(R.id.like_suffix)).setText(suffixText);
        }
    }

    /**
     * An empty path gets the default avatar, a cached bitmap is set at once, and anything else
     * goes to ImageUtils.loadImage with the cache and avatar options.
     */
    private void setAvatar(ImageView imageView, String imagePath) {
        if (!StringUtils.hasText(imagePath)) {
            imageView.setImageResource(R.drawable.pic_default_avatar);
        } else if (bitmapCache.get(imagePath) != null) {
            imageView.setImageBitmap(bitmapCache.get(imagePath));
        } else {
            ImageUtils.loadImage(bitmapCache, imageLoader, avatarOptions, imageView, imagePath);
        }
    }

    public void setScrollState(int scrollState) {
        this.scrollState = scrollState;
    }

    /**
     * Each image view carries the full path list and its own position, so a tap can open the
     * gallery at that picture. For duplicate paths indexOf returns the first match, so those taps
     * open at the earlier copy.
     */
    private void fillImages(LinearLayout imagesLayout, List<String> imagePaths) {
        List<ImageView> imageViews = new ArrayList<ImageView>();
        imagesLayout.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (String imagePath : imagePaths) {
            ImageView imageView = (ImageView) mInflater.inflate(R.layout.image, null);
            imageView.setLayoutParams(imageParams);

            imageView.setTag(R.id.tag_key_first, imagePaths);
            imageView.setTag(R.id.tag_key_second, imagePaths.indexOf(imagePath));
            imageView.setOnClickListener(this);
            // set image
            String path = StringUtils.getPicturePath(imagePath);
            // The cache is checked with the resolved path, the same key that is handed to
            // loadImage.
            if (bitmapCache.get(path) != null) {
                imageView.setImageBitmap(bitmapCache.get(path));
            } else {
                ImageUtils.loadImage(bitmapCache, imageLoader, imageOptions, imageView, path);
            }

            imageViews.add(imageView);
        }

        ViewUtils.addViews(activity, imagesLayout, imageViews, imageParams.width, 3);
    }

    private String getString(int rid) {
        return activity.getString(rid);
    }

    /**
     * Resets every header field and every tag on each bind, including the tags that onClick reads
     * for container, avatar, like and comment taps.
     */
    private void setOutside(ViewHolder viewHolder, final ShareCommand shareCommand) {

        viewHolder.shareContainer.setTag(shareCommand);
        viewHolder.shareContainer.setOnClickListener(this);

        String avatarPath = StringUtils.getPicturePath(shareCommand.getAuthorAvatarPath());
        setAvatar(viewHolder.posterAvatarView, avatarPath);
        viewHolder.posterAvatarView.setTag(shareCommand.getAuthorId());

        String poster = FriendListUtils.getDisplayName(shareCommand.getAuthorNickname(), shareCommand.getAuthorId());
        viewHolder.posterView.setText(poster);

        // The post must have a creation date, since its time is read here without a null check.
        String time = TimeUtil.formatTime(activity, shareCommand.getDateCreated().getTime());
        viewHolder.timeView.setText(time);

        viewHolder.messageView.setText(shareCommand.getContent());

        // Image views are cleared when the post has no paths; otherwise fillImages replaces them,
        // so no old pictures remain.
        if (!ListUtils.isEmpty(shareCommand.getPaths())) {
            fillImages(viewHolder.imagesLayout, shareCommand.getPaths());
        } else {
            viewHolder.imagesLayout.removeAllViews();
        }

        if (StringUtils.hasText(shareCommand.getAddress())) {
            viewHolder.addressLayout.setVisibility(View.VISIBLE);
            ((TextView) viewHolder.addressLayout.findViewById(R.id.address)).setText(shareCommand.getAddress());
        } else {
            viewHolder.addressLayout.setVisibility(View.GONE);
        }

        String tag = shareCommand.getTag();
        if (StringUtils.hasText(tag)) {
            viewHolder.tagView.setVisibility(View.VISIBLE);
            viewHolder.tagView.setText(tag);
        } else {
            viewHolder.tagView.setVisibility(View.GONE);
        }

        ((TextView) viewHolder.likeLayout.findViewById(R.id.label_like)).setText(shareCommand.isLiked() ? getString(R.string.label_liked) : getString(R.string.label_like));
        // The like button carries both the holder and the post, so updateShare can redraw this row
        // without a full notifyDataSetChanged.
        viewHolder.likeLayout.setTag(R.id.tag_key_first, viewHolder);
        viewHolder.likeLayout.setTag(R.id.tag_key_second, shareCommand);
        viewHolder.commentLayout.setTag(shareCommand);

    }

    /**
     * Taps are routed by view id. The like and reply branches also need isClickable, which like()
     * turns off while its request is in flight.
     */
    @Override
    public void onClick(View v) {
        if (R.id.layout_like == v.getId()) {
            if (v.isClickable()) {
                like(v);
            }
        } else if (R.id.layout_comment == v.getId()) {
            showCommentDialog((ShareCommand) v.getTag());
        } else if (R.id.load_more == v.getId()) {
            loadMore(v);
        } else if (R.id.item_share_content == v.getId()) {
            if (v.isClickable()) {
                showReplyDialog(v);
            }
        } else if (R.id.image == v.getId()) {
            gallery(v);
        } else if (R.id.item_share_container == v.getId()) {
            toDetail(v);
        } else if (R.id.avatar == v.getId()) {
            toUser((String) v.getTag());
        } else if (R.id.comment == v.getId()) {

        }
    }

    private void toUser(UserCommand userCommand) {
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra(UserCommand.class.getName(), userCommand.getId());
        activity.startActivity(intent);
    }

    /**
     * The user id goes under the UserCommand class name as the extra key, and UserDetailActivity
     * reads it there.
     */
    private void toUser(String userId) {
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra(UserCommand.class.getName(), userId);
        activity.startActivity(intent);
    }

    /**
     * The post comes from the container tag that setOutside sets, and only its id is sent to the
     * detail screen.
     */
    private void toDetail(View v) {
        activity.refreshShareList(true);
        final ShareCommand shareCommand = (ShareCommand) v.getTag();
        Intent intent = new Intent(activity, ShareDetailActivity.class);
        intent.putExtra(Constant.Send.SHARE_ID, shareCommand.getId());
        activity.startActivity(intent);
    }

    private void gallery(View v) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        List<String> paths = (List<String>) v.getTag(R.id.tag_key_first);
        Integer index = (Integer) v.getTag(R.id.tag_key_second);
        // The tagged list is copied into an ArrayList so it travels as a serializable extra; LOCAL
        // false marks the paths as remote pictures.
        intent.putExtra(Constant.Send.IMAGE_PATHS, new ArrayList<String>(paths));
        intent.putExtra(Constant.Send.INDEX, index);
        intent.putExtra(Constant.Send.LOCAL, false);
        shareFragment.startActivity(intent);
    }

    /**
     * Tapping one's own comment opens the plain comment dialog for the post. Any other author gets
     * a reply dialog whose hint names them, and the reply is sent with that author attached.
     */
    private void showReplyDialog(View view) {

        UserCommand self = PropertyApplication.currentUser;

        final UserCommand author = (UserCommand) view.getTag(R.id.tag_key_first);
        final ShareCommand shareCommand = (ShareCommand) view.getTag(R.id.tag_key_second);

        if (self.getId().equals(author.getId())) {
            showCommentDialog(shareCommand);
        } else {
            String commentAuthorName = author.getNickname();
            String hint = String.format(getString(R.string.hint_comment_other), commentAuthorName);
            final CommentDialog commentDialog = new CommentDialog.Builder(activity)
                    .setHint(hint)
                    .setListener(new CommentDialog.SendListener() {
                        @Override
                        public void send(String content) {
                            comment(shareCommand, content, author);
                        }
                    })
                    .create();
            // Showing is posted to the decor view, so it runs on a later pass of the UI thread's
            // queue rather than inside the current click callback.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    commentDialog.show();
                }
            });
        }
    }

    /**
     * The expand flag is stored on the model, not just the view, so fillComments keeps the post
     * fully expanded when its row is rebound or recycled.
     */
    private void loadMore(View v) {
        v.setVisibility(View.GONE);
        LinearLayout commentsLayout = (LinearLayout) v.getTag(R.id.tag_key_first);
        ShareCommand shareCommand = (ShareCommand) v.getTag(R.id.tag_key_second);

        shareCommand.setExpandComment(true);

        fillComments(shareCommand, commentsLayout, shareCommand.getComments());

    }

    /**
     * A comment with a null author counts as a top-level comment on the post, not a reply.
     */
    private void showCommentDialog(final ShareCommand shareCommand) {
        final CommentDialog commentDialog = new CommentDialog.Builder(activity)
                .setHint(R.string.hint_comment_poster)
                .setListener(new CommentDialog.SendListener() {
                    @Override
                    public void send(String content) {
                        comment(shareCommand, content, null);
                    }
                })
                .create();
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                commentDialog.show();
            }
        });
    }

    /**
     * The form always carries the content and shareId. byName and byUserId are added only for
     * replies. The progress dialog shown here is dismissed in the response callback, whatever the
     * outcome.
     */
    private void comment(final ShareCommand shareCommand, final String content, final UserCommand author) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("commentContent", content));
        nameValuePairs.add(new BasicNameValuePair("shareId", shareCommand.getId()));
        if (author != null) {
            nameValuePairs.add(new BasicNameValuePair("byName", author.getNickname()));
            nameValuePairs.add(new BasicNameValuePair("byUserId", String.valueOf(author.getId())));
        }

        activity.progressDialog.show();

        SubmissionTask<HttpModel> task = new SubmissionTask<HttpModel>(activity,
                Urls.COMMENT_SHARE, HttpModel.class, nameValuePairs, null,
                new SubmissionTask.OnResponse<HttpModel>() {
                    @Override
                    public void handle(HttpModel result) {
                        activity.progressDialog.dismiss();
                        if (result.isOK()) {
                            // The local list changes only after the server accepts the comment; on
                            // failure the server message is toasted and nothing changes.
                            updateComment(shareCommand, content, author);
                        } else {
                            activity.toast(result.getMessage());
                        }
                    }
                }, true);
        task.execute();
    }

    /**
     * Finds the post by equality in the backing list and appends a comment authored by the current
     * user, creating the list if there was none. notifyDataSetChanged then redraws every row so
     * the new comment shows.
     */
    private void updateComment(final ShareCommand shareCommand, final String content, final UserCommand author) {
        ShareCommand share = data.get(data.indexOf(shareCommand));
        ShareCommentCommand shareCommentCommand = new ShareCommentCommand(PropertyApplication.currentUser, author, content);
        if (share.getComments() != null){
            share.getComments().add(shareCommentCommand);
        }else {
            List<ShareCommentCommand> comments = new ArrayList<ShareCommentCommand>();
            comments.add(shareCommentCommand);
            share.setComments(comments);
        }
        this.notifyDataSetChanged();

    }

    /**
     * Sends the inverse of the current liked state, so the same button both likes and unlikes.
     */
    private void like(final View view) {
        final ShareCommand shareCommand = (ShareCommand) view.getTag(R.id.tag_key_second);
        // httpResult post
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("shareId", shareCommand.getId()));
        nameValuePairs.add(new BasicNameValuePair("like", String.valueOf(!shareCommand.isLiked())));

        // Disabling the button until the callback runs, together with the isClickable check in
        // onClick, lets only one like request per button be pending at a time.
        view.setClickable(false);
        SubmissionTask<HttpModel> task = new SubmissionTask<HttpModel>(activity,
                Urls.LIKE_SHARE, HttpModel.class, nameValuePairs, null,
                new SubmissionTask.OnResponse<HttpModel>() {
                    @Override
                    public void handle(HttpModel result) {
                        view.setClickable(true);
                        if (result.isOK()) {
                            updateShare(view, shareCommand);
                        } else {
                            activity.toast(result.getMessage());
                        }
                    }
                }, true);
        task.execute();

    }

    /**
     * Flips the liked flag and moves the count by one in the same direction; for example, liked
     * false with count 4 becomes liked true with count 5.
     */
    private void updateShare(View view, ShareCommand shareCommand) {
        shareCommand.setLiked(!shareCommand.isLiked());
        shareCommand.setLikeCount(shareCommand.getLikeCount() + (shareCommand.isLiked() ? 1 : -1));
        LikeUserWrapperCommand self = new LikeUserWrapperCommand();
        self.setAuthor(PropertyApplication.currentUser);

        if (shareCommand.isLiked()) {
            // A new list with the current user first is built instead of adding to the old one, so
            // this also works when the post had no favorites.
            List<LikeUserWrapperCommand> likes = new ArrayList<LikeUserWrapperCommand>();
            likes.add(self);
            if (shareCommand.getFavorites() != null) {
                likes.addAll(shareCommand.getFavorites());
            }
            shareCommand.setFavorites(likes);
        } else {
            shareCommand.getFavorites().remove(self);
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag(R.id.tag_key_first);
        ((TextView) viewHolder.likeLayout.findViewById(R.id.label_like)).setText(shareCommand.isLiked() ? getString(R.string.label_liked) : getString(R.string.label_like));
        // Only this row's inside block is redrawn, using the holder stored on the like button.
        setInside(viewHolder, shareCommand);
    }

    /**
     * Builds "name:content" with a clickable span over the name, for example "Ann:hello" with the
     * span covering 0 to 3. If there is no display name, only ":" and the content are added.
     */
    private SpannableStringBuilder getCommentString(UserCommand author, String content, TextView commetView) {
        SpannableStringBuilder commentString = new SpannableStringBuilder();
        String commentAuthor = FriendListUtils.getDisplayName(author);
        if (commentAuthor != null) {
            commentString.append(commentAuthor);
            commentString.setSpan(new MyClickableSpan(activity, author, commetView), 0, commentAuthor.length(), 0);
        }

        commentString.append(":").append(content);
        return commentString;
    }

    /**
     * Builds "author回复replied:content" with one clickable span per name. Each span's start is
     * found with indexOf in the text built so far, before the colon and content are appended.
     */
    private SpannableStringBuilder getReplyString(UserCommand author, UserCommand replyedAutor, String content, TextView commetView) {
        SpannableStringBuilder replyString = new SpannableStringBuilder();
        String commentAuthor = FriendListUtils.getDisplayName(author);
        String commentedAuthor = FriendListUtils.getDisplayName(replyedAutor);

        replyString.append(commentAuthor).append("回复").append(commentedAuthor);
        int start = replyString.toString().indexOf(commentAuthor);
        replyString.setSpan(new MyClickableSpan(activity, author, commetView), start, start + commentAuthor.length(), 0);
        start = replyString.toString().indexOf(commentedAuthor);
        replyString.setSpan(new MyClickableSpan(activity, replyedAutor, commetView), start, start + commentedAuthor.length(), 0);
        replyString.append(":").append(content);
        return replyString;


    }
}
