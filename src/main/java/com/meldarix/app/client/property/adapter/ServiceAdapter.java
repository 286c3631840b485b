/*
 * Binds a list of ShareCommand posts into feed rows: an author header, text, picture thumbnails,
 * and an inner block of liker avatars and comments. Avatars and pictures come from an LruCache
 * keyed by resolved path, which the image loader's completion callback fills. Uncached post
 * pictures are fetched only while the scroll state passed to setScrollState is idle. All clicks go
 * through one onClick, which picks a branch by view id and reads the row's data back from tags set
 * while binding. Sending a comment posts it with SubmissionTask, and on success the comment is
 * added locally and the list is redrawn.
 */
package com.meldarix.app.client.property.adapter;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.GalleryActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.command.LikeUserWrapperCommand;
import com.meldarix.app.client.property.command.ShareCommand;
import com.meldarix.app.client.property.command.ShareCommentCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.RoundCornerImageView;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.widget.MyClickableSpan;
import com.meldarix.app.client.property.widget.dialog.CommentDialog;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ServiceAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * addData with refresh set makes the caller's list this field, so both then share one list.
     */
    private List<ShareCommand> data = new ArrayList<ShareCommand>();
    private BaseActivity activity;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions avatarOptions;
    /**
     * Caps how many liker avatars a row shows; the like count text still uses the full list size.
     */
    private int maxLikeCount;
    private LinearLayout.LayoutParams imageParams;
    /**
     * Starts idle. It gates only post pictures in fillImages; avatars load whatever the state.
     */
    private int scrollState;
    private LruCache<String, Bitmap> bitmapCache;

    public ServiceAdapter(BaseActivity activity, int maxLikeCount,
            LinearLayout.LayoutParams imageParams) {
        this.activity = activity;
        this.imageLoader = activity.getImageLoader();
        this.imageOptions = activity.getDefaultPictureOptions();
        this.avatarOptions = activity.getAvatarOptions();
        this.maxLikeCount = maxLikeCount;
        this.imageParams = imageParams;
        this.scrollState = OnScrollListener.SCROLL_STATE_IDLE;

        // The cache limit is one eighth of the heap limit in kilobytes. Example: a 256 MB limit
        // gives 262144 KB, so 32768 is passed.
        final int maxMemorySize = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemorySize / 8;
        this.bitmapCache = ImageUtils.bitmapCache(cacheSize);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareCommand item = data.get(position);
        ViewHolder holder = null;
        // A row is inflated, looked up and given listeners only once; recycled rows reuse the
        // holder stored in the view's tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_share_outside, null);

            holder = new ViewHolder();
            holder.shareContainer = convertView
                    .findViewById(R.id.item_share_container);
            holder.posterAvatarView = (RoundCornerImageView) convertView
                    .findViewById(R.id.avatar);
            holder.posterView = (TextView) convertView
                    .findViewById(R.id.poster);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.messageView = (TextView) convertView
                    .findViewById(R.id.message);
            holder.imagesLayout = (LinearLayout) convertView
                    .findViewById(R.id.images);
            holder.commentLayout = (LinearLayout) convertView
                    .findViewById(R.id.layout_comment);
            holder.insideLayout = (LinearLayout) convertView
                    .findViewById(R.id.layout_share_inside);
            holder.commentLayout.setOnClickListener(this);
            holder.posterAvatarView.setOnClickListener(this);

            // Every row hides the like bar (keeping its space), the address and the tag, so this
            // is done once at inflation.
            convertView.findViewById(R.id.layout_like).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.layout_address).setVisibility(View.GONE);
            convertView.findViewById(R.id.tag).setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both parts are rebound on every call, because a recycled view may still show another
        // post.
        setOutside(holder, item);
        setInside(holder, item);
        return convertView;
    }

    public List<ShareCommand> getData() {
        return data;
    }

    /**
     * With refresh the given list replaces the current one by reference; otherwise its items are
     * appended. Both paths redraw.
     */
    public void addData(List<ShareCommand> data, boolean refresh) {
        if (refresh) {
            this.data = data;
        } else {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * The inner block is hidden only when comments and likes are both empty. The divider shows
     * only when both are present.
     */
    private void setInside(ViewHolder holder, ShareCommand item) {
        if (ListUtils.isEmpty(item.getComments())
                && ListUtils.isEmpty(item.getFavorites())) {
            holder.insideLayout.setVisibility(View.GONE);
        } else {
            holder.insideLayout.setVisibility(View.VISIBLE);
            if (!ListUtils.isEmpty(item.getComments())
                    && !ListUtils.isEmpty(item.getFavorites())) {
                holder.insideLayout.findViewById(R.id.inside_divider)
                        .setVisibility(View.VISIBLE);
            } else {
                holder.insideLayout.findViewById(R.id.inside_divider)
                        .setVisibility(View.GONE);
            }

            fillLikes(holder.insideLayout, item);
            fillComments(holder.insideLayout, item);
        }
    }

    private void fillComments(View layout, ShareCommand item) {
        List<ShareCommentCommand> comments = item.getComments();
        List<ShareCommentCommand> commentSubList = comments;
        LinearLayout commentsView = (LinearLayout) layout
                .findViewById(R.id.layout_comments);
        View loadMore = layout.findViewById(R.id.load_more);
        if (comments == null || comments.isEmpty()) {
            commentsView.setVisibility(View.GONE);
            loadMore.setVisibility(View.GONE);
            return;
        }
        commentsView.setVisibility(View.VISIBLE);
        // More than five comments on an unexpanded post show the first five and a load-more view.
        // Example: 8 comments give 5 rows and a visible load-more. The expanded flag lives on the
        // item, so later binds show all of them.
        if ((comments.size() <= 5) || (item.isExpandComment())) {
            loadMore.setVisibility(View.GONE);
        } else {
            loadMore.setVisibility(View.VISIBLE);
            loadMore.setOnClickListener(this);
            commentSubList = comments.subList(0, 5);
        }

        fillComments(item, commentsView, commentSubList);

        // The container and the item ride on the load-more view so that loadMore can find them
        // from the click alone.
        if (loadMore.getVisibility() == View.VISIBLE) {
            loadMore.setTag(R.id.tag_key_first, commentsView);
            loadMore.setTag(R.id.tag_key_second, item);
        }
    }

    private void fillComments(ShareCommand item,
            LinearLayout commentsView, List<ShareCommentCommand> subComments) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Cleared first because a recycled row may still hold another post's comments.
        commentsView.removeAllViews();
        for (ShareCommentCommand c : subComments) {
            TextView comment = (TextView) inflater.inflate(
                    R.layout.item_share_comment, null);
            String display = FriendListUtils.getDisplayName(c.getAuthor());
            String text;
            // An author id of "0" picks the service string resource and any other id picks the
            // user one. Each gets the display name and the content, and the result is parsed as
            // HTML.
            if (c.getAuthor().getId().equals("0")) {
                text = String.format(getString(R.string.service_comment_service),
                        display,  c.getCommentContent());
            } else {
                text = String.format(getString(R.string.service_comment_user),
                    display,  c.getCommentContent());
            }
            comment.setText(Html.fromHtml(text));
            commentsView.addView(comment);
        }
    }

    private void fillLikes(View inside, ShareCommand item) {
        List<LikeUserWrapperCommand> likeUsers = item.getFavorites();
        if (likeUsers == null || likeUsers.isEmpty()) {
            inside.findViewById(R.id.layout_inside_like).setVisibility(
                    View.GONE);
            return;
        }
        inside.findViewById(R.id.layout_inside_like)
        .setVisibility(View.VISIBLE);
        List<RoundCornerImageView> avatars = new ArrayList<RoundCornerImageView>();
        LinearLayout likeUserLayout = (LinearLayout) inside
                .findViewById(R.id.layout_like_user);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int size = activity.dpToPx(R.dimen.ui_size_avatar_medium);
        int margin = activity.dpToPx(R.dimen.ui_margin_b);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        LikeUserWrapperCommand currentPerson = new LikeUserWrapperCommand();
        currentPerson.setAuthor(PropertyApplication.currentUser);
        // the current user is always shown first
        if (likeUsers.contains(currentPerson)) {
            // Found only if LikeUserWrapperCommand's equals matches this new wrapper. The item's
            // own favorites list is reordered in place, so the new order lasts across binds.
            likeUsers.remove(currentPerson);
            likeUsers.add(0, currentPerson);
        }
        for (LikeUserWrapperCommand user : likeUsers) {
            RoundCornerImageView imageView = (RoundCornerImageView) inflater.inflate(
                    R.layout.avatar_medium, null);
            imageView.setTag(user.getAuthor().getId());
            imageView.setLayoutParams(params);
            imageView.setOnClickListener(this);
            String avatarPath = StringUtils.getPicturePath(user.getAuthor().getAvatarPath());
            setAvatar(imageView, avatarPath);
            avatars.add(imageView);
            // Stops once maxLikeCount avatars are built. Example: a cap of 8 with 12 likers shows
            // 8 avatars, while the suffix still reports 12.
            if (avatars.size() == maxLikeCount) {
                break;
            }
        }
        ViewUtils.addViews(activity, likeUserLayout, avatars, size, 3, margin);
        String suffix = String.format(getString(R.string.label_suffix_like),
                likeUsers.size());
        TextView suffixView = (TextView) inside.findViewById(R.id.like_suffix);
        suffixView.setText(suffix);
    }

    /**
     * An empty path gives the default avatar and a cached bitmap is set at once. Anything else
     * goes to the image loader, which fills the cache when it finishes.
     */
    private void setAvatar(ImageView imageView, String avatarPath) {
        if (!StringUtils.hasText(avatarPath)) {
            imageView.setImageResource(R.drawable.pic_default_avatar);
        } else {
            if (bitmapCache.get(avatarPath) != null) {
                imageView.setImageBitmap(bitmapCache.get(avatarPath));
            } else {
                loadImage(avatarOptions, imageView, avatarPath);
            }
        }
    }

    public void setScrollState(int scrollState) {
        this.scrollState = scrollState;
    }

    /**
     * Rebuilds the picture row from scratch. Each thumbnail carries the full path list and its own
     * index, which gallery reads back on click.
     */
    private void fillImages(LinearLayout layout, List<String> paths) {
        List<ImageView> imageViews = new ArrayList<ImageView>();
        layout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (String path : paths) {
            ImageView imageView = (ImageView) inflater.inflate(R.layout.image,
                    null);
            imageView.setLayoutParams(imageParams);
            imageView.setTag(R.id.tag_key_first, paths);
            // indexOf returns the first match, so a path listed twice gives both thumbnails the
            // first index.
            imageView.setTag(R.id.tag_key_second, paths.indexOf(path));
            imageView.setOnClickListener(this);

            String imagePath = StringUtils.getPicturePath(path);

            // The key is the resolved path, the same string loadImage passes to displayImage and
            // gets back as imageUri when it stores the result, so later binds find it.
            if (bitmapCache.get(imagePath) != null) {
                imageView.setImageBitmap(bitmapCache.get(imagePath));
            } else {
                // only load from the network while the list is not scrolling
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    // While scrolling, an uncached thumbnail stays blank until the row is bound
                    // again.
                    loadImage(imageOptions, imageView,
                            imagePath);
                }
            }
            imageViews.add(imageView);
        }
        ViewUtils.addViews(activity, layout, imageViews, imageParams.width, 3);
    }

    /**
     * Only completion does anything: it stores the bitmap in the cache under its URI. Failures,
     * cancellation and progress are ignored.
     */
    private void loadImage(DisplayImageOptions options, ImageView imageView, String path) {
        imageLoader.displayImage(path, imageView,
                options, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        bitmapCache.put(imageUri, loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                }, new ImageLoadingProgressListener() {

                    @Override
                    public void onProgressUpdate(String imageUri,
                            View view, int current, int total) {

                    }
                });
    }

    private String getString(int rid) {
        return this.activity.getString(rid);
    }

    /**
     * The avatar's tag is the author id for toUser. The comment bar's tag is the item for
     * showCommentDialog. The picture row is emptied when the post has no paths.
     */
    private void setOutside(ViewHolder holder, ShareCommand item) {
        String avatarPath = StringUtils.getPicturePath(item.getAuthorAvatarPath());
        setAvatar(holder.posterAvatarView, avatarPath);
        holder.posterAvatarView.setTag(item.getAuthorId());
        holder.posterView.setText(FriendListUtils.getDisplayName(
                item.getAuthorNickname(),
                item.getAuthorId()));
        holder.timeView.setText(TimeUtil.formatTime(activity, item
                .getDateCreated().getTime()));
        holder.messageView.setText(item.getContent());

        if (!ListUtils.isEmpty(item.getPaths())) {
            fillImages(holder.imagesLayout, item.getPaths());
        } else {
            holder.imagesLayout.removeAllViews();
        }
        holder.commentLayout.setTag(item);
    }

    /**
     * Each branch reads what binding stored on the clicked view; ids with no action fall through.
     */
    @Override
    public void onClick(View v) {
        if (R.id.layout_comment == v.getId()) {
            showCommentDialog((ShareCommand) v.getTag());
        } else if (R.id.load_more == v.getId()) {
            loadMore(v);
        } else if (R.id.item_share_content == v.getId()) {
        } else if (R.id.image == v.getId()) {
            gallery(v);
        } else if (R.id.avatar == v.getId()) {
            // Avatar views carry the author id string as their tag, set in setOutside and fillLikes.
            toUser((String) v.getTag());
        } else if (R.id.comment == v.getId()) {
        }
    }

    private void toUser(String userId) {
        Intent intent = new Intent(activity, UserDetailActivity.class);
        intent.putExtra(UserCommand.class.getName(), userId);
        activity.startActivity(intent);
    }

    /**
     * The paths are copied into an ArrayList because Intent extras accept the concrete
     * Serializable list, not the List type.
     */
    private void gallery(View view) {
        Intent intent = new Intent(activity, GalleryActivity.class);
        @SuppressWarnings("unchecked")
        List<String> paths = (List<String>) view.getTag(R.id.tag_key_first);
        Integer index = (Integer) view.getTag(R.id.tag_key_second);
        intent.putExtra(Constant.Send.IMAGE_PATHS, new ArrayList<String>(paths));
        intent.putExtra(Constant.Send.INDEX, index);
        intent.putExtra(Constant.Send.LOCAL, false);
        activity.startActivity(intent);
    }

    /**
     * Expects the view to carry the comment author and the post in its tags. Replying to yourself
     * opens the plain poster dialog; otherwise the hint names the other user and the send passes
     * them on as the reply target.
     */
    private void showReplyDialog(View view) {
        UserCommand currentUser = PropertyApplication.currentUser;
        final UserCommand author = (UserCommand) view
                .getTag(R.id.tag_key_first);
        final ShareCommand shareCommand = (ShareCommand) view
                .getTag(R.id.tag_key_second);
        if (currentUser.getId().equals(author.getId())) {
            showCommentDialog(shareCommand);
        } else {
            String commentAuthorName = author.getNickname();
            final String hint = String.format(
                    getString(R.string.hint_comment_other), commentAuthorName);
            final CommentDialog commentDialog = new CommentDialog.Builder(
                    activity)
                    .setHint(hint)
                    .setListener(new CommentDialog.SendListener() {
                        @Override
                        public void send(String text) {
                            comment(shareCommand, text, author);
                        }
                    }).create();
            // The show call is posted to the decor view, so it runs on a later pass of the UI
            // thread's message queue instead of inside the current click.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    commentDialog.show();
                }
            });
        }
    }

    /**
     * Hides itself and marks the item expanded, so rebinds keep all comments. It then refills just
     * this container with the full list without redrawing the whole list.
     */
    private void loadMore(View v) {
        v.setVisibility(View.GONE);
        LinearLayout commentsLayout = (LinearLayout) v
                .getTag(R.id.tag_key_first);
        ShareCommand item = (ShareCommand) v.getTag(R.id.tag_key_second);
        item.setExpandComment(true);
        fillComments(item, commentsLayout,
                item.getComments());
    }

    private void showCommentDialog(final ShareCommand shareCommand) {
        final CommentDialog commentDialog = new CommentDialog.Builder(activity)
                .setHint(R.string.hint_comment_poster)
                .setListener(new CommentDialog.SendListener() {
                    @Override
                    public void send(String text) {
                        comment(shareCommand, text, null);
                    }
                }).create();
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                commentDialog.show();
            }
        });
    }

    /**
     * byName and byUserId are sent only when replying to someone; neighborId is the post's id. On
     * success the comment is added locally; otherwise the server's message is shown as a toast.
     */
    private void comment(final ShareCommand shareCommand, final String text,
            final UserCommand author) {
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("commentContent", text));
        nameValuePairs.add(new BasicNameValuePair("neighborId", shareCommand
                .getId()));
        if (author != null) {
            nameValuePairs.add(new BasicNameValuePair("byName", author
                    .getNickname()));
            nameValuePairs.add(new BasicNameValuePair("byUserId", String
                    .valueOf(author.getId())));
        }

        SubmissionTask<HttpModel> task =
                new SubmissionTask<HttpModel>
                (activity, Urls.COMMENT_SERVICE, HttpModel.class, nameValuePairs, null,
                        new SubmissionTask.OnResponse<HttpModel>() {
                            @Override
                            public void handle(HttpModel result) {
                                if (result.isOK()) {
                                    updateComment(shareCommand, text, author);
                                } else {
                                    activity.toast(result.getMessage());
                                }
                            }
                        }, true);
        task.execute();
    }

    private void updateComment(ShareCommand shareCommand,
            String text, UserCommand author) {
        // The post is looked up through indexOf, which relies on ShareCommand's equals.
        ShareCommand share = data.get(data.indexOf(shareCommand));
        // The current user is the author, and the reply target is null for a top-level comment.
        ShareCommentCommand comment = new ShareCommentCommand(
                PropertyApplication.currentUser, author, text);
        if (share.getComments() != null) {
            share.getComments().add(comment);
        } else {
            List<ShareCommentCommand> comments = new ArrayList<ShareCommentCommand>();
            comments.add(comment);
            share.setComments(comments);
        }
        // The redraw shows the new comment, but on an unexpanded post with more than five comments
        // it lands past the fifth and stays hidden until expanded.
        notifyDataSetChanged();
    }

    /**
     * Flips the liked flag. A like builds a new list with the current user first and the earlier
     * likers after. An unlike removes a matching wrapper from the existing list, matched through
     * equals. Then it rebinds only the inner block of the holder stored on the view.
     */
    private void updateShare(View view, ShareCommand shareCommand) {
        ShareCommand share = data.get(data.indexOf(shareCommand));
        share.setLiked(!share.isLiked());
        LikeUserWrapperCommand currentUser = new LikeUserWrapperCommand();
        currentUser.setAuthor(PropertyApplication.currentUser);
        if (share.isLiked()) {
            List<LikeUserWrapperCommand> favorites = new ArrayList<LikeUserWrapperCommand>();
            favorites.add(currentUser);
            if (share.getFavorites() != null) {
                favorites.addAll(share.getFavorites());
            }
            share.setFavorites(favorites);
        } else {
            share.getFavorites().remove(currentUser);
        }

        ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_key_first);
        setInside(holder, share);
    }

    /**
     * The clickable span covers the whole nickname, from 0 to its length; ":" and the content
     * follow unstyled.
     */
    private SpannableStringBuilder getCommentString(UserCommand author,
            String content, TextView tv) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String nickname = FriendListUtils.getDisplayName(author);
        ssb.append(nickname);
        ssb.setSpan(new MyClickableSpan(activity, author, tv), 0,
                nickname.length(), 0);
        return ssb.append(":").append(content);
    }

    /**
     * Author name, a fixed joining word and the replied-to name are joined, then each name gets a
     * clickable span. Each span's start comes from indexOf on the text built so far, so it marks
     * the first place that name appears.
     */
    private SpannableStringBuilder getReplyString(UserCommand author,
            UserCommand by, String content, TextView tv) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String authorNickname = FriendListUtils.getDisplayName(author);
        String byNickname = FriendListUtils.getDisplayName(by);
        ssb.append(authorNickname).append("回复").append(byNickname);
        int pos = ssb.toString().indexOf(authorNickname);
        ssb.setSpan(new MyClickableSpan(activity, author, tv), pos, pos
                + authorNickname.length(), 0);

        pos = ssb.toString().indexOf(byNickname);
        ssb.setSpan(new MyClickableSpan(activity, by, tv), pos, pos
                + byNickname.length(), 0);
        return ssb.append(":").append(content);
    }

    /**
     * Holds the views looked up once per inflated row so rebinding skips findViewById.
     */
    class ViewHolder {
        View shareContainer;
        RoundCornerImageView posterAvatarView;
        TextView posterView;
        TextView timeView;
        TextView messageView;
        LinearLayout imagesLayout;
        LinearLayout commentLayout;
        LinearLayout insideLayout;
    }
}
