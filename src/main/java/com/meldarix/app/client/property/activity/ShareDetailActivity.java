/*
 * Shows one share post with its author, text, images, address, tag, likes and comments, loaded
 * from the server by the share id in the launching intent; pull-down refresh repeats the same
 * request. The loaded ShareCommand is kept in a field that later actions read and change. Likes
 * and comments are applied to that local copy once the server accepts them, and setInside then
 * redraws the lower section. setOutside draws the post header and binds its click targets, and
 * onClick dispatches every click by view id. Sharing first fetches a share URL, caches it in
 * shareContent, and hands parameters to a ShareSDK platform; ShareSDK callbacks come back through
 * UIHandler to handleMessage.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.easemob.util.DensityUtil;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.LikeUserWrapperCommand;
import com.meldarix.app.client.property.command.ShareCommand;
import com.meldarix.app.client.property.command.ShareCommentCommand;
import com.meldarix.app.client.property.command.StringCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.domain.ShareApp;
import com.meldarix.app.client.property.https.CustomHttpClient;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshScrollView;
import com.meldarix.app.client.property.ui.RoundCornerImageView;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.widget.MyClickableSpan;
import com.meldarix.app.client.property.widget.dialog.CommentDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as its own click listener, ShareSDK result listener and UIHandler callback, so every one of
 * these paths runs through methods of this activity.
 */
public class ShareDetailActivity extends BaseActivity implements
        View.OnClickListener, Handler.Callback, PlatformActionListener {

    /**
     * Message codes posted by the ShareSDK callbacks and matched in handleMessage; they must stay
     * distinct from each other.
     */
    private static final int MSG_SHARE_CANCEL = 3;

    private static final int MSG_SHARE_ERROR = 4;

    private static final int MSG_SHARE_COMPLETE = 5;

    /**
     * Pull-to-refresh wrapper; fetchData(true) calls onPullDownRefreshComplete on it when the
     * response arrives, which closes the refresh header.
     */
    private PullToRefreshScrollView pullToRefreshScrollView;

    private ScrollView scrollView;

    /**
     * Null until the first successful detail response; setOutside binds the like and comment
     * listeners only after this is set, and a refresh replaces it with a fresh object.
     */
    private ShareCommand shareCommand;

    /** 下拉监听器 */
    private PullToRefreshBase.OnRefreshListener<ScrollView> pullListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // Passing true skips the progress dialog, because the pull header already shows
            // loading.
            fetchData(true);
        }

        // Left empty because pull-up loading is switched off in onCreate.
        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_detail);

        setTitleBar(false, R.string.activity_title_share_detail, RightAction.TEXT, R.string.action_share, this);
        // The share action stays hidden until setOutside finds that the current user wrote the
        // post.
        findViewById(R.id.title_bar_text_action).setVisibility(View.INVISIBLE);

        pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll);
        pullToRefreshScrollView.setPullRefreshEnabled(true);
        pullToRefreshScrollView.setPullLoadEnabled(false);
        pullToRefreshScrollView.setOnRefreshListener(pullListener);

        // The post layout is inflated into the inner ScrollView, so the whole post scrolls and can
        // be pulled down.
        scrollView = pullToRefreshScrollView.getRefreshableView();
        scrollView.setVerticalScrollBarEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_share_detail_content, null);
        scrollView.addView(view);

        // The first load uses the progress dialog rather than the pull header.
        fetchData(false);
        createShareDialog();

        // The extra is keyed by the Boolean class name; performClick runs the action's listener
        // even though the view is still invisible, so the share flow starts at once.
        boolean showShareDialog = getIntent().getBooleanExtra(Boolean.class.getName(), false);
        if (showShareDialog) {
            findViewById(R.id.title_bar_text_action).performClick();
        }
    }

    /**
     * Reads the share id from the intent on every call, so a refresh always reloads the same post.
     * On success it replaces shareCommand and redraws both sections; on failure it only toasts,
     * and the content stays hidden.
     */
    private void fetchData(final boolean refresh) {

        String shareId = getIntent().getStringExtra(Constant.Send.SHARE_ID);

        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        basicNameValuePairs.add(new BasicNameValuePair("shareId", shareId));

        // Hidden before each request, refreshes included; only a successful response shows it
        // again.
        findViewById(R.id.content).setVisibility(View.INVISIBLE);

        if (!refresh) {
            progressDialog.show();
        }
        SubmissionTask<ShareCommand.ItemResult> task = new SubmissionTask<>(
                this, Urls.SHARE_DETAILS, ShareCommand.ItemResult.class,
                basicNameValuePairs, null,
                new SubmissionTask.OnResponse<ShareCommand.ItemResult>() {
                    @Override
                    public void handle(ShareCommand.ItemResult result) {

                        // Closes whichever loading indicator this call opened: the dialog for a
                        // first load, the pull header for a refresh.
                        if (!refresh) {
                            progressDialog.dismiss();
                        } else {
                            pullToRefreshScrollView.onPullDownRefreshComplete();
                        }

                        if (result.isOK()) {
                            findViewById(R.id.content).setVisibility(View.VISIBLE);
                            shareCommand = result.getData();
                            shareCommand.setLiked();
                            setOutside();
                            setInside(false);
                        } else {
                            toast(result.getMessage());
                        }
                    }
                }, true);
        task.execute();
    }

    @Override
    public void onBackPressed() {

        // Set when this screen was opened right after submitting a share; back then restarts the
        // main screen through its static instance, if one exists, and finishes instead of using
        // the default back behaviour.
        boolean submit = getIntent().getBooleanExtra(Constant.Send.SHARE_SUBMIT, false);

        if (submit) {
            if (MainActivity.instance != null) {
                MainActivity.instance.start();
            }

            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the first share from the bundled sample list through CustomHttpClient.mock; an empty
     * sample list makes get(0) throw.
     */
    private void parseData() {

        ShareCommand.ListResult result = CustomHttpClient.mock(ShareCommand.ListResult.class,
                "sample/share_list.txt");
        shareCommand = result.getData().get(0);
    }

    /**
     * Hides the whole lower section when there are neither comments nor likes, and shows the
     * divider only when both exist. For example, 2 comments and no likes keep the section visible
     * but hide the divider. scrollToBottom is passed on to fillComments.
     */
    private void setInside(boolean scrollToBottom) {

        if (ListUtils.isEmpty(shareCommand.getComments())
                && ListUtils.isEmpty(shareCommand.getFavorites())) {
            findViewById(R.id.layout_share_inside).setVisibility(View.GONE);
        } else {

            if (ListUtils.isEmpty(shareCommand.getComments())
                    || ListUtils.isEmpty(shareCommand.getFavorites())) {
                findViewById(R.id.inside_divider).setVisibility(View.GONE);
            } else {
                findViewById(R.id.inside_divider).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.layout_share_inside).setVisibility(View.VISIBLE);

            fillLikes();
            fillComments(scrollToBottom);
        }
    }

    /**
     * Rebuilds the comment rows from scratch each time, so calling it again after a new comment
     * does not duplicate rows. Each row is tagged with its author for showReplyDialog, and it
     * becomes a reply row when the comment has a byAuthor.
     */
    private void fillComments(boolean scrollToBottom) {

        List<ShareCommentCommand> allComments = shareCommand.getComments();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_comments);

        // The load-more control is hidden on every redraw, not only when loadMore is pressed.
        findViewById(R.id.load_more).setVisibility(View.GONE);

        if (allComments != null && !allComments.isEmpty()) {
            linearLayout.setVisibility(View.VISIBLE);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            linearLayout.removeAllViews();

            for (ShareCommentCommand comment : allComments) {
                TextView textView = (TextView) inflater.inflate(R.layout.item_share_comment, null);

                textView.setTag(R.id.tag_key_first, comment.getAuthor());

                SpannableStringBuilder spannableStringBuilder;
                if (comment.getByAuthor() == null) {
                    spannableStringBuilder = getCommentString(comment.getAuthor(),
                            comment.getCommentContent(), textView);
                } else {
                    spannableStringBuilder = getReplyString(comment.getAuthor(),
                            comment.getByAuthor(), comment.getCommentContent(), textView);
                }

                textView.setText(spannableStringBuilder);

                // LinkMovementMethod is needed for the clickable name spans to receive touches.
                textView.setMovementMethod(LinkMovementMethod.getInstance());

                // The row's click is routed in onClick by the row's view id, and opens the reply
                // dialog.
                textView.setOnClickListener(this);

                linearLayout.addView(textView);
            }

            if (scrollToBottom) {
                // Posting defers the scroll until after layout, so fullScroll sees the height that
                // includes the newly added rows.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }

        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds "name:content" with a clickable span over the name only; a name "Ann" and content
     * "hi" give "Ann:hi" with the span on 0 to 3.
     */
    private SpannableStringBuilder getCommentString(UserCommand userCommand, String content,
            TextView textView) {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        String displayName = FriendListUtils.getDisplayName(userCommand);
        spannableStringBuilder.append(displayName);
        spannableStringBuilder.setSpan(new MyClickableSpan(this, userCommand, textView), 0,
                displayName.length(), 0);
        return spannableStringBuilder.append(":").append(content);
    }

    /**
     * Builds "origin回复reply:content" with a separate clickable span over each user's display name.
     */
    private SpannableStringBuilder getReplyString(UserCommand originUser, UserCommand replyUser,
            String content, TextView textView) {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        String originDisplayName = FriendListUtils.getDisplayName(originUser);
        String replyDisplayName = FriendListUtils.getDisplayName(replyUser);
        spannableStringBuilder.append(originDisplayName).append("回复").append(replyDisplayName);

        // The builder begins with the origin name, so this is 0. When both names are "Bo", the
        // text is "Bo回复Bo", and the two spans cover 0 to 2 and 4 to 6.
        int start = spannableStringBuilder.toString().indexOf(originDisplayName);
        spannableStringBuilder.setSpan(
                new MyClickableSpan(this, originUser, textView),
                start,
                start + originDisplayName.length(), 0);

        // the reply name is always the last part of the text
        start = spannableStringBuilder.toString().lastIndexOf(replyDisplayName);
        spannableStringBuilder.setSpan(
                new MyClickableSpan(this, replyUser, textView),
                start,
                start + replyDisplayName.length(), 0);

        return spannableStringBuilder.append(":").append(content);
    }

    @Override
    public void onComplete(Platform platform, int action,
            HashMap<String, Object> stringObjectHashMap) {
        // Reacts only to share actions; a Sina Weibo completion returns without posting a message,
        // so it gets no success toast.
        if (action == Platform.ACTION_SHARE) {
            if (SinaWeibo.NAME.equals(platform.getName())) {
                return;
            }
            // The result goes through UIHandler, so the toast is shown from handleMessage rather
            // than inside the SDK callback.
            UIHandler.sendEmptyMessage(MSG_SHARE_COMPLETE, ShareDetailActivity.this);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        // Posts the error message for any action type, not only shares.
        UIHandler.sendEmptyMessage(MSG_SHARE_ERROR, ShareDetailActivity.this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // Posts a cancel message, which handleMessage accepts without showing anything.
        UIHandler.sendEmptyMessage(MSG_SHARE_CANCEL, ShareDetailActivity.this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHARE_COMPLETE:
                toast(getString(R.string.toast_share_third_success));
                break;
            case MSG_SHARE_ERROR:
                toast(getString(R.string.toast_share_third_failure));
                break;
            case MSG_SHARE_CANCEL:
                break;
        }
        // Returns false for every message code, including unknown ones.
        return false;
    }

    /**
     * Shows up to getLikePeopleCount avatars of liking users, with the current user moved to the
     * front, and sets the like-count label. This reorders the favorites list held by shareCommand
     * in place.
     */
    private void fillLikes() {

        List<LikeUserWrapperCommand> likePeople = shareCommand.getFavorites();

        if (likePeople != null && !likePeople.isEmpty()) {
            findViewById(R.id.layout_inside_like).setVisibility(View.VISIBLE);

            List<RoundCornerImageView> views = new ArrayList<>();

            LinearLayout layout = (LinearLayout) findViewById(R.id.layout_like_user);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //喜欢计数
            int maxCount = getLikePeopleCount();
            //喜欢size
            int imageSize = dpToPx(R.dimen.ui_size_avatar_medium);
            //喜欢间隔
            int imageGap = dpToPx(R.dimen.ui_margin_b);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);

            // The lookup relies on LikeUserWrapperCommand equality, since the wrapper is built
            // fresh around the current user rather than taken from the list.
            LikeUserWrapperCommand self = new LikeUserWrapperCommand();
            self.setAuthor(PropertyApplication.currentUser);

            if (likePeople.contains(self)) {
                likePeople.remove(self);
                likePeople.add(0, self);
            }

            for (LikeUserWrapperCommand userCommand : likePeople) {
                RoundCornerImageView imageView = (RoundCornerImageView) inflater.inflate(
                        R.layout.avatar_medium, null);

                imageView.setOnClickListener(this);
                // Tagged with the liker's id, which onClick hands to toUser when the view id
                // matches.
                imageView.setTag(userCommand.getAuthor().getId());
                imageView.setLayoutParams(layoutParams);

                String picturePath = StringUtils.getPicturePath(userCommand.getAuthor()
                        .getAvatarPath());

                imageLoader.displayImage(picturePath, imageView, defaultPictureOptions);

                views.add(imageView);

                // Stops once the cap is reached. Views hold at least one item at this check, so a
                // cap of zero or less never matches and every liker is added.
                if (views.size() == maxCount) {
                    break;
                }
            }

            ViewUtils.addViews(this, layout, views, imageSize, Gravity.LEFT, imageGap);

            // Shows the larger of the list size and the server count, which a local like or unlike
            // moves by one. A list of 3 with a server count of 2 shows 3.
            int count = likePeople.size() > shareCommand
                    .getLikeCount() ? likePeople.size() : shareCommand
                    .getLikeCount();
            // The chosen count is put into the label_suffix_like format string.
            String text = String.format(getString(R.string.label_suffix_like), count);
            ((TextView) findViewById(R.id.like_suffix)).setText(text);
        } else {
            findViewById(R.id.layout_inside_like).setVisibility(View.GONE);
        }
    }

    /**
     * 喜欢数量计算
     */
    private int getLikePeopleCount() {

        // Works out in pixels how many small avatars fit: the screen width minus the outer and
        // inner gaps, divided by one avatar plus one gap, truncated. For example, with edge 10,
        // gap 5, large 40 and small 30 at density 2, this gives (1080 − 170) / 70 = 13.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;

        int gapEdge = getResources().getInteger(R.integer.gap_edge);
        int gap = getResources().getInteger(R.integer.gap_nor);

        int avatarLarge = getResources().getInteger(R.integer.avatar_large);
        int avatarSmall = getResources().getInteger(R.integer.avatar_small);

        //最右点赞的右边距 + 最右点赞宽度 + 其他点赞左右边距
        int outGap = (gapEdge * 2 + gap) + avatarLarge;

        //父view的左右边距
        int inGap = gapEdge * 2;

        //消除解析误差
        int extraSpace = DensityUtil.dip2px(this, outGap + inGap);

        return (int) (((float) maxWidth - extraSpace) / DensityUtil.dip2px(this, avatarSmall + gap));
    }

    /**
     * Sizes square images for four columns: the screen width minus three spacings, two edge
     * paddings, one gap and a large avatar, divided by 4. For example, with 1080, 6, 24, 12 and
     * 96, this gives 906 / 4 = 226 px.
     */
    private LinearLayout.LayoutParams initImageSize() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;

        int edgePadding = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_e);
        int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_b);
        int gapWidth = context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);
        int avatarSize = dpToPx(R.dimen.ui_size_avatar_large);

        int columns = 4;
        int imageSize = (int) (((float) maxWidth - gapWidth * 3 - edgePadding * 2 - gap - avatarSize) / columns);

        return new LinearLayout.LayoutParams(imageSize, imageSize);
    }

    /**
     * Adds one image view per path, each tagged with the full list and its own index, so gallery
     * can open the whole set at the tapped image.
     */
    private void fillImages(LinearLayout layout, List<String> paths) {

        List<ImageView> views = new ArrayList<>();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout.LayoutParams imageLayoutParams = initImageSize();

        for (String path : paths) {
            ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);

            imageView.setLayoutParams(imageLayoutParams);
            imageView.setTag(R.id.tag_key_first, paths);
            // indexOf returns the first match, so duplicate paths all carry the index of their
            // first occurrence.
            imageView.setTag(R.id.tag_key_second, paths.indexOf(path));
            imageView.setTag(paths.indexOf(path));
            imageView.setOnClickListener(this);

            String picturePath = StringUtils.getPicturePath(path);
            imageLoader.displayImage(picturePath, imageView, defaultPictureOptions);
            views.add(imageView);
        }

        ViewUtils.addViews(this, layout, views, imageLayoutParams.width, Gravity.LEFT);
    }

    /**
     * Fills the post header from shareCommand and binds the avatar, like and comment click
     * targets; it runs again on every successful fetch.
     */
    private void setOutside() {

        String currentUserId = PropertyApplication.currentUser.getId();
        // Only the author of the post sees the share action.
        if (currentUserId.equals(shareCommand.getAuthorId())) {
            findViewById(R.id.title_bar_text_action).setVisibility(View.VISIBLE);
        }

        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        avatar.setOnClickListener(this);
        // The author id tag is what onClick passes to toUser.
        avatar.setTag(shareCommand.getAuthorId());

        String authorAvatarPath = shareCommand.getAuthorAvatarPath();

        // Uses the bundled default avatar when there is no avatar path, instead of asking the
        // image loader.
        if (!StringUtils.hasText(authorAvatarPath)) {
            avatar.setImageResource(R.drawable.pic_default_avatar);
        } else {
            imageLoader.displayImage(StringUtils.getPicturePath(authorAvatarPath), avatar,
                    avatarOptions);
        }

        ((TextView) findViewById(R.id.poster)).setText(FriendListUtils.getDisplayName(
                shareCommand.getAuthorNickname(), shareCommand.getAuthorId()));
        ((TextView) findViewById(R.id.time)).setText(TimeUtil.formatTime(this, shareCommand
                .getDateCreated().getTime()));
        ((TextView) findViewById(R.id.message)).setText(shareCommand.getContent());

        // The images row is filled only when the post has pictures.
        if (!ListUtils.isEmpty(shareCommand.getPaths())) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.images);

            fillImages(linearLayout, shareCommand.getPaths());
        }

        if (StringUtils.hasText(shareCommand.getAddress())) {
            findViewById(R.id.layout_address).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.address)).setText(shareCommand.getAddress());
        } else {
            findViewById(R.id.layout_address).setVisibility(View.GONE);
        }

        String tag = shareCommand.getTag();

        TextView tagView = (TextView) findViewById(R.id.tag);
        if (StringUtils.hasText(tag)) {
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(tag);
        } else {
            tagView.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.label_like)).setText(shareCommand.isLiked() ? getString(R.string.label_liked) : getString(R.string.label_like));

        findViewById(R.id.layout_like).setOnClickListener(this);
        findViewById(R.id.layout_comment).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {

        // isClickable guards against a second like while one is in flight, because like turns
        // clickability off until the response arrives.
        if (R.id.layout_like == v.getId()) {
            if (v.isClickable()) {
                like(v);
            }
        } else if (R.id.layout_comment == v.getId()) {
            showCommentDialog();
        } else if (R.id.load_more == v.getId()) {
            loadMore(v);
        }
        else if (R.id.item_share_content == v.getId()) {
            if (v.isClickable()) {
                showReplyDialog(v);
            }
        }
        else if (R.id.image == v.getId()) {
            gallery(v);
        } else if (R.id.avatar == v.getId()) {
            toUser((String) v.getTag());
        } else if (R.id.title_bar_text_action == v.getId()) {

            // Reuses the cached share URL; without one, fetchShareUrl loads it and then opens the
            // dialog.
            if (shareContent != null) {
                shareDialog.show();
            } else {
                fetchShareUrl();
            }
        }
    }

    /**
     * Fills shareContent from the post and shares it on the chosen platform, then calls the base
     * implementation. It relies on shareContent already being set, which fetchShareUrl does before
     * the share dialog is first shown.
     */
    @Override
    protected final void share(ShareApp shareApp) {

        shareContent.text = shareCommand.getContent();
        // Uses the app logo as the image, unless the post has pictures, in which case the large
        // version of the first one is used.
        shareContent.path = Urls.IMAGE_LOGO;

        if (!ListUtils.isEmpty(shareCommand.getPaths())) {
            shareContent.path = StringUtils.getBigPicturePath(shareCommand.getPaths().get(0));
        }

        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle("陌邻-拍照分享");
        sp.setTitleUrl(shareContent.url);//网友点进链接后，可以看到分享的详细内容的url

        String appName = getString(R.string.app_name);
        String appLink = shareContent.url;
        // The text combines the app name, the post text and the share link, following the
        // label_share_content format.
        String text = getString(R.string.label_share_content, appName, shareContent.text, appLink);

        sp.setText(text);
        sp.setImageUrl(shareContent.path);
        sp.setShareType(2);

        Platform plat = ShareSDK.getPlatform(shareApp.getPlatformName());
        plat.share(sp);
        super.share(shareApp);
    }

    /**
     * Requests the share URL for the intent's share id. On success it caches the URL in a new
     * ShareContent and opens the dialog; on failure shareContent stays null, so the next tap asks
     * again.
     */
    private void fetchShareUrl() {

        String shareId = getIntent().getStringExtra(Constant.Send.SHARE_ID);

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("shareId", shareId));

        progressDialog.show();

        SubmissionTask<StringCommand.ItemResult> task = new SubmissionTask<>(
                this, Urls.SHARE_URL, StringCommand.ItemResult.class,
                params, null,
                new SubmissionTask.OnResponse<StringCommand.ItemResult>() {
                    @Override
                    public void handle(StringCommand.ItemResult result) {
                        progressDialog.dismiss();
                        if (result.isOK()) {
                            shareContent = new ShareContent();
                            shareContent.url = result.getData();

                            shareDialog.show();
                        } else {
                            toast(result.getMessage());
                        }
                    }
                }, true);
        task.execute();
    }

    /**
     * A tap on one of the user's own comments opens a plain comment on the post. A tap on anyone
     * else's opens a reply whose hint names that author, and the author is passed to comment as
     * the reply target.
     */
    private void showReplyDialog(View view) {
        UserCommand self = PropertyApplication.currentUser;
        final UserCommand author = (UserCommand) view.getTag(R.id.tag_key_first);

        if (self.getId().equals(author.getId())) {
            showCommentDialog();
        } else {
            String commentAuthorName = author.getNickname();
            final String hint = String.format(getString(R.string.hint_comment_other),
                    commentAuthorName);

            final CommentDialog commentDialog = new CommentDialog.Builder(this)
                    .setHint(hint)
                    .setListener(new CommentDialog.SendListener() {
                        @Override
                        public void send(String content) {
                            comment(content, author);
                        }
                    })
                    .create();

            // Posting to the decor view shows the dialog on a later pass of the message loop,
            // after the current click has finished.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    commentDialog.show();
                }
            });
        }
    }

    private void toUser(String userId) {
        Intent intent = new Intent(this, UserDetailActivity.class);
        // The user id travels under the UserCommand class name key.
        intent.putExtra(UserCommand.class.getName(), userId);
        startActivity(intent);
    }

    private void gallery(View v) {

        Intent intent = new Intent(this, GalleryActivity.class);
        List<String> paths = (List<String>) v.getTag(R.id.tag_key_first);
        Integer index = (Integer) v.getTag(R.id.tag_key_second);
        // The tagged list is copied into an ArrayList for the extra, along with the index that
        // fillImages stored.
        intent.putExtra(Constant.Send.IMAGE_PATHS, new ArrayList<>(paths));
        intent.putExtra(Constant.Send.INDEX, index);
        intent.putExtra(Constant.Send.LOCAL, false);
        startActivity(intent);
    }

    private void replyComment(UserCommand author) {

        String commentAuthorName = author.getNickname();
        final String hint = String.format(getString(R.string.hint_comment_other),
                commentAuthorName);

        final CommentDialog commentDialog = new CommentDialog.Builder(this)
                .setHint(hint)
                .setListener(new CommentDialog.SendListener() {
                    @Override
                    public void send(String content) {
                        testDebug(content);
                    }
                })
                .create();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                commentDialog.show();
            }
        });
    }

    /**
     * Marks the comments as expanded and redraws them, scrolling to the bottom so the extra
     * comments come into view.
     */
    private void loadMore(View v) {
        v.setVisibility(View.GONE);

        shareCommand.setExpandComment(true);

        fillComments(true);
    }

    /**
     * Opens a comment on the post itself; passing a null author means no reply target is sent.
     */
    private void showCommentDialog() {

        final CommentDialog commentDialog = new CommentDialog.Builder(this)
                .setHint(R.string.hint_comment_poster)
                .setListener(new CommentDialog.SendListener() {
                    @Override
                    public void send(String content) {
                        comment(content, null);
                    }
                })
                .create();

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                commentDialog.show();
            }
        });
    }

    /**
     * Posts the comment, plus the target's nickname and id when it is a reply. On success the
     * comment is added locally through updateComment instead of reloading the post.
     */
    private void comment(final String content, final UserCommand author) {

        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
        basicNameValuePairs.add(new BasicNameValuePair("commentContent", content));
        basicNameValuePairs.add(new BasicNameValuePair("shareId", shareCommand.getId()));

        if (author != null) {
            basicNameValuePairs.add(new BasicNameValuePair("byName", author.getNickname()));
            basicNameValuePairs.add(new BasicNameValuePair("byUserId",
                    String.valueOf(author.getId())));
        }

        progressDialog.show();

        SubmissionTask<HttpModel> task = new SubmissionTask<>(this,
                Urls.COMMENT_SHARE, HttpModel.class,
                basicNameValuePairs, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel result) {
                progressDialog.dismiss();

                if (result.isOK()) {
                    updateComment(content, author);
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        task.execute();
    }

    /**
     * Appends the new comment, written by the current user, to the local list, creating the list
     * when it is null. Then it redraws with scrolling so the new comment is visible.
     */
    private void updateComment(String content, UserCommand author) {

        ShareCommentCommand shareCommentCommand = new ShareCommentCommand(
                PropertyApplication.currentUser, author, content);

        if (shareCommand.getComments() != null) {
            shareCommand.getComments().add(shareCommentCommand);
        } else {
            List<ShareCommentCommand> comments = new ArrayList<>();
            comments.add(shareCommentCommand);
            shareCommand.setComments(comments);
        }

        setInside(true);
    }

    /**
     * Sends the opposite of the current liked flag. The view stays unclickable until the response
     * comes back, whether it succeeds or fails.
     */
    private void like(final View view) {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
        basicNameValuePairs.add(new BasicNameValuePair("shareId", shareCommand.getId()));
        basicNameValuePairs.add(new BasicNameValuePair("like", String.valueOf(!shareCommand
                .isLiked())));
        view.setClickable(false);
        SubmissionTask<HttpModel> task = new SubmissionTask<>(this,
                Urls.LIKE_SHARE, HttpModel.class,
                basicNameValuePairs, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel result) {
                view.setClickable(true);

                if (result.isOK()) {
                    updateShare();
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        task.execute();
    }

    /**
     * Flips the liked flag, moves the like count by one, and then puts the current user at the front
     * of the favorites or removes them by equals, matching fillLikes.
     */
    private void updateShare() {

        // The flag is flipped first, so the count moves in the new direction; going from not liked
        // to liked turns 4 into 5.
        shareCommand.setLiked(!shareCommand.isLiked());
        shareCommand.setLikeCount(shareCommand.getLikeCount() + (shareCommand.isLiked() ? 1 : -1));

        LikeUserWrapperCommand self = new LikeUserWrapperCommand();
        self.setAuthor(PropertyApplication.currentUser);

        if (shareCommand.isLiked()) {
            // Builds a new list with the user first and the previous favorites after, so fillLikes
            // shows the user's avatar at the front.
            List<LikeUserWrapperCommand> likes = new ArrayList<>();
            likes.add(self);

            if (shareCommand.getFavorites() != null) {
                likes.addAll(shareCommand.getFavorites());
            }
            shareCommand.setFavorites(likes);
        } else {
            shareCommand.getFavorites().remove(self);
        }

        ((TextView) findViewById(R.id.label_like)).setText(shareCommand.isLiked() ? getString(R.string.label_liked) : getString(R.string.label_like));

        // Redraws the lower section without scrolling, so the likes row and its count reflect the
        // toggle.
        setInside(false);
    }
}
