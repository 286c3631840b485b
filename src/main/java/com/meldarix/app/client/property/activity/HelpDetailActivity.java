/*
 * Shows one help post and its comments in a pull-to-refresh expandable list. The post is a fixed
 * header, and each comment is a group whose replies are its children. The post arrives as an
 * intent extra. Refreshing, commenting on the post, replying to a comment and marking a comment
 * solved all go through submit(), which replaces helpCommand with the server's copy and rebuilds
 * the adapter. Avatars and post pictures go through the image loader, and each finished bitmap is
 * stored in an LruCache keyed by its full path, so later lookups can skip the loader.
 */
package com.meldarix.app.client.property.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.HelpCommentAdapter;
import com.meldarix.app.client.property.command.CommentCommand;
import com.meldarix.app.client.property.command.HelpCommand;
import com.meldarix.app.client.property.domain.User;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshExpandableListView;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.widget.dialog.CommentDialog;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelpDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        HelpCommentAdapter.ReplyListener {
    /**
     * Starts as the post from the intent extra and is replaced by the post returned with every
     * successful submit() response.
     */
    private HelpCommand helpCommand;
    /**
     * Keyed by the full picture path that the image loader reports when a load completes.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private ExpandableListView listView;
    private HelpCommentAdapter adapter;
    private View headerView;
    /**
     * Shared by every post thumbnail. It is built once by initImageSize before the header is
     * filled.
     */
    private ViewGroup.LayoutParams imageLayoutParams;
    private PullToRefreshExpandableListView mPullListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh_expandable_list);
        setTitleBar(getString(R.string.activity_title_help_detail));

        // This has to run before initListView, because fillImages in the header uses
        // imageLayoutParams.
        initImageSize(this);
        // The heap limit is divided by 1024, and an eighth of the result is the cache size. For
        // example, 268435456 bytes gives 262144, and 262144 / 8 = 32768.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        bitmapCache=ImageUtils.bitmapCache(cacheSize);
        helpCommand = (HelpCommand) getIntent().getSerializableExtra(HelpCommand.class.getName());
        // When the post carries no author, the current user's nickname and avatar are used.
        // PropertyApplication.currentUser must therefore be set at this point, or this throws a
        // NullPointerException.
        if(helpCommand.getAuthor()==null){
            User author=new User();
            author.setNickname(PropertyApplication.currentUser.getNickname());
            author.setAvatarPath(PropertyApplication.currentUser.getAvatarPath());
            helpCommand.setAuthor(author);
        }
        initListView();
        // The reply button comments on the post itself, through reply() with no arguments.
        findViewById(R.id.reply).setOnClickListener(this);
    }
    private void initImageSize(BaseActivity context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int maxWidth = dm.widthPixels;
        int leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.share_left_margin);
        int rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_c);
        int gapWidth=context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);
        int columns=4;
        // Four square thumbnails and three gaps share the width left after both margins. For
        // example, width 1080, gap 8 and margins 16 and 16 give (1080 − 24 − 32) / 4 = 256 pixels.
        // The float division result is truncated.
        int imageSize = (int) ((maxWidth - gapWidth * (columns - 1) - leftMargin
                - rightMargin) / (float) columns);
        imageLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
    }
    private void initListView() {
        mPullListView = (PullToRefreshExpandableListView) findViewById(R.id.list_view);
        // Only pull-down refresh is active. Pull-up and scroll loading are switched off, which is
        // why onPullUpToRefresh is empty.
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setScrollLoadEnabled(false);
        mPullListView.setOnRefreshListener(refreshListener);

        listView = mPullListView.getRefreshableView();
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setSelector(R.drawable.bg_list);
        listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.ui_size_one_dp));
        listView.setGroupIndicator(null);
        // Returning true consumes every group click, so taps never collapse or expand a comment.
        // Expansion is set only by showComments.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // The header is added before any adapter is set, which older ListView versions require.
        setHeader();
        showComments();
    }
    private void showComments() {
        // A new adapter is built from the current helpCommand each time, so after a server reply
        // the list shows the new comments.
        adapter = new HelpCommentAdapter(this, helpCommand.getCommandList(),
                this, getImageLoader(), avatarOptions);
        listView.setAdapter(adapter);
        int commentSize = helpCommand.getCommandList().size();
        if (commentSize > 0) {
            for (int i = 0; i < commentSize; i++) {
                // Only comments that have replies are expanded. For example, reply counts 0, 2 and
                // 1 expand groups 1 and 2.
                if (helpCommand.getCommandList().get(i).getCommentCommands().size() > 0)
                    listView.expandGroup(i);
            }
        }
    }
    /**
     * A refresh re-requests the post from Urls.HELP_DETAIL. submit() adds the post id.
     */
    private void onload() {
        submit(new SubmissionTask.Builder<HelpCommand.ItemResult>(this).setUrl(Urls.HELP_DETAIL));
    }

    /**
     * Sends the help post's id with the builder's call and shows the post that the server answers,
     * ending a pull-down.
     */
    private void submit(SubmissionTask.Builder<HelpCommand.ItemResult> builder) {
        // Every call also sends the post's "id", whatever the URL. On success only the header's
        // comment count is refreshed, while the poster, text, time and pictures stay from the
        // first load. The pull-down indicator is also ended here when the call came from a reply
        // or a solve.
        builder.setClass(HelpCommand.ItemResult.class).setParams("id", helpCommand.getId())
                .setOnResponse(new SubmissionTask.OnResponse<HelpCommand.ItemResult>() {
                    @Override
                    public void handle(HelpCommand.ItemResult result) {
                        mPullListView.onPullDownRefreshComplete();
                        if (result.isOK()) {
                            helpCommand = result.getData();
                            ((TextView) headerView.findViewById(R.id.comment_count)).setText(String.valueOf(helpCommand.getCommandList().size()));
                            showComments();
                        } else {
                            toast(result.getMessage());
                        }
                    }
                }).build().execute();
    }
    private final PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {

            // The runnable only posts onload() to the list view, so the request itself is started
            // on the view's main thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            onload();
                        }
                    });
                }
            });
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        }
    };
    /**
     * An empty path shows the default avatar. Otherwise a cached bitmap is used directly, or the
     * image is fetched with the avatar options.
     */
    private void setAvatar(ImageView imageView, String avatarPath) {

        if (!StringUtils.hasText(avatarPath)) {
            imageView.setImageResource(R.drawable.pic_default_avatar);
            return;
        }
        String path = StringUtils.getPicturePath(avatarPath);
        // The key is the same full path that loadImage passes to the loader, so bitmaps stored in
        // onLoadingComplete are found here.
        if(bitmapCache.get(path)!=null){
            imageView.setImageBitmap(bitmapCache.get(path));
        }else{
            loadImage(avatarOptions, imageView, path);
        }
    }
    private void loadImage(DisplayImageOptions options, final ImageView imageView, String imagePath) {
        // On success the loaded bitmap is put in bitmapCache under its URI. Failures, cancels and
        // progress are ignored, so nothing is cached for them.
        imageLoader.displayImage(imagePath,
                imageView,
                options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        bitmapCache.put(imageUri,loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                },
                new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {

                    }
                }
        );
    }
    private void setHeader() {
        // Inflated without a parent. The list view lays it out after addHeaderView.
        headerView = getLayoutInflater().inflate(R.layout.item_community_help, null);
        ((TextView) headerView.findViewById(R.id.poster)).setText(helpCommand.getAuthor().getNickname());
        ((TextView) headerView.findViewById(R.id.message)).setText(helpCommand.getContent());
        ((TextView) headerView.findViewById(R.id.comment_count)).setText(String.valueOf(helpCommand.getCommandList().size()));
        ((TextView) headerView.findViewById(R.id.time)).setText(TimeUtil.formatTime(this, helpCommand.getDate().getTime()));
        // With no avatar path, setAvatar is not called and the avatar view keeps the layout's
        // image.
        String avatarPath = helpCommand.getAuthor().getAvatarPath();
        if (StringUtils.hasText(avatarPath)) {
            setAvatar((ImageView) headerView.findViewById(R.id.avatar), avatarPath);
        }
        fillImages();
        // Passing false makes the header unselectable, so taps on it do nothing.
        listView.addHeaderView(headerView, null, false);
    }
    private void fillImages() {
        // Pictures come as one comma-separated string. Null or "" gives no images, and
        // "a.jpg,b.jpg" gives two paths.
        String picturePaths = helpCommand.getImagePaths();
        List<String> paths = null;
        if (picturePaths != null && !picturePaths.equals("")) {
            String[] split = picturePaths.split(",");
            paths = Arrays.asList(split);
        }
        if (paths != null && paths.size() > 0) {
            fillImages((LinearLayout) headerView.findViewById(R.id.images), paths);
        }
    }
    /**
     * At most four thumbnails are built, because the loop breaks after index 3. For example, six
     * paths give views for indexes 0 to 3.
     */
    private void fillImages(LinearLayout layout, List<String> paths) {
        List<ImageView> views = new ArrayList<ImageView>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
            imageView.setLayoutParams(imageLayoutParams);
            String imagePath = StringUtils.getPicturePath(path);
            // A cached bitmap is shown at once. Otherwise the default picture options are used and
            // the loader's result is cached for later.
            if(bitmapCache.get(imagePath)!=null){
                imageView.setImageBitmap(bitmapCache.get(imagePath));
            }else {
                loadImage(defaultPictureOptions, imageView, imagePath);
            }
            views.add(imageView);
            if (i >= 3) break;
        }
        ViewUtils.addViews(context, layout, views, imageLayoutParams.width, 3);
    }

    @Override
    public void onClick(View v) {
        if (R.id.reply == v.getId()) {
            reply();
        }
    }

    /**
     * Left empty, so item clicks do nothing. Group clicks are already consumed by the group click
     * listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Replies to one comment. The hint is filled with that comment's author nickname. The text
     * goes to Urls.HELP_COMMENT with "content" and "commentId", and submit() adds the post "id".
     */
    @Override
    public void reply(final CommentCommand commentCommand) {
        String commentAuthorName = commentCommand.getAuthor().getNickname();
        String hint = String.format(getString(R.string.hint_comment_other), commentAuthorName);
        final CommentDialog commentDialog = new CommentDialog.Builder(this).setHint(hint).setListener(new CommentDialog.SendListener() {
            @Override
            public void send(String s) {
                submit(new SubmissionTask.Builder<HelpCommand.ItemResult>(HelpDetailActivity.this).setUrl(Urls.HELP_COMMENT)
                        .setParams("content", s).setParams("commentId", commentCommand.getId()));
            }
        }).create();
        // Showing is posted to the decor view, so the dialog appears on a later pass of the main
        // thread's queue rather than inside this call.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                commentDialog.show();
            }
        });
    }

    @Override
    public void solve(CommentCommand commentCommand) {
        // Marks the given comment as solved by sending its id as "commentId" to Urls.HELP_SOLVE.
        // The returned post then replaces the shown one.
        submit(new SubmissionTask.Builder<HelpCommand.ItemResult>(this).setUrl(Urls.HELP_SOLVE).setParams("commentId", commentCommand.getId()));
    }

    /**
     * Comments on the post itself. It is the same call as reply(CommentCommand) but without
     * "commentId", and it uses the poster hint.
     */
    private void reply() {
        final CommentDialog commentDialog = new CommentDialog.Builder(this).setHint(R.string.hint_comment_poster).setListener(new CommentDialog.SendListener() {
            @Override
            public void send(String s) {
                submit(new SubmissionTask.Builder<HelpCommand.ItemResult>(HelpDetailActivity.this).setUrl(Urls.HELP_COMMENT).setParams("content", s));
            }
        }).create();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                commentDialog.show();
            }
        });

    }
}
