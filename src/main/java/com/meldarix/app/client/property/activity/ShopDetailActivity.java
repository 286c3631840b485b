/*
 * Shows one shop's details, fetched by the shop id passed as a String extra, and offers a
 * top-right action menu to share, comment on or report the shop. onCreate sizes the thumbnails and
 * builds the share dialog before starting the fetch. A successful response stores the ShopCommand
 * in shopCommand, then fills the screen and builds the menu dialog from it; the action handlers
 * read both, so they rely on that fetch having succeeded. A failed fetch shows the server message
 * and closes the screen. Returning from the comment screen with RESULT_OK sets a shared preference
 * flag that makes the shop list reload, and fetches this shop again.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.easemob.util.DensityUtil;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.ShopCommand;
import com.meldarix.app.client.property.command.ShopCommentCommand;
import com.meldarix.app.client.property.domain.ShareApp;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.widget.RatingStars;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ShopDetailActivity extends BaseActivity {
    private ShopCommand shopCommand;
    private Dialog dialog;
    private LinearLayout.LayoutParams imageParams;
    /**
     * Request code for the comment screen; onActivityResult matches it to refetch once a comment
     * has been posted.
     */
    private final static int COMMENT = 2038;

    /**
     * One listener is shared by the title bar action, the menu dialog rows, the phone view and the
     * four thumbnails, and it dispatches on the clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.title_bar_icon_action == v.getId()) {
                // The menu dialog exists only after a successful fetch, so a tap before then does
                // nothing.
                if (null != dialog) {
                    dialog.show();
                }
            } else if (R.id.action_shop_share == v.getId()) {
                share();
            } else if (R.id.action_shop_message == v.getId()) {
                message();
            } else if (R.id.action_shop_report == v.getId()) {
                report();
            } else if (R.id.phone == v.getId()) {
                call();
            } else if (R.id.image_a == v.getId()
                    || R.id.image_b == v.getId()
                    || R.id.image_c == v.getId()
                    || R.id.image_d == v.getId()) {
                // Each thumbnail's tag holds its position in the shop's picture list, set in
                // showContent, so the gallery opens at the tapped picture.
                gallery((Integer) v.getTag());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
        // Thumbnail sizes are computed before the fetch, so showContent can apply them as soon as
        // the response arrives.
        initImageSize();
        createShareDialog();
        fetchData();
    }

    /**
     * Sizes four square thumbnails to fill the screen width, reserving count + 1 margins of margin dp.
     * Example: at 1080 px wide, if margin * 5 dp converts to 120 px, each side is (1080 - 120) / 4 =
     * 240 px.
     */
    private void initImageSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int windowWidth = dm.widthPixels;
        int count = 4;
        int margin = getResources().getInteger(R.integer.ui_margin_d);
        int maxWidth = windowWidth - DensityUtil.dip2px(this, margin * (count + 1));
        int rightMargin = DensityUtil.dip2px(this, margin);
        int width = (int) ((float) maxWidth / count);
        imageParams = new LinearLayout.LayoutParams(width, width);
        imageParams.rightMargin = rightMargin;
    }

    /**
     * Requests the detail for the id the caller put under the String class name key. It runs on
     * creation and again after a comment is posted, and each run rebuilds the content and the menu
     * dialog.
     */
    private void fetchData() {
        String shopId = getIntent().getStringExtra(String.class.getName());
        List<BasicNameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new BasicNameValuePair("shopId", shopId));
        showProgressDialog();
        SubmissionTask<ShopCommand.ItemResult> submissionTask = new SubmissionTask<ShopCommand.ItemResult>(this, Urls.SHOP_DETAIL, ShopCommand.ItemResult.class, requestParams, null, new SubmissionTask.OnResponse<ShopCommand.ItemResult>() {
            @Override
            public void handle(ShopCommand.ItemResult result) {
                dismissProgressDialog();
                if (result.isOK()) {
                    shopCommand = result.getData();
                    showContent();
                    // initDialog runs after every successful fetch, so the comment action's
                    // visibility follows the newly fetched comments.
                    initDialog();
                } else {
                    toast(result.getMessage());
                    // Without shop data there is nothing to show, so the screen closes after the
                    // error toast.
                    finish();
                }
            }
        }, true);
        submissionTask.execute();
    }

    private void showContent() {
        setTitleBar(false, shopCommand.getName(), RightAction.ICON, R.drawable.ui_action_menu, onClickListener);
        hideTitleBarDivider();
        ImageView logo = (ImageView) findViewById(R.id.logo);
        // The logo takes the same square size as the thumbnails.
        logo.setLayoutParams(imageParams);
        imageLoader.displayImage(StringUtils.getPicturePath(shopCommand.getPath()), logo, defaultPictureOptions);
        TextView name = (TextView) findViewById(R.id.name);
        name.setText(shopCommand.getName());
        RatingStars.rate(findViewById(R.id.stars), shopCommand.getGrade());
        TextView messageCount = (TextView) findViewById(R.id.message_count);
        messageCount.setText(shopCommand.getCommentCount());
        TextView phoneCount = (TextView) findViewById(R.id.phone_count);
        phoneCount.setText(shopCommand.getCallCount());
        TextView desc = (TextView) findViewById(R.id.desc);
        desc.setText(shopCommand.getDescription());
        TextView address = (TextView) findViewById(R.id.address);
        address.setText(shopCommand.getAddress());

        List<String> imagePaths = shopCommand.getPathList();
        int[] imageViews = new int[]{R.id.image_a, R.id.image_b, R.id.image_c, R.id.image_d};
        // Each picture path goes to the thumbnail at the same position, in the order a, b, c, d.
        // Thumbnails with no matching path get no listener and no tag from this loop.
        for (int index = 0; index < imagePaths.size(); index++) {
            String path = imagePaths.get(index);
            ImageView imageView = (ImageView) findViewById(imageViews[index]);
            imageView.setLayoutParams(imageParams);
            imageView.setOnClickListener(onClickListener);
            // The gallery index read back in onClick.
            imageView.setTag(index);
            path = StringUtils.getPicturePath(path);
            imageLoader.displayImage(path, imageView, defaultPictureOptions);
        }
        fillComments();
        findViewById(R.id.phone).setOnClickListener(onClickListener);
    }

    private void fillComments() {
        List<ShopCommentCommand> comments = shopCommand.getMessages();
        LinearLayout container = (LinearLayout) findViewById(R.id.layout_comments);
        // Comment times show only the two-digit month and day, with no year or time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        // Clearing first keeps a refetch from appending a second copy of the comments.
        container.removeAllViews();
        // A divider is inflated after each comment but added only before the next one, so dividers
        // sit between comments and none follows the last. With three comments the container holds
        // comment, divider, comment, divider, comment.
        View divider = null;
        for (ShopCommentCommand comment : comments) {
            View v = getLayoutInflater().inflate(R.layout.item_shop_comment, null);
            imageLoader.displayImage(StringUtils.getPicturePath(comment.getPath()), (ImageView) v.findViewById(R.id.avatar), avatarOptions);
            ((TextView) v.findViewById(R.id.name)).setText(comment.getAuthorName());
            ((TextView) v.findViewById(R.id.info)).setText(comment.getContent());
            String time = sdf.format(comment.getDateCreated());
            ((TextView) v.findViewById(R.id.time)).setText(time);
            if (null != divider) {
                container.addView(divider);
            }
            container.addView(v);
            divider = getLayoutInflater().inflate(R.layout.item_divider_margin, null);
        }
    }

    private void gallery(int index) {
        Intent intent = new Intent(this, GalleryActivity.class);
        // The full picture list is copied into a new ArrayList for the intent extra and sent with
        // the tapped index.
        intent.putExtra(Constant.Send.IMAGE_PATHS, new ArrayList<String>(shopCommand.getPathList()));
        intent.putExtra(Constant.Send.INDEX, index);
        intent.putExtra(Constant.Send.LOCAL, false);
        startActivity(intent);
    }

    /**
     * Swaps the action menu for the share dialog.
     */
    private void share() {
        shareDialog.show();
        dialog.dismiss();
    }

    /**
     * Posts the shop to the chosen platform through ShareSDK. The text fills the share_shop
     * template with the shop name, app name and download address, the title links to the portal
     * address, and the image is the large version of the shop's picture. The base implementation
     * is called after posting.
     */
    @Override
    protected final void share(ShareApp shareApp) {

        String name = shopCommand.getName();
        String text = getString(R.string.share_shop, name
                , getString(R.string.app_name)
                , getString(R.string.apk_address));
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(2);
        sp.setTitle("\u7766\u90bb\u5c0f\u94fa");
        String url = getString(R.string.portal_address);
        sp.setTitleUrl(url);
        sp.setText(text);
        String imagePath = StringUtils.getBigPicturePath(shopCommand.getPath());
        sp.setImageUrl(imagePath);
        Platform plat = ShareSDK.getPlatform(shareApp.getPlatformName());
        plat.share(sp);
        super.share(shareApp);
    }

    private void message() {
        Intent intent = new Intent(this, ShopCommentActivity.class);
        // The comment screen receives the shop id under the same String class name key this screen
        // reads its own id from.
        intent.putExtra(String.class.getName(), shopCommand.getId());
        startActivityForResult(intent, COMMENT);
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a comment screen that finished with RESULT_OK causes work: the flag makes
        // ShopListActivity reload from the start on its next onResume, and this screen refetches
        // its detail.
        if (COMMENT == requestCode && Activity.RESULT_OK == resultCode) {
            getPreferences().edit().putBoolean(Constant.Pref.SHOP_LIST_REFRESH_ON_RESUME, true).apply();
            fetchData();
        }
    }

    private void report() {
        Intent intent = new Intent(this, ShopFixActivity.class);
        intent.putExtra(String.class.getName(), shopCommand.getId());
        startActivity(intent);
        dialog.dismiss();
    }

    private void call() {
        String id = shopCommand.getId();
        String type = CallType.SHOP.name();
        String phoneNumber = shopCommand.getMobile();
        call(id, type, phoneNumber);
    }

    /**
     * Builds the top-right action menu. A new dialog is created on every successful fetch and
     * replaces any earlier one.
     */
    private void initDialog() {
        dialog = new Dialog(this, R.style.ActionMenu);
        dialog.setCancelable(true);
        View view = getLayoutInflater().inflate(R.layout.dialog_menu_shop, null);
        setItem(view, R.id.action_shop_share, R.drawable.ui_menu_share, R.string.action_share);
        String currentUserId = PropertyApplication.currentUser.getId();
        // a comment carrying only the current user's id, used to look up whether the user has already commented
        ShopCommentCommand ownComment = new ShopCommentCommand();
        ownComment.setAuthorId(currentUserId);
        // contains relies on ShopCommentCommand.equals. The probe carries only an author id, so it
        // matches the user's comment only if equality is decided by author id.
        boolean commented = shopCommand.getMessages().contains(ownComment);
        // A user who has already commented gets no comment action.
        if (commented) {
            view.findViewById(R.id.action_shop_message).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.action_shop_message).setVisibility(View.VISIBLE);
            setItem(view, R.id.action_shop_message, R.drawable.ui_menu_message, R.string.action_message);
        }
        setItem(view, R.id.action_shop_report, R.drawable.ui_menu_report, R.string.action_report);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Places the menu just below the title bar and inset from the right edge, anchored to the
        // top-right corner.
        lp.y = dpToPx(R.dimen.bar_default_height);
        lp.x = dpToPx(R.dimen.ui_margin_b);
        dialogWindow.setGravity(Gravity.TOP | Gravity.RIGHT);
        dialogWindow.setAttributes(lp);
    }

    /**
     * Fills one menu row: the row found by actionId gets the shared listener, and its icon and
     * label children get the given drawable and string resources.
     */
    private void setItem(View view, int actionId, int icon, int name) {
        View v = view.findViewById(actionId);
        v.setOnClickListener(onClickListener);
        ImageView imageView = (ImageView) v.findViewById(R.id.icon);
        imageView.setImageResource(icon);
        TextView textView = (TextView) v.findViewById(R.id.label);
        textView.setText(name);
    }
}
