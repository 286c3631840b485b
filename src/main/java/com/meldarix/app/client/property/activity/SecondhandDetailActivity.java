/*
 * Shows one second-hand goods listing: it fetches the listing by the id passed in the launching
 * intent, fills the author, price, images and comments, and lets the user act on it. onCreate
 * starts fetchData, whose response stores the SecondhandCommand and calls showContent; every fill
 * method then reads that one shared object. All clicks, from the title bar, the menu dialog,
 * images, comment rows and the call button, go through one listener that dispatches on view id.
 * Deal, cancel and comment requests each post the goods id through SubmissionTask, then either
 * update the stored command and redraw the affected views, or finish with RESULT_OK. The reply
 * target is kept in fields between starting the comment screen and receiving its result.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.SecondhandCommand;
import com.meldarix.app.client.property.domain.ShareApp;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.FriendListUtils;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 二货详细
 */
public class SecondhandDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondhand_detail);
        setTitleBar(R.string.secondhand_detail);
        hideTitleBarDivider();
        // The share dialog is built before any data arrives, so the share actions can show it
        // later without building it again.
        createShareDialog();
        // The goods id travels in an extra keyed by the String class name, and fetchData sends it
        // as the only request parameter.
        goodsId = getIntent().getStringExtra(String.class.getName());
        fetchData();
    }

    /**
     * fetch goods details
     */
    private void fetchData() {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        basicNameValuePairs.add(new BasicNameValuePair("goodsId", goodsId));
        // The progress dialog is shown before the task starts, and both response branches dismiss
        // it.
        showProgressDialog();
        SubmissionTask<SecondhandCommand.ItemResult> task = new SubmissionTask<SecondhandCommand.ItemResult>(this,
                                                                                                             Urls.SECONDHAND_DETAIL,
                                                                                                             SecondhandCommand.ItemResult.class,
                                                                                                             basicNameValuePairs,
                                                                                                             null,
                                                                                                             new SubmissionTask.OnResponse<SecondhandCommand.ItemResult>() {
                                                                                                                 @Override
                                                                                                                 public void handle(SecondhandCommand.ItemResult result) {
                                                                                                                     dismissProgressDialog();
                                                                                                                     // On failure the server message is toasted and the
                                                                                                                     // screen closes, so the layout is never shown
                                                                                                                     // without a loaded listing.
                                                                                                                     if (result.isOK()) {
                                                                                                                         // The field must be set before showContent, because
                                                                                                                         // every fill and status method reads it.
                                                                                                                         secondhandCommand = result.getData();
                                                                                                                         showContent();
                                                                                                                     } else {
                                                                                                                         toast(result.getMessage());
                                                                                                                         finish();
                                                                                                                     }
                                                                                                                 }
                                                                                                             }, true);
        task.execute();
    }

    /**
     * 填充并显示数据
     */
    private void showContent() {
        // The title bar action is chosen first, because it depends on ownership and deal state
        // rather than on the content views.
        setAction();
        //头像
        String avatarPath = StringUtils.getPicturePath(secondhandCommand.getAuthorAvatarPath());
        ImageView avatarView = (ImageView) findViewById(R.id.avatar);
        imageLoader.displayImage(avatarPath, avatarView, avatarOptions);
        //昵称
        String name = FriendListUtils.getDisplayName(secondhandCommand.getAuthorNickname(), secondhandCommand.getUserId());
        ((TextView) findViewById(R.id.name)).setText(name);
        //发表时间
        String time = TimeUtil.formatTime(this, secondhandCommand.getDateCreated().getTime());
        // The relative time text is wrapped in a string template before display.
        time = getString(R.string.secondhand_time, time);
        ((TextView) findViewById(R.id.time)).setText(time);
        //标题
        ((TextView) findViewById(R.id.title)).setText(secondhandCommand.getName());
        View descriptionView = findViewById(R.id.description);
        // The description view is removed from layout (GONE) when the text is empty, so no blank
        // gap is left.
        if (StringUtils.hasText(secondhandCommand.getDescription())) {
            descriptionView.setVisibility(View.VISIBLE);
            ((TextView) descriptionView).setText(secondhandCommand.getDescription());
        } else {
            descriptionView.setVisibility(View.GONE);
        }
        //价格
        if (StringUtils.hasText(secondhandCommand.getPrice())) {
            // The price string goes through StringUtils.getMoney and is printed with two decimals;
            // if getMoney yields 12.5, the label reads "￥:12.50RMB". An empty price shows the
            // fixed negotiable label instead.
            String money = String.format("￥:%.2fRMB", StringUtils.getMoney(secondhandCommand.getPrice()));
            ((TextView) findViewById(R.id.price)).setText(money);
        } else {
            ((TextView) findViewById(R.id.price)).setText("面议");
        }
        //状态
        updateStatus();
        // updateStatus only ever makes the status visible, so this line also hides it for open
        // listings. INVISIBLE keeps its layout space.
        findViewById(R.id.status).setVisibility(secondhandCommand.isDeal() ? View.VISIBLE : View.INVISIBLE);
        //评论
        findViewById(R.id.action).setOnClickListener(onClickListener);
        //图片
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.images);
        // The tag list is passed as it comes; fillImages treats null as empty.
        fillImages(linearLayout, secondhandCommand.getImgPath());
        //评论列表
        fillComments();
    }

    /**
     * 显示状态,根据登录用户来决定
     */
    private void updateStatus() {
        View callView = findViewById(R.id.call);
        // Ownership is decided by comparing the listing's user id with the logged-in user's id;
        // this needs currentUser to be set.
        boolean isSelf = secondhandCommand.getUserId().equals(PropertyApplication.currentUser.getId());
        if (secondhandCommand.isDeal()) {
            // This never hides the status view, so after deal() flips the flag the status simply
            // appears.
            findViewById(R.id.status).setVisibility(View.VISIBLE);
        }
        // The call button is hidden for the user's own listing or a finished deal, and it is wired
        // only when shown. INVISIBLE keeps the row layout stable.
        if (isSelf || secondhandCommand.isDeal()) {
            callView.setVisibility(View.INVISIBLE);
        } else {
            callView.setVisibility(View.VISIBLE);
            callView.setOnClickListener(onClickListener);
        }
    }

    /**
     * set title bar action: menu for own open goods, share otherwise
     */
    private void setAction() {
        View iconAction = findViewById(R.id.title_bar_icon_action);
        View textAction = findViewById(R.id.title_bar_text_action);
        boolean isSelf = secondhandCommand.getUserId().equals(PropertyApplication.currentUser.getId());
        // If the listing is dealt, or belongs to someone else, the text action shows "share". Only
        // the owner of an open listing gets the menu icon.
        if (secondhandCommand.isDeal() || !isSelf) {
            iconAction.setVisibility(View.GONE);
            textAction.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.title_bar_action_text)).setText(R.string.action_share);
            textAction.setOnClickListener(onClickListener);
        } else {
            iconAction.setVisibility(View.VISIBLE);
            textAction.setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.title_bar_action_image)).setImageResource(R.drawable.ui_action_menu);
            iconAction.setOnClickListener(onClickListener);
            // actionMenu is created only in this branch, which is the only one that shows and
            // wires the icon that opens it.
            initDialog();
        }
    }

    /**
     * 填充评论
     */
    private void fillComments() {
        List<SecondhandCommand.Comment> commentCommands = secondhandCommand.getMessages();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_comments);
        // Comment times are formatted with a two-digit year followed by hours and minutes.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
        // Old rows are cleared first, so calling this again after updateComment rebuilds the list
        // instead of appending duplicates.
        linearLayout.removeAllViews();
        // A null message list leaves the section empty.
        if (commentCommands == null) {
            return;
        }
        View divider = null;
        for (SecondhandCommand.Comment comment : commentCommands) {
            View container = getLayoutInflater().inflate(R.layout.item_secondhand_comment, null);
            container.setOnClickListener(onClickListener);
            // The row carries its comment as a tag, so comment() can pick the reply target from
            // the clicked view.
            container.setTag(comment);
            imageLoader.displayImage(StringUtils.getPicturePath(comment.getPath()), (ImageView) container.findViewById(R.id.avatar), avatarOptions);
            ((TextView) container.findViewById(R.id.name)).setText(comment.getAuthorName());
            String content = comment.getContent();
            if (content != null) {
                // User text is HTML-escaped before being passed to Html.fromHtml, so markup typed
                // by users shows as literal text.
                content = TextUtils.htmlEncode(content);
            }
            if (StringUtils.hasText(comment.getByName())) {
                // For a reply, the escaped target name and the content are merged into the reply
                // template.
                content = getString(R.string.secondhand_comment, TextUtils.htmlEncode(comment.getByName()), content);
            }
            ((TextView) container.findViewById(R.id.info)).setText(Html.fromHtml(content));
            String time = simpleDateFormat.format(comment.getDateCreated());
            ((TextView) container.findViewById(R.id.time)).setText(time);
            // A divider is inflated after each row but added only before the next one, so n
            // comments get n-1 dividers. For example, 3 comments produce row, divider, row,
            // divider, row.
            if (divider != null) {
                linearLayout.addView(divider);
            }
            linearLayout.addView(container);
            divider = getLayoutInflater().inflate(R.layout.item_divider_margin, null);
        }
    }

    /**
     * 填充图片
     *
     * @param linearLayout linearLayout
     * @param paths        path
     */
    private void fillImages(LinearLayout linearLayout, List<String> paths) {
        // Only valid thumbnails are collected here. Empty result hides the whole image strip.
        List<ImageView> views = new ArrayList<ImageView>();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One shared LayoutParams instance gives every thumbnail the same square size.
        LinearLayout.LayoutParams imageLayoutParams = initImageSize();
        if (paths == null) {
            paths = new ArrayList<String>();
        }
        for (String path : paths) {
            // Blank paths are skipped and get no view.
            if (StringUtils.hasText(path)) {
                ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
                imageView.setLayoutParams(imageLayoutParams);
                // Each thumbnail carries the full path list so the gallery can page through all
                // images.
                imageView.setTag(R.id.tag_key_first, paths);
                // The index comes from the unfiltered list, so it matches positions in the list
                // tagged above. indexOf returns the first match, so equal paths share an index.
                imageView.setTag(R.id.tag_key_second, paths.indexOf(path));
                imageView.setTag(paths.indexOf(path));
                imageView.setOnClickListener(onClickListener);
                String picturePath = StringUtils.getPicturePath(path);
                imageLoader.displayImage(picturePath, imageView, defaultPictureOptions);
                views.add(imageView);
            }
        }
        if (ListUtils.isEmpty(views)) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            // Views are laid out by ViewUtils using the computed thumbnail width.
            ViewUtils.addViews(this, linearLayout, views, imageLayoutParams.width, Gravity.LEFT);
        }
    }

    /**
     * init view size
     *
     * @return layoutParams
     */
    private LinearLayout.LayoutParams initImageSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int maxWidth = displayMetrics.widthPixels;
        int edgePadding = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        int gap = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_b);
        int gapWidth = context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);
        int gridItems = 4;
        // Four square cells share the screen width left after three inner gaps, both edge paddings
        // and one extra gap. For example, width 1080, gapWidth 8, edgePadding 16 and gap 12 give
        // (1080-24-32-12)/4 = 253 px.
        int imageSize = (int) (((float) maxWidth - gapWidth * (gridItems - 1) - edgePadding * 2 - gap) / gridItems);
        return new LinearLayout.LayoutParams(imageSize, imageSize);
    }

    /**
     * 撤销
     */
    private void cancelDeal() {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        basicNameValuePairs.add(new BasicNameValuePair("goodsId", secondhandCommand.getId()));
        // This uses the progressDialog field directly, and the callback dismisses it in both
        // branches.
        progressDialog.show();
        SubmissionTask<HttpModel> task = new SubmissionTask<HttpModel>(this, Urls.SECONDHAND_CANCEL_DEAL,
                                                                       HttpModel.class, basicNameValuePairs, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel result) {
                progressDialog.dismiss();
                if (result.isOK()) {
                    toast("撤消交易成功");
                    // RESULT_OK tells the caller that the listing changed. The screen then closes
                    // instead of redrawing.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        task.execute();
    }

    /**
     * 图片画廊
     *
     * @param v v
     */
    private void gallery(View v) {
        Intent intent = new Intent(this, GalleryActivity.class);
        // The list and index are read from the tags set in fillImages.
        List<String> paths = (List<String>) v.getTag(R.id.tag_key_first);
        Integer index = (Integer) v.getTag(R.id.tag_key_second);
        // The path list is put into a new ArrayList before being placed in the intent extra.
        intent.putExtra(Constant.Send.IMAGE_PATHS, new ArrayList<String>(paths));
        intent.putExtra(Constant.Send.INDEX, index);
        // LOCAL false marks the paths as remote.
        intent.putExtra(Constant.Send.LOCAL, false);
        startActivity(intent);
    }

    /**
     * 交易
     */
    private void deal() {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        basicNameValuePairs.add(new BasicNameValuePair("goodsId", secondhandCommand.getId()));
        progressDialog.show();
        SubmissionTask<HttpModel> task = new SubmissionTask<HttpModel>(this, Urls.SECONDHAND_DEAL,
                                                                       HttpModel.class, basicNameValuePairs, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel result) {
                progressDialog.dismiss();
                if (result.isOK()) {
                    toast("确认交易成功");
                    // On success the local flag is updated, and the title bar and status are
                    // redrawn without fetching the listing again.
                    secondhandCommand.setDeal(true);
                    // The result is set now but delivered when the user leaves, so the caller
                    // learns that the listing changed.
                    setResult(Activity.RESULT_OK);
                    setAction();
                    updateStatus();
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        task.execute();
    }

    /**
     * 评论
     *
     * @param view view
     */
    private void comment(View view) {
        SecondhandCommand.Comment comment = (SecondhandCommand.Comment) view.getTag();
        // The reply fields are reset on every call, so the comment button, which has no comment
        // tag, posts a plain comment.
        this.replyId = "";
        this.replyName = "";
        if (comment != null) {
            // Tapping one's own comment starts a plain comment instead of a reply to oneself.
            boolean self = comment.getAuthorId().equals(PropertyApplication.currentUser.getId());
            if (!self) {
                this.replyId = comment.getAuthorId();
                this.replyName = comment.getAuthorName();
            }
        }
        Intent intent = new Intent(this, SecondhandCommentActivity.class);
        // The entered text comes back in onActivityResult, where the reply fields stored above are
        // used.
        startActivityForResult(intent, REQUEST_COMMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK submits anything. The text extra uses the same String-class-name key as
        // onCreate.
        if (resultCode == Activity.RESULT_OK) {
            final String message = data.getStringExtra(String.class.getName());
            // The reply target comes from the fields set by comment(), not from the returned
            // intent.
            submitComment(message, replyId, replyName);
        }
    }

    /**
     * 提交评论
     */
    private void submitComment(final String content, final String replyId, final String replyName) {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        basicNameValuePairs.add(new BasicNameValuePair("goodsId", secondhandCommand.getId()));
        basicNameValuePairs.add(new BasicNameValuePair("content", content));
        // byUserId is sent only for replies, so an empty replyId posts a top-level comment.
        if (StringUtils.hasText(replyId)) {
            basicNameValuePairs.add(new BasicNameValuePair("byUserId", replyId));
        }
        progressDialog.show();
        SubmissionTask<HttpModel> task = new SubmissionTask<HttpModel>(this, Urls.SECONDHAND_MESSAGE,
                                                                       HttpModel.class, basicNameValuePairs, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel result) {
                progressDialog.dismiss();
                if (result.isOK()) {
                    // On success the comment is added locally instead of fetching the listing
                    // again.
                    updateComment(content, replyName);
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        task.execute();
    }

    /**
     * 更新评论
     *
     * @param content   content
     * @param replyName replyName
     */
    private void updateComment(String content, String replyName) {
        // The new comment is built from the current user's profile, so it looks like a server
        // comment in the redrawn list.
        SecondhandCommand.Comment comment = new SecondhandCommand.Comment();
        comment.setAuthorId(PropertyApplication.currentUser.getId());
        comment.setPath(PropertyApplication.currentUser.getAvatarPath());
        comment.setAuthorName(PropertyApplication.currentUser.getNickname());
        comment.setDateCreated(new Date());
        comment.setContent(content);
        comment.setByName(replyName);
        // The message list may be null when the listing had no comments, so a new list is created
        // and stored.
        if (secondhandCommand.getMessages() != null) {
            secondhandCommand.getMessages().add(comment);
        } else {
            List<SecondhandCommand.Comment> comments = new ArrayList<SecondhandCommand.Comment>();
            comments.add(comment);
            secondhandCommand.setMessages(comments);
        }
        // The full redraw clears and rebuilds every row, including the new one.
        fillComments();
    }

    /**
     * init dialog
     */
    private void initDialog() {
        // Back or an outside tap dismisses the menu, because it is cancelable.
        actionMenu = new Dialog(this, R.style.ActionMenu);
        actionMenu.setCancelable(true);
        View layout = getLayoutInflater().inflate(R.layout.dialog_menu_secondhand, null);
        setItem(layout, R.id.action_secondhand_share, R.drawable.ui_menu_share, R.string.action_share);
        setItem(layout, R.id.action_secondhand_deal, R.drawable.ui_menu_ok, R.string.secondhand_confirm_deal);
        setItem(layout, R.id.action_secondhand_cancel, R.drawable.ui_menu_cancel, R.string.secondhand_cancel_deal);
        actionMenu.setContentView(layout);
        Window dialogWindow = actionMenu.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // With TOP|RIGHT gravity, y and x are offsets from the top and right window edges. This
        // places the menu just below the title bar, inset from the right.
        layoutParams.y = dpToPx(R.dimen.bar_default_height);
        layoutParams.x = dpToPx(R.dimen.ui_margin_b);
        dialogWindow.setGravity(Gravity.TOP | Gravity.RIGHT);
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * set item info
     *
     * @param layout     layout
     * @param containerId  containerId
     * @param iconRid    iconRid
     * @param label      label
     */
    private void setItem(View layout, int containerId, int iconRid, int label) {
        View container = layout.findViewById(containerId);
        // All three menu items share the activity listener, which dispatches on the container id.
        container.setOnClickListener(onClickListener);
        ((ImageView) container.findViewById(R.id.icon)).setImageResource(iconRid);
        ((TextView) container.findViewById(R.id.label)).setText(label);
        // A fixed label width keeps the three menu rows aligned.
        container.findViewById(R.id.label).setLayoutParams(new LinearLayout.LayoutParams(dpToPx(R.dimen.ui_size_text_four), LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * click listener
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatch uses view ids; the listener is shared by the title bar, menu items, comment
            // rows, thumbnails and the call button.
            if (R.id.title_bar_icon_action == v.getId()) {
                // The icon action is visible only after setAction has called initDialog, so
                // actionMenu exists here.
                actionMenu.show();
            } else if (R.id.title_bar_text_action == v.getId()) {
                shareDialog.show();
            } else if (R.id.action == v.getId()) {
                //评论
                comment(v);
            } else if (R.id.image == v.getId()) {
                // Thumbnails open the gallery using the tags set in fillImages.
                gallery(v);
            } else if (R.id.action_secondhand_share == v.getId()) {
                // Each menu choice dismisses the menu before running its action.
                actionMenu.dismiss();
                //分享
                shareDialog.show();
            } else if (R.id.action_secondhand_deal == v.getId()) {
                //确认交易
                actionMenu.dismiss();
                // deal() updates state in place, so the menu is rebuilt only by the setAction call
                // in its callback.
                deal();
            } else if (R.id.comment == v.getId()) {
                //回复
                comment(v);
            } else if (R.id.action_secondhand_cancel == v.getId()) {
                //取消交易
                actionMenu.dismiss();
                // cancelDeal finishes the screen on success.
                cancelDeal();
            } else if (R.id.call == v.getId()) {
                //联系卖家
                String phoneNumber = secondhandCommand.getContact();
                // A blank contact shows a toast instead of launching anything.
                if (StringUtils.hasText(phoneNumber)) {
                    // ACTION_DIAL opens the dialer with the number filled in and places no call by
                    // itself.
                    String uri = String.format("tel://%s", phoneNumber);
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    startActivity(intent);
                } else {
                    toast("电话号码为空");
                }
            }
        }
    };

    /**
     * share
     */
    @Override
    protected final void share(ShareApp shareApp) {
        // The shared text embeds the listing name between the app name and the download address
        // strings.
        String content = secondhandCommand.getName();
        String textBody = getString(R.string.share_secondhand, getString(R.string.app_name), content, getString(R.string.apk_address));
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(2);
        sp.setTitle("社区二货");
        String url = getString(R.string.portal_address);
        sp.setTitleUrl(url);
        sp.setText(textBody);
        String imageUrl = Urls.IMAGE_LOGO;
        // The first listing image is used when there is one; otherwise the fixed logo URL is used.
        if (!ListUtils.isEmpty(secondhandCommand.getImgPath())) {
            imageUrl = StringUtils.getPicturePath(secondhandCommand.getImgPath().get(0));
        }
        sp.setImageUrl(imageUrl);
        Platform plat = ShareSDK.getPlatform(shareApp.getPlatformName());
        plat.share(sp);
        // The base share runs after the platform share has been started.
        super.share(shareApp);
    }

    /**
     * Request code used when starting the comment screen.
     */
    private static final int REQUEST_COMMENT = 1;

    private static final int REQUEST_REPLY = 2;
    /**
     * Null until fetchData succeeds. Every fill, status and submit method reads it, and deal and
     * updateComment change it in place.
     */
    private SecondhandCommand secondhandCommand;
    /**
     * Id of the comment author being replied to; an empty value means a plain comment. Set in
     * comment() and read after the comment screen returns.
     */
    private String replyId;
    /**
     * Display name saved with replyId; passed to updateComment so the local row shows the reply
     * template.
     */
    private String replyName;
    private String goodsId;
    /**
     * Owner-only menu. It is created by initDialog only when the owner's listing is still open.
     */
    private Dialog actionMenu;
}
