/*
 * Shows one item with its author, text, photo thumbnails and a pull-to-refresh comment list, and
 * lets the user post a comment; the code special-cases the REPAIR and COMPLAIN types. onCreate
 * sets up the input box and the list, then fetchProperty loads the item. Only after that load
 * succeeds does showBody fill the list header and refreshComments load the comments, so
 * propertyCommand is set before anything reads it. propertyId comes from the launching intent or
 * from saved state and keys every request. A posted comment is rebuilt locally from the reply and
 * appended to the adapter instead of reloading the list.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.PropertyCommentAdapter;
import com.meldarix.app.client.property.command.PropertyCommand;
import com.meldarix.app.client.property.command.PropertyCommentCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PropertyDetailActivity extends BaseActivity implements View.OnClickListener {
    private PullToRefreshListView mPullListView;
    private ListView listView;
    /**
     * One params object is computed once in initImageSize and shared by every thumbnail, so all
     * thumbnails have the same square size.
     */
    private ViewGroup.LayoutParams imageLayoutParams;
    private PropertyCommentAdapter commentAdapter;
    private View headerView;
    private View footerView;
    private DisplayImageOptions displayImageOptions;
    private EditText input;
    private TextView submit;
    private View btn_title_back;
    /**
     * Null until fetchProperty succeeds; showBody, getPicturePaths and the header click handlers
     * all dereference it.
     */
    private PropertyCommand propertyCommand;
    /**
     * Identifies the item for all three requests; it is written to outState so a recreated
     * activity can load the same item again.
     */
    private String propertyId;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ImageLoader is a singleton and is initialised again on every onCreate; the adapter and
        // the thumbnails all share this instance.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // Images are cached in memory and on disk and stretched to the view's exact size. A
        // one-second delay comes before each load, with the loading drawable shown meanwhile.
        this.displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_loading)
                .resetViewBeforeLoading(true)
                .delayBeforeLoading(1000)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        // This must run before any thumbnail is built, because fillImages reads
        // imageLayoutParams.width.
        initImageSize();
        setContentView(R.layout.activity_property_detail);
        setTitleBar(R.string.activity_title_fix);

        input = (EditText) findViewById(R.id.input);
        submit = (TextView) findViewById(R.id.submit);
        // The button starts disabled and is only re-enabled by the text watcher below, so an empty
        // box can't be posted.
        submit.setEnabled(false);
        submit.setOnClickListener(this);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Trimming keeps whitespace-only input from enabling the button: "  " gives length
                // 0, so submit stays disabled.
                if (input.getText().toString().trim().length() > 0) {
                    submit.setEnabled(true);
                } else {
                    submit.setEnabled(false);
                }
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // DONE is always consumed, even when there is no text, so the keyboard's default
                // action never runs; a request is sent only when hasText passes.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.hasText(input.getText().toString())) {
                        submission();
                    }

                    handled = true;
                }
                return handled;
            }
        });

        // Saved state takes priority, so after recreation the id from onSaveInstanceState is used
        // even if the intent carries a different one.
        if (savedInstanceState != null) {
            propertyId = savedInstanceState.getString(Constant.Send.PROPERTY_ID);
        } else {
            propertyId = getIntent().getStringExtra(Constant.Send.PROPERTY_ID);
        }

        mPullListView = (PullToRefreshListView) findViewById(R.id.list_view);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only pull-down reloads the comments; pull-up does nothing.
                refreshComments();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        listView = mPullListView.getRefreshableView();

        // The header holds the item body and stays in the list, so it scrolls with the comments.
        // Its share view stays invisible until showBody has data to fill it.
        headerView = getLayoutInflater().inflate(R.layout.share_detail_with_bottom_line, null);
        headerView.findViewById(R.id.share).setVisibility(View.INVISIBLE);
        listView.addHeaderView(headerView);

        listView.setCacheColorHint(android.R.color.transparent);
        listView.setDivider(new ColorDrawable(Color.parseColor("#e5e5e5")));
        listView.setDividerHeight(2);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);
        commentAdapter = new PropertyCommentAdapter(this, imageLoader);
        listView.setAdapter(commentAdapter);

        // The footer is shown only when a refresh returns no comments, and it is hidden again when
        // a comment is added.
        footerView = getLayoutInflater().inflate(R.layout.comment_empty_footer, null);
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);

        fetchProperty();
    }

    /**
     * Sends the id as demandId and replaces the adapter's data with the result. The handler ends
     * the pull animation and dismisses the dialog on every reply, successful or not.
     */
    private void refreshComments() {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        basicNameValuePairs.add(new BasicNameValuePair("demandId", propertyId));
        SubmissionTask<PropertyCommentCommand.ListResult> task = new
                SubmissionTask<PropertyCommentCommand.ListResult>(
                PropertyDetailActivity.this, Urls.DEMAND_COMMENT_LIST,
                PropertyCommentCommand.ListResult.class, basicNameValuePairs,
                null, new SubmissionTask.OnResponse<PropertyCommentCommand.ListResult>() {
            @Override
            public void handle(PropertyCommentCommand.ListResult result) {
                mPullListView.onPullDownRefreshComplete();
                progressDialog.dismiss();
                if (result.isOK()) {
                    List<PropertyCommentCommand> comments = result.getData();
                    // A null or empty list shows only the footer and leaves the adapter's existing
                    // rows untouched.
                    if (comments == null || comments.isEmpty()) {
                        footerView.setVisibility(View.VISIBLE);
                    } else {
                        commentAdapter.setData(comments);
                        footerView.setVisibility(View.GONE);
                    }
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        task.execute();
    }

    /**
     * Fills the author fields from PropertyApplication.currentUser, so a signed-in user is
     * required here; the server reply supplies only the content and date.
     */
    private void initEditComment(PropertyCommentCommand editComment) {
        editComment.setAuthorId(PropertyApplication.currentUser.getId());
        editComment.setAuthorAvatarPath(PropertyApplication.currentUser.getAvatarPath());
        editComment.setAuthorName(PropertyApplication.currentUser.getNickname());
    }

    /**
     * Worked example of the formula below with widthPixels 1080, gap 8, padding 16, avatar 80 and
     * margin 12: (1080 - 24 - 32 - 80 - 12) / 4 = 233 px per side. The cast truncates any
     * fraction.
     */
    private void initImageSize() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;
        int imageGap = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        int edgePadding = getResources().getDimensionPixelSize(R.dimen.edge_padding);
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_share_detail);
        int normalGap = getResources().getDimensionPixelSize(R.dimen.ui_margin_b);
        // four square thumbnails per row in the space beside the avatar
        final int imageSize = (int) (((float) maxWidth - imageGap * 3 - edgePadding * 2 - avatarSize - normalGap) / 4);
        imageLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
    }

    /**
     * Runs only after a successful fetch and fills the header views from propertyCommand. It
     * re-shows the share view that onCreate hid.
     */
    private void showBody() {
        headerView.findViewById(R.id.share).setVisibility(View.VISIBLE);
        ImageView avatar = (ImageView) headerView.findViewById(R.id.avatar);

        String authorAvatarPath = propertyCommand.getAuthorAvatarPath();
        if (!StringUtils.hasText(authorAvatarPath)) {
            avatar.setImageResource(R.drawable.pic_default_avatar);
        } else {
            imageLoader.displayImage(StringUtils.getPicturePath(authorAvatarPath), avatar, displayImageOptions);
        }

        TextView posterView = (TextView) headerView.findViewById(R.id.poster);
        posterView.setText(propertyCommand.getAuthorName());
        // The status icon is cleared explicitly in the else branch, so the drawable shown always
        // matches the current author status.
        if(propertyCommand.getAuthorStatus() == UserCommand.HouseCheckStatus.THROUGH) {
            posterView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_house_valid, 0);
        } else {
            posterView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        ((TextView) headerView.findViewById(R.id.tag)).setText(propertyCommand.getType());

        final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        ((TextView) headerView.findViewById(R.id.time)).setText(sdf.format(propertyCommand.getCreateDate()));

        ((TextView) headerView.findViewById(R.id.message)).setText(propertyCommand.getContent());

        // For the two known types the raw type text set above is replaced by a fixed label, and
        // the screen title is switched to match. Any other type keeps its raw text and the title
        // set in onCreate.
        if(TextUtils.equals(propertyCommand.getType(), "REPAIR")) {
            ((TextView) findViewById(R.id.text_title)).setText(R.string.activity_title_fix);
            ((TextView) headerView.findViewById(R.id.tag)).setText("维修");
        } else if (TextUtils.equals(propertyCommand.getType(), "COMPLAIN")) {
            ((TextView) findViewById(R.id.text_title)).setText(R.string.activity_title_complaint);
            ((TextView) headerView.findViewById(R.id.tag)).setText("投诉");
        }
        // Both the name and the avatar open the author's profile. The author id goes in under
        // UserCommand's class name as the extra key.
        headerView.findViewById(R.id.poster).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(context, UserDetailActivity.class);
                intent.putExtra(UserCommand.class.getName(), propertyCommand.getAuthorId());
                context.startActivity(intent);
            }
        });

        headerView.findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(context, UserDetailActivity.class);
                intent.putExtra(UserCommand.class.getName(), propertyCommand.getAuthorId());
                context.startActivity(intent);
            }
        });
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.images);
        List<String> paths = getPicturePaths();
        // The thumbnail row is filled only when the item has pictures; with none it is left as it
        // is.
        if (paths != null && paths.size() > 0) {
            fillImages(linearLayout, paths);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns null when the item has no pictures, not an empty list. Callers check for that or
     * only run once thumbnails exist.
     */
    private List<String> getPicturePaths() {
        String picturePaths = propertyCommand.getPaths();
        List<String> list = null;
        if (picturePaths != null && !picturePaths.equals("")) {
            // "a.jpg,b.jpg" splits into [a.jpg, b.jpg]. The list from Arrays.asList is fixed-size,
            // so it is copied before being passed on.
            String[] split = picturePaths.split(",");
            list = Arrays.asList(split);
        }
        return list;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the counterpart of the saved-state branch in onCreate.
        outState.putString(Constant.Send.PROPERTY_ID, propertyId);
    }

    @Override
    public void onClick(View v) {
        // Thumbnails carry their picture index as the tag. Their ids match R.id.image from the
        // inflated layout, so this branch handles every thumbnail.
        if (R.id.image == v.getId()) {
            Intent intent = new Intent(this, GalleryActivity.class);
            // Copied into an ArrayList for the intent extra. getPicturePaths is non-null here
            // because thumbnails only exist when paths were found.
            intent.putExtra(Constant.Send.IMAGE_PATHS, new ArrayList<String>(getPicturePaths()));
            intent.putExtra(Constant.Send.INDEX, (Integer) v.getTag());
            intent.putExtra(Constant.Send.LOCAL, false);
            startActivity(intent);
        } else if (R.id.btn_title_back == v.getId()) {
            onBackPressed();
        } else if (v == submit) {
            submission();
        }
    }

    @Override
    public void onBackPressed() {
        // The PROPERTY_SUBMIT extra from the launcher makes back call finish directly instead of
        // the default back handling.
        boolean submitted = getIntent().getBooleanExtra(Constant.Send.PROPERTY_SUBMIT, false);
        if (submitted) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds one clickable ImageView per path, all sharing imageLayoutParams, and hands them to
     * ViewUtils to lay out into the given container.
     */
    private void fillImages(LinearLayout fill, List<String> pictures) {
        List<ImageView> views = new ArrayList<ImageView>();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (String path : pictures) {
            final ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
            imageView.setLayoutParams(imageLayoutParams);
            // indexOf returns the first match, so duplicate paths get the same tag: [a, b, a]
            // gives tags 0, 1, 0, and tapping the third opens the gallery at index 0.
            imageView.setTag(pictures.indexOf(path));
            imageView.setOnClickListener(PropertyDetailActivity.this);
            imageLoader.displayImage(StringUtils.getPicturePath(path), imageView, displayImageOptions);
            views.add(imageView);
        }
        // The width passed to ViewUtils is the square size computed in initImageSize.
        ViewUtils.addViews(this, fill, views, imageLayoutParams.width, 3);
    }

    /**
     * Posts the input text as a new comment. Both the send button and the keyboard's DONE action
     * lead here.
     */
    private void submission() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the request is sent, so it is out of the way when the
        // reply arrives.
        if (imm.isActive(input)) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }

        // The text is sent untrimmed. Callers only check that it is non-blank, so any leading or
        // trailing spaces are posted too.
        String content = ((EditText) findViewById(R.id.input)).getText().toString();
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        basicNameValuePairs.add(new BasicNameValuePair("content", content));
        // The item id goes under the key commentId here, while refreshComments sends it as
        // demandId.
        basicNameValuePairs.add(new BasicNameValuePair("commentId", propertyId));
        SubmissionTask<PropertyCommentCommand.ItemResult> task = new
                SubmissionTask<PropertyCommentCommand.ItemResult>(
                PropertyDetailActivity.this, Urls.DEMAND_ADD_COMMENT,
                PropertyCommentCommand.ItemResult.class, basicNameValuePairs,
                null, new SubmissionTask.OnResponse<PropertyCommentCommand.ItemResult>() {
            @Override
            public void handle(PropertyCommentCommand.ItemResult result) {
                if (result.isOK()) {
                    // On success the box is cleared and the button disabled by hand, so a second
                    // tap can't post the same text again.
                    input.setText(R.string.empty);
                    submit.setEnabled(false);
                    PropertyDetailActivity.this.emptyResultNotice(result);
                    PropertyCommentCommand commentCommand = result.getData();
                    // The new row takes its author fields from the current user and only its
                    // content and creation date from the reply; it is appended without reloading
                    // the list.
                    PropertyCommentCommand editComment = new PropertyCommentCommand();
                    initEditComment(editComment);
                    editComment.setContent(commentCommand.getContent());
                    editComment.setDateCreated(commentCommand.getDateCreated());
                    commentAdapter.addData(editComment);
                    footerView.setVisibility(View.GONE);
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        task.execute();
    }


    /**
     * Loads the item by putting propertyId into the DEMAND_ITEM URL template; no body parameters
     * are sent.
     */
    private void fetchProperty() {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        // The dialog is shown here and dismissed in the handler; refreshComments also dismisses it
        // when its own reply arrives.
        progressDialog.show();
        SubmissionTask<PropertyCommand.ItemResult> task = new
                SubmissionTask<PropertyCommand.ItemResult>(
                PropertyDetailActivity.this, String.format(Urls.DEMAND_ITEM, propertyId),
                PropertyCommand.ItemResult.class, basicNameValuePairs,
                null, new SubmissionTask.OnResponse<PropertyCommand.ItemResult>() {
            @Override
            public void handle(PropertyCommand.ItemResult result) {
                progressDialog.dismiss();
                mPullListView.onPullDownRefreshComplete();
                if (result.isOK()) {
                    PropertyDetailActivity.this.emptyResultNotice(result);
                    // propertyCommand must be assigned before showBody, which reads it, and
                    // comments are only requested once the item has loaded.
                    propertyCommand = result.getData();
                    showBody();
                    refreshComments();
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        task.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
