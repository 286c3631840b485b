/*
 * Android screen for writing a post or a service listing: free text, up to four pictures taken or
 * picked one slot at a time, a suggested tag chosen under four tabs, and an optional street
 * address from the location fix, all sent as a form with files to one of two URLs. The ShareType
 * extra from the launching intent decides which areas show, whether a picture is required, which
 * URL is used and where the user goes after success. The images list and the imgActions map
 * describe the same four slots and must change together with the views img1 to img4;
 * onActivityResult fills slots and onLongClick deletes them with a shift to the left. Submitting
 * runs checkInput, then prepareForSubmission, which compresses pictures inside AsyncTask.execute
 * and calls submission back on the UI thread.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.StringCommand;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.CM;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class PublishShareActivity extends LocationActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Base request code for picture picks: selectPicture adds the slot number, 1 to 4, and the
     * case labels in onActivityResult match the same sums, so each slot gets its own code.
     */
    private static final int REQUEST_SELECT_PICTURE = 232;
    /**
     * Camera output target for the pending pick. It is static, so every instance of this activity
     * shares it. handleSelectedImage replaces it with the gallery URI when one is returned, and
     * deleteTempFile reads it to remove an unused capture file.
     */
    private static Uri outputFileUri;
    /**
     * State of each picture slot, keyed 1 to 4 rather than 0 to 3 like images. hide means the view
     * is invisible, add means it shows the add-picture button, and display means it holds a
     * picture. Filling a slot turns the next one into add, and deleting shifts later pictures
     * left, so filled slots stay at the front.
     */
    public final Map<Integer, ImgAction> imgActions = CM.getHashMap();
    /**
     * Street text from the last location fix. onLocated builds it, checkAddress shows it, and it
     * is sent as the address field only while addressPermitted is true.
     */
    private String address;
    /**
     * Whether the location is shown and shared. It is loaded from and saved to the
     * addressPermitted preference, defaulting to true, and it gates both the address field on
     * submit and the coordinates passed to share().
     */
    private boolean addressPermitted = true;
    /**
     * Trimmed text of the input field, set by checkInput (or testShare) and read later by the
     * background submission step.
     */
    private String content;
    private Access access;
    /**
     * Text of the selected suggestion chip, or null when no chip is selected; it is sent as the
     * tag field only when it has text.
     */
    private String tag;

    /**
     * Chips for the current tab's suggestions. updateTags rebuilds the list in place, and onClick
     * scans it to toggle selection.
     */
    private List<TextView> suggestTagViews;
    private List<String> picturePaths;
    private EditText inputField;
    private ShareType shareType;
    private AnimationDrawable loadingViewAnim;

    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    /**
     * Square thumbnail size from initImageSize. Its width is also the target width when decoding
     * thumbnails, so it must be set before any slot is built or filled.
     */
    private ViewGroup.LayoutParams iv_lp;
    private int tvSize;
    /**
     * Tag tab layout params from initTagSize: a quarter of the usable width and the natural
     * height.
     */
    private LinearLayout.LayoutParams tv_lp;

    /**
     * The share type is read from an intent extra keyed by the ShareType class name. With no extra
     * it is null, every check below takes its non-matching branch, and the screen shows the post
     * hint, the image row and the address and tag area. initImageSize has to run before
     * prepareImages because the image views and the preloaded thumbnail use iv_lp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareType = (ShareType) getIntent().getSerializableExtra(ShareType.class.getName());
        addressPermitted = PropertyApplication.preferences.getBoolean("addressPermitted", true);
        setContentView(R.layout.activity_publish_share);

        int title = R.string.activity_title_publish_share;

        if (ShareType.picture_optional == shareType) {
            title = R.string.activity_title_publish_service;
            ((EditText) findViewById(R.id.input)).setHint(R.string.hint_service);
        } else {
            ((EditText) findViewById(R.id.input)).setHint(R.string.hint_post);
        }
        setTitleBar(false, title, RightAction.TEXT, R.string.btn_submit, this);
        enableRightAction(true);

        inputField = (EditText) findViewById(R.id.input);
        inputField.setTag(false);

        if (ShareType.picture_none == shareType) {
            findViewById(R.id.input_divider).setVisibility(View.GONE);
            findViewById(R.id.images).setVisibility(View.GONE);
        } else {
            initImageSize();
            prepareImages();
        }

        if (ShareType.picture_optional == shareType) {
            findViewById(R.id.layout_address_tag).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_address_tag).setVisibility(View.VISIBLE);
            initTagTabs();
            // Tapping the address row calls checkAddress(true), which flips addressPermitted and
            // saves the new value.
            findViewById(R.id.layout_address).setOnClickListener(this);

        }
    }

    /* init imageviews*/
    private final List<String> images = new ArrayList<String>(4);
    private final int REQUEST_EDIT = 0;
    /**
     * Request code used by choosePicture for the gallery grid screen.
     */
    private final int REQUEST_PIC = 1;

    /**
     * images holds one file path per slot in slot order, and an empty string marks an empty slot;
     * the four placeholders let set(i - 1, ...) work without growing the list. All four slots
     * start hidden. initImages then opens slot 1 as add, and for picture_essential initPost may
     * fill slot 1 from the intent.
     */
    private void prepareImages() {
        LinearLayout layout_imgs = (LinearLayout) findViewById(R.id.images);

        images.add("");
        images.add("");
        images.add("");
        images.add("");

        imgActions.put(1, ImgAction.hide);
        imgActions.put(2, ImgAction.hide);
        imgActions.put(3, ImgAction.hide);
        imgActions.put(4, ImgAction.hide);

        initImages(layout_imgs);
        if (ShareType.picture_essential == shareType) {
            initPost();
        }
    }

    /**
     * Preloads slot 1 with the picture path passed under IMAGE_PATHS. On success slot 1 becomes
     * display and slot 2 becomes the visible add slot. If decoding throws IOException, slot 1
     * stays add and checkInput will still ask for a picture.
     */
    private void initPost() {
        String imagePath = getIntent().getStringExtra(Constant.Send.IMAGE_PATHS);
        if (StringUtils.hasText(imagePath)) {
            try {
                Bitmap photo = ImageUtils.getThumbnail(context, Uri.fromFile(new File(imagePath)), iv_lp.width);
                images.set(0, imagePath);
                img1.setImageBitmap(photo);
                img2.setVisibility(View.VISIBLE);
                imgActions.put(1, ImgAction.display);
                imgActions.put(2, ImgAction.add);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires the four tab views to onClick. performClick runs the same path as a user tap, so the
     * food tab starts selected with its chips shown.
     */
    private void initTagTabs() {
        initTagSize();
        findViewById(R.id.tab_food).setOnClickListener(this);
        findViewById(R.id.tab_trip).setOnClickListener(this);
        findViewById(R.id.tab_fun).setOnClickListener(this);
        findViewById(R.id.tab_beauty).setOnClickListener(this);
        findViewById(R.id.tab_food).performClick();
    }

    /**
     * Called after a location attempt; bdLocation comes from LocationActivity. The address is
     * rebuilt from scratch out of the street part only, so a fix without a street leaves it empty
     * and shows a toast instead of the address row. A non-empty address is drawn with
     * checkAddress(false), which uses the saved preference without toggling it.
     */
    @Override
    protected void onLocated() {
        if (bdLocation != null) {
            address = "";
            addToAddress(bdLocation.getStreet());
            if (!StringUtils.hasText(address)) {
                toast(R.string.toast_address_empty);
            } else {
                findViewById(R.id.layout_address).setVisibility(View.VISIBLE);
                checkAddress(false);
            }
        }
    }

    /**
     * A failed fix does nothing here, so address keeps whatever it held before.
     */
    @Override
    protected void onLocateFailure() {

    }

    /**
     * Appends a part only when it has text, so null or blank parts add nothing to the address.
     */
    private void addToAddress(String part) {
        if (StringUtils.hasText(part)) {
            address += part;
        }
    }

    /*init image views*/
    private void initImages(LinearLayout layout_imgs) {
        // Builds the four slot views in code with the same setup: iv_lp size, add-picture image,
        // center crop, and this activity as click and long-click listener. Each view gets its own
        // id and is kept in img1 to img4, so onClick and onLongClick can tell the slots apart by
        // reference. Slots 2 to 4 start INVISIBLE rather than GONE, so they keep their space in
        // the row.
        List<ImageView> ivs = new ArrayList<>();

        LayoutInflater inflater = getLayoutInflater();

        ImageView img = (ImageView) inflater.inflate(R.layout.image, null);
        img.setLayoutParams(iv_lp);//设置layoutParams
        img.setImageResource(R.drawable.button_post_add_picture);
        img.setOnClickListener(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setOnLongClickListener(this);
        img.setId(R.id.img1);
        img1 = img;
        // Slot 1 is the only slot open at first.
        imgActions.put(1, ImgAction.add);
        ivs.add(img);
        img = (ImageView) inflater.inflate(R.layout.image, null);
        img.setLayoutParams(iv_lp);//设置layoutParams
        img.setImageResource(R.drawable.button_post_add_picture);
        img.setOnClickListener(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setOnLongClickListener(this);
        img.setId(R.id.img2);
        img.setVisibility(View.INVISIBLE);
        img2 = img;
        ivs.add(img);
        img = (ImageView) inflater.inflate(R.layout.image, null);
        img.setLayoutParams(iv_lp);//设置layoutParams
        img.setImageResource(R.drawable.button_post_add_picture);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setOnClickListener(this);
        img.setOnLongClickListener(this);
        img.setId(R.id.img3);
        img.setVisibility(View.INVISIBLE);
        img3 = img;
        ivs.add(img);
        img = (ImageView) inflater.inflate(R.layout.image, null);
        img.setLayoutParams(iv_lp);//设置layoutParams
        img.setImageResource(R.drawable.button_post_add_picture);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setOnClickListener(this);
        img.setOnLongClickListener(this);
        img.setId(R.id.img4);
        img.setVisibility(View.INVISIBLE);
        img4 = img;
        ivs.add(img);

        // The thumbnail width, the gap and the edge margin dimensions are passed to
        // ViewUtils.addViews together with the four views for the images row.
        int gap = getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        int width = getResources().getDimensionPixelOffset(R.dimen.ui_margin_f);
        ViewUtils.addViews(this, layout_imgs, ivs, iv_lp.width, Gravity.CENTER, gap, width);
    }

    /**
     * Sizes a row of four square thumbnails as the screen width minus three gaps and two edge
     * margins, divided by four. For example, a 1080 px screen with 20 px gaps and 30 px margins
     * gives (1080 - 60 - 60) / 4 = 240 px per side. tvSize comes from a separate split into five
     * that uses other dimensions.
     */
    private void initImageSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int win_width = dm.widthPixels;

        int spacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        int size = (int) ((win_width - getResources().getDimensionPixelSize(R.dimen.edge_padding) * 2 - spacing * 3) / 5.0f);
        tvSize = size;

        int padding_distance = getResources().getDimensionPixelSize(R.dimen.ui_margin_d);
        int edge_padding = getResources().getDimensionPixelSize(R.dimen.ui_margin_f);
        size = (int) ((win_width - padding_distance * 3 - edge_padding * 2) / 4.0f);
        iv_lp = new RelativeLayout.LayoutParams(size, size);
    }

    /*分享到*/
    public void share(String text, String imagePath, String plat) {
        // Sends the text and one local image to the ShareSDK platform named by plat. Coordinates
        // are attached only when the user allows the address and a fix exists, and they are
        // narrowed from double to float for ShareParams.
        ShareSDK.initSDK(context);
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle("陌邻-拍照分享");
        if (addressPermitted && bdLocation != null) {
            sp.setLatitude((float) bdLocation.getLatitude());
            sp.setLongitude((float) bdLocation.getLongitude());
        }
        sp.setText(text);
        sp.setImagePath(imagePath);
        sp.setShareType(2);
        Platform platform = ShareSDK.getPlatform(plat);
        platform.share(sp);
    }

    /**
     * Handles every click target on the screen. The first chain covers suggestion chips and the
     * submit action. The second chain is separate and is always checked; it covers picture slots,
     * the address row and the tag tabs.
     */
    @Override
    public void onClick(View view) {
        if (R.id.tag == view.getId()) {
            // With distinct tag texts, a chip ends up selected only when it has the clicked chip's
            // tag and the clicked chip was not already selected. Clicking an unselected chip "B"
            // selects only B and sets tag to "B"; clicking it again clears every chip and sets tag
            // to null. After the loop, view.isSelected() holds the clicked chip's new state.
            for (TextView tv : suggestTagViews) {
                tv.setSelected(view.getTag().equals(tv.getTag()) && !view.isSelected());
            }
            tag = view.isSelected() ? (String) view.getTag() : null;
        } else if (view.getId() == R.id.title_bar_text_action) {
            // Submitting is allowed only after checkInput has stored the trimmed content and
            // passed the picture rule.
            if (checkInput()) {
                prepareForSubmission();
            }
        }

        // Tapping a slot opens the picker for that slot whether it shows the add button or a
        // picture, so picking on a filled slot replaces its picture.
        if (view == img1) {
            selectPicture(1);
        } else if (view == img2) {
            selectPicture(2);
        } else if (view == img3) {
            selectPicture(3);
        } else if (view == img4) {
            selectPicture(4);
        } else if (R.id.layout_address == view.getId()) {
            checkAddress(true);
        } else if (R.id.tab_food == view.getId()) {
            onTagTabSelected(view.getId());
        } else if (R.id.tab_trip == view.getId()) {
            onTagTabSelected(view.getId());
        } else if (R.id.tab_fun == view.getId()) {
            onTagTabSelected(view.getId());
        } else if (R.id.tab_beauty == view.getId()) {
            onTagTabSelected(view.getId());
        }
    }

    /**
     * Maps each tab to its bottom line view. The chosen tab is selected, gets its divider pattern
     * and chips, and has its bottom line hidden. Every other tab is deselected and shows its
     * bottom line. HashMap order is unspecified, but each tab is visited once, so the end state
     * does not depend on that order.
     */
    private void onTagTabSelected(Integer tabId) {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(R.id.tab_food, R.id.bottom_food);
        map.put(R.id.tab_trip, R.id.bottom_trip);
        map.put(R.id.tab_fun, R.id.bottom_fun);
        map.put(R.id.tab_beauty, R.id.bottom_beauty);

        for (Integer id : map.keySet()) {
            if (tabId.equals(id)) {
                findViewById(id).setSelected(true);
                checkTagTab(true, tabId);
                showTags(tabId);
                findViewById(map.get(id)).setVisibility(View.GONE);
            } else {
                findViewById(id).setSelected(false);
                checkTagTab(false, tabId);
                findViewById(map.get(id)).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the suggestion string array for the given tab id; only the four tab ids are matched.
     */
    private void showTags(Integer tabId) {
        String[] tags = null;
        if (Integer.valueOf(R.id.tab_food).equals(tabId)) {
            tags = getResources().getStringArray(R.array.tag_food);
        } else if (Integer.valueOf(R.id.tab_trip).equals(tabId)) {
            tags = getResources().getStringArray(R.array.tag_trip);
        } else if (Integer.valueOf(R.id.tab_fun).equals(tabId)) {
            tags = getResources().getStringArray(R.array.tag_fun);
        } else if (Integer.valueOf(R.id.tab_beauty).equals(tabId)) {
            tags = getResources().getStringArray(R.array.tag_beauty);
        }

        updateTags(tags);
    }

    /**
     * Reuses the chip list, creating it on first use, and fills it with one inflated chip per
     * string. Each chip's view tag is its own text, which onClick compares and copies into tag.
     * The list goes to ViewUtils.addViews with full parent width, left gravity, a small gap and
     * twice the edge margin.
     */
    private void updateTags(String[] tags) {
        if (suggestTagViews == null) {
            suggestTagViews = new ArrayList<TextView>();
        } else {
            suggestTagViews.clear();
        }
        LinearLayout layout_tags_suggest = (LinearLayout) findViewById(R.id.tags_suggestion);

        int ph = getResources().getDimensionPixelSize(R.dimen.ui_margin_d);
        int pv = getResources().getDimensionPixelSize(R.dimen.ui_margin_b);
        for (String tag : tags) {
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.item_suggest_tag_register, null);
            tv.setText(tag);
            tv.setTag(tag);
            tv.setPadding(ph, pv, ph, pv);
            tv.setOnClickListener(this);
            suggestTagViews.add(tv);
        }
        int gap = getResources().getDimensionPixelOffset(R.dimen.ui_margin_b);
        int width = getResources().getDimensionPixelOffset(R.dimen.ui_margin_f) * 2;
        ViewUtils.addViews(this, layout_tags_suggest, suggestTagViews, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT, gap, width);
    }

    /* 调整标签宽度*/
    private void initTagSize() {
        // Takes a quarter of the screen width after four edge margins and three spacings. With a
        // 1080 px screen, 20 px margins and 10 px spacing this is (1080 - 80 - 30) / 4 = 242.5,
        // truncated to 242.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int win_width = dm.widthPixels;

        int padding_distance = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        int edge_padding = getResources().getDimensionPixelSize(R.dimen.ui_margin_d);

        int width = (int) ((win_width - edge_padding * 4 - padding_distance * 3) / 4.0f);
        tv_lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * With check true, it shows the dividers that belong to the chosen tab and hides the rest:
     * food shows divider 1, trip shows 1 and 2, fun shows 2 and 3, and beauty shows 3. With check
     * false, it sets the divider drawable under the tab view whose id is passed in.
     */
    private void checkTagTab(boolean check, Integer tabId) {
        TextView tv = (TextView) findViewById(tabId);
        if (check) {
            if (Integer.valueOf(R.id.tab_food).equals(tabId)) {
                findViewById(R.id.horizontal_divider_1).setVisibility(View.VISIBLE);
                findViewById(R.id.horizontal_divider_2).setVisibility(View.GONE);
                findViewById(R.id.horizontal_divider_3).setVisibility(View.GONE);
            } else if (Integer.valueOf(R.id.tab_trip).equals(tabId)) {
                findViewById(R.id.horizontal_divider_1).setVisibility(View.VISIBLE);
                findViewById(R.id.horizontal_divider_2).setVisibility(View.VISIBLE);
                findViewById(R.id.horizontal_divider_3).setVisibility(View.GONE);
            } else if (Integer.valueOf(R.id.tab_fun).equals(tabId)) {
                findViewById(R.id.horizontal_divider_1).setVisibility(View.GONE);
                findViewById(R.id.horizontal_divider_2).setVisibility(View.VISIBLE);
                findViewById(R.id.horizontal_divider_3).setVisibility(View.VISIBLE);
            } else if (Integer.valueOf(R.id.tab_beauty).equals(tabId)) {
                findViewById(R.id.horizontal_divider_1).setVisibility(View.GONE);
                findViewById(R.id.horizontal_divider_2).setVisibility(View.GONE);
                findViewById(R.id.horizontal_divider_3).setVisibility(View.VISIBLE);
            }
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.publish_share_divider);
        }
    }

    /**
     * When change is true, it flips addressPermitted and commits it to preferences at once, so the
     * choice carries over to the next launch; when change is false, it only redraws. The row then
     * shows either the address with the normal icon or the off label with the disabled icon and
     * lighter text.
     */
    private void checkAddress(boolean change) {
        if (change) {
            addressPermitted = !addressPermitted;
            PropertyApplication.preferences.edit().putBoolean("addressPermitted", addressPermitted).commit();
        }

        if (addressPermitted) {
            ((ImageView) findViewById(R.id.addr_icon)).setImageResource(R.drawable.ui_icon_point);
            ((TextView) findViewById(R.id.address)).setText(address);
            ((TextView) findViewById(R.id.address)).setTextColor(Color.parseColor("#646464"));
        } else {
            ((TextView) findViewById(R.id.address)).setText(R.string.label_address_off);
            ((ImageView) findViewById(R.id.addr_icon)).setImageResource(R.drawable.icon_point_dis);
            ((TextView) findViewById(R.id.address)).setTextColor(Color.parseColor("#b4b4b4"));
        }
    }

    /**
     * Stores the trimmed input in content. It returns true when that text is non-empty and, for
     * picture_essential, slot 1 is no longer the add slot, meaning it holds a picture. Each
     * failure shows its own toast and returns false.
     */
    private boolean checkInput() {
        boolean result = false;
        content = inputField.getText().toString().trim();
        if (!StringUtils.hasText(content)) {
            toast(R.string.warn_share_content_empty);
        } else {
            if (ShareType.picture_essential == shareType) {
                if (imgActions.get(1) == ImgAction.add) {
                    toast(getString(R.string.warn_share_image_none));
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Opens the gallery grid with a copy of picturePaths as the current selection and the share
     * picture limit as the cap; the result comes back under REQUEST_PIC.
     */
    private void choosePicture() {
        Intent intent = new Intent(this, GalleryGridActivity.class);
        intent.putStringArrayListExtra(Constant.Send.SELECTED_PICTURES, new ArrayList<String>(picturePaths));
        intent.putExtra(Constant.Send.PICTURE_COUNT, Constant.CountLimit.SHARE_PICTURE);
        startActivityForResult(intent, REQUEST_PIC);
    }

    /* prepare for posting*/
    private void prepareForSubmission() {
        // Shows progress, then builds the form fields. content is always sent and tag only when
        // one is chosen. lat and lng are sent whenever a fix exists, even with the address turned
        // off, while address is sent only when it is allowed. Compression runs inside
        // AsyncTask.execute, and the follow-up goes through runOnUiThread because submission and
        // the dialog touch views.
        progressDialog.show();

        //set what to post
        final List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
        basicNameValuePairs.add(new BasicNameValuePair("content", content));
        if (StringUtils.hasText(tag)) {
            basicNameValuePairs.add(new BasicNameValuePair("tag", tag));
        }
        if (bdLocation != null) {
            basicNameValuePairs.add(new BasicNameValuePair("lat", "" + bdLocation.getLatitude()));
            basicNameValuePairs.add(new BasicNameValuePair("lng", "" + bdLocation.getLongitude()));
            if (addressPermitted) {
                basicNameValuePairs.add(new BasicNameValuePair("address", address));
            }
        }
        final List<File> files = new ArrayList<>();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Walks the slots in order and skips empty paths. Each picture is compressed to
                // the upload size limit and kept only if the resulting file exists, so files keeps
                // slot order without gaps.
                for (String picturePath : images) {
                    if (picturePath.length() > 0) {
                        File f = new File(picturePath);
                        f = FileUtils.compressPicture(f, Constant.CountLimit.UPLOAD_PICTURE_SIZE);
                        if (f.exists()) {
                            files.add(f);
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Submits when any of content, pictures or tag is present; otherwise it
                        // closes the dialog and shows the empty-content toast again.
                        if (StringUtils.hasText(content) || !files.isEmpty() || StringUtils.hasText(tag)) {
                            submission(basicNameValuePairs, files);
                        } else {
                            progressDialog.dismiss();
                            toast(R.string.warn_share_content_empty);
                        }
                    }
                });
            }
        });
    }

    /**
     * picture_optional posts to the service URL and the other types post to the share URL. On
     * success the share list is refreshed. The service screen then returns RESULT_OK to its caller
     * and closes, while the other types move on to the detail screen. On failure the server
     * message is shown and the screen stays open with its input intact, so the user can submit
     * again.
     */
    private void submission(List<BasicNameValuePair> basicNameValuePairs, List<File> files) {
        String url = Urls.PUBLISH_SHARE;
        if (ShareType.picture_optional == shareType) {
            url = Urls.PUBLISH_SERVICE;
        }

        SubmissionTask<StringCommand.ItemResult> submissionTask = new SubmissionTask<>(this, url, StringCommand.ItemResult.class, basicNameValuePairs, files, new SubmissionTask.OnResponse<StringCommand.ItemResult>() {
            @Override
            public void handle(StringCommand.ItemResult command) {
                progressDialog.dismiss();
                if (command.isOK()) {
                    refreshShareList(true);
                    if (ShareType.picture_optional == shareType) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        toShareDetail(command);
                    }
                } else {
                    toast(command.getMessage());
                }
            }
        }, true);
        submissionTask.execute();
    }


    /**
     * Call counter for testShare.
     */
    int count = 0;

    /**
     * Each call submits one post with the text "test: n" and increases count by one; after 100
     * calls it does nothing.
     */
    private void testShare() {
        if (count < 100) {
            count++;
            content = "test: " + count;
            prepareForSubmission();
        }
    }

    /**
     * Marks the share list as updated in preferences, then opens the detail screen for the new
     * share id carried in the response data and closes this screen.
     */
    private void toShareDetail(StringCommand.ItemResult command) {
        getPreferences().edit().putBoolean(Constant.Pref.SHARE_UPDATED, true).commit();
        emptyResultNotice(command);

        String id = command.getData();
        Intent intent = new Intent(this, ShareDetailActivity.class);
        intent.putExtra(Boolean.class.getName(), true);
        intent.putExtra(Constant.Send.SHARE_SUBMIT, true);
        intent.putExtra(Constant.Send.SHARE_ID, id);
        startActivity(intent);
        finish();
    }

    /**
     * Creates a fresh image file as the camera target. If that throws or returns null, a toast
     * reports the storage problem and nothing opens. The chooser lists the gallery pick and adds
     * the camera capture as an extra choice.
     */
    private void selectPicture(int i) {
        File file = null;
        try {
            file = FileUtils.createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file == null) {
            toast(getString(R.string.warn_sdcard_unmounted));
            return;
        } else {
            outputFileUri = Uri.fromFile(file);
        }

        // Camera.
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its picture into the prepared file, which is why handleSelectedImage
        // can fall back to outputFileUri when no URI comes back.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "请选择图片");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});

        // Slot i uses REQUEST_SELECT_PICTURE + i, and the switch in onActivityResult matches the
        // same sums to route the result back to the slot.
        startActivityForResult(chooserIntent, i + REQUEST_SELECT_PICTURE);
    }

    /**
     * Removes the prepared capture file only when it exists and is empty, meaning no capture was
     * written into it. A file with content is kept because the slot may point at it.
     */
    private void deleteTempFile() {
        if (outputFileUri != null) {
            File file = new File(outputFileUri.getPath());
            if (file.exists() && file.length() == 0) {
                file.delete();
            }
        }
    }

    /**
     * Only successful results are handled. The empty capture file is cleaned up first, then the
     * request code picks the slot; codes other than the four slot codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            deleteTempFile();
            switch (requestCode) {
                case REQUEST_SELECT_PICTURE + 1:
                    handleSelectedImage(data, 1);
                    break;
                case REQUEST_SELECT_PICTURE + 2:
                    handleSelectedImage(data, 2);
                    break;
                case REQUEST_SELECT_PICTURE + 3:
                    handleSelectedImage(data, 3);
                    break;
                case REQUEST_SELECT_PICTURE + 4:
                    handleSelectedImage(data, 4);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Picks from the gallery return the image URI in data; a camera capture may return null data or
     * data without a URI, and then the URI set in selectPicture is used. A failed decode leaves the
     * slot state as it was and only shows a toast.
     */
    private void handleSelectedImage(Intent data, int i) {
        try {
            if (data != null && data.getData() != null)
                outputFileUri = data.getData();
            Bitmap bitmap = null;
            if (outputFileUri != null) {
                // The thumbnail is decoded at the slot width, and a null bitmap counts as an
                // unusable picture.
                bitmap = ImageUtils.getThumbnail(this, outputFileUri, iv_lp.width);
            }
            if (bitmap == null) {
                toast(R.string.warn_invalid_picture);
            } else {
                // Prefers the file path resolved from a content URI. If that yields null, the
                // URI's own path is used, which for the camera's file URI is the capture file.
                String picturePath = "";
                if (outputFileUri != null) {
                    picturePath = FileUtils.getRealPathFromURI(this, outputFileUri);
                    if (picturePath == null) {
                        picturePath = outputFileUri.getPath();
                    }
                }
                // Filling slot i reveals slot i+1 as the next "add" slot, unless it already holds a
                // picture. Slot 4 has no slot after it.
                images.set(i - 1, picturePath);
                switch (i) {
                    case 1:
                        img1.setImageBitmap(bitmap);
                        imgActions.put(1, ImgAction.display);
                        img2.setVisibility(View.VISIBLE);
                        if (imgActions.get(2) != ImgAction.display) {
                            imgActions.put(2, ImgAction.add);
                        }
                        break;
                    case 2:
                        img2.setImageBitmap(bitmap);
                        imgActions.put(2, ImgAction.display);
                        img3.setVisibility(View.VISIBLE);
                        if (imgActions.get(3) != ImgAction.display) {
                            imgActions.put(3, ImgAction.add);
                        }
                        break;
                    case 3:
                        img3.setImageBitmap(bitmap);
                        imgActions.put(3, ImgAction.display);
                        img4.setVisibility(View.VISIBLE);
                        if (imgActions.get(4) != ImgAction.display) {
                            imgActions.put(4, ImgAction.add);
                        }
                        break;
                    case 4:
                        img4.setImageBitmap(bitmap);
                        imgActions.put(4, ImgAction.display);
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // delete
    private void confirmDelete(
            DialogInterface.OnClickListener onNegativeButtonClickListener) {
        // The passed listener is attached to the positive button, so it runs only when the user
        // confirms; the negative button has no listener. show() is posted to the decor view so it
        // runs after the current long-click callback returns.
        final MessageDialog dialog = new MessageDialog.Builder(context)
                .setTitle(R.string.dialog_title_delete)
                .setText(getString(R.string.dialog_message_delete))
                .setPositiveButton("是", onNegativeButtonClickListener)
                .setNegativeButton("否", null).create();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Only a slot in the display state offers deletion. Confirming removes that picture and shifts
     * every later slot one place left, both the path in images and the bitmap on the view, then
     * resets slot 4 to the add button. The state fix-up works down from slot 4 to find the old add
     * slot, hides it and makes the slot before it the new add slot. Returning true consumes the
     * long press, so no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        // Slot 4 has nothing after it, so deleting it only turns it back into the add slot.
        if (v == img4 && imgActions.get(4) == ImgAction.display) {
            confirmDelete(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    imgActions.put(4, ImgAction.add);
                    images.set(3, "");
                    img4.setImageResource(R.drawable.button_post_add_picture);
                }
            });
        }

        // If slot 4 held a picture, it stays visible as the new add slot; otherwise slot 4 was the
        // add slot, so it is hidden and slot 3 becomes add.
        if (v == img3 && imgActions.get(3) == ImgAction.display) {
            confirmDelete(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    images.set(2, images.get(3));
                    images.set(3, "");
                    if (img4.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable bd = (BitmapDrawable) img4.getDrawable();
                        img3.setImageBitmap(bd.getBitmap());
                    } else {
                        img3.setImageResource(R.drawable.button_post_add_picture);
                    }
                    img4.setImageResource(R.drawable.button_post_add_picture);
                    if (imgActions.get(4) == ImgAction.display) {
                        imgActions.put(4, ImgAction.add);
                    } else {
                        img4.setVisibility(View.INVISIBLE);
                        imgActions.put(4, ImgAction.hide);
                        imgActions.put(3, ImgAction.add);
                    }
                }
            });
        }

        if (v == img2 && imgActions.get(2) == ImgAction.display) {
            confirmDelete(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    images.set(1, images.get(2));
                    images.set(2, images.get(3));
                    images.set(3, "");
                    if (img3.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable bd = (BitmapDrawable) img3.getDrawable();
                        img2.setImageBitmap(bd.getBitmap());
                    } else {
                        img2.setImageResource(R.drawable.button_post_add_picture);
                    }
                    if (img4.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable bd = (BitmapDrawable) img4.getDrawable();
                        img3.setImageBitmap(bd.getBitmap());
                    } else {
                        img3.setImageResource(R.drawable.button_post_add_picture);
                    }
                    img4.setImageResource(R.drawable.button_post_add_picture);
                    if (imgActions.get(4) == ImgAction.display) {
                        imgActions.put(4, ImgAction.add);
                    } else if (imgActions.get(4) == ImgAction.add) {
                        img4.setVisibility(View.INVISIBLE);
                        imgActions.put(4, ImgAction.hide);
                        imgActions.put(3, ImgAction.add);
                    } else if (imgActions.get(3) == ImgAction.display) {
                        imgActions.put(3, ImgAction.add);
                    } else if (imgActions.get(3) == ImgAction.add) {
                        img3.setVisibility(View.INVISIBLE);
                        imgActions.put(3, ImgAction.hide);
                        imgActions.put(2, ImgAction.add);
                    } else {
                        imgActions.put(2, ImgAction.add);
                    }
                }
            });
        }

        // Example: slots 1 and 2 filled, slot 3 add, slot 4 hidden. Deleting slot 1 moves slot 2's
        // path and bitmap into slot 1 and the add image into slot 2. Slot 4 is hidden, so the
        // checks reach slot 3 in the add state, hide it and make slot 2 add. The result is
        // display, add, hide, hide.
        if (v == img1 && imgActions.get(1) == ImgAction.display) {
            confirmDelete(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    images.set(0, images.get(1));
                    images.set(1, images.get(2));
                    images.set(2, images.get(3));
                    images.set(3, "");
                    if (img2.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable bd = (BitmapDrawable) img2.getDrawable();
                        img1.setImageBitmap(bd.getBitmap());
                    } else {
                        img1.setImageResource(R.drawable.button_post_add_picture);
                    }
                    if (img3.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable bd = (BitmapDrawable) img3.getDrawable();
                        img2.setImageBitmap(bd.getBitmap());
                    } else {
                        img2.setImageResource(R.drawable.button_post_add_picture);
                    }
                    if (img4.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable bd = (BitmapDrawable) img4.getDrawable();
                        img3.setImageBitmap(bd.getBitmap());
                    } else {
                        img3.setImageResource(R.drawable.button_post_add_picture);
                    }
                    img4.setImageResource(R.drawable.button_post_add_picture);
                    if (imgActions.get(4) == ImgAction.display) {
                        imgActions.put(4, ImgAction.add);
                    } else if (imgActions.get(4) == ImgAction.add) {
                        img4.setVisibility(View.INVISIBLE);
                        imgActions.put(4, ImgAction.hide);
                        imgActions.put(3, ImgAction.add);
                    } else if (imgActions.get(3) == ImgAction.display) {
                        imgActions.put(3, ImgAction.add);
                    } else if (imgActions.get(3) == ImgAction.add) {
                        img3.setVisibility(View.INVISIBLE);
                        imgActions.put(3, ImgAction.hide);
                        imgActions.put(2, ImgAction.add);
                    } else if (imgActions.get(2) == ImgAction.display) {
                        imgActions.put(2, ImgAction.add);
                    } else if (imgActions.get(2) == ImgAction.add) {
                        img2.setVisibility(View.INVISIBLE);
                        imgActions.put(2, ImgAction.hide);
                        imgActions.put(1, ImgAction.add);
                    }
                }
            });
        }

        return true;
    }

    /**
     * Serializable holder for a post's parts: tag, body text, image paths and access level;
     * imagePaths is declared as an ArrayList, which is itself Serializable.
     */
    public static class ShareInput implements Serializable {
        public String tag;
        public String textBody;
        public ArrayList<String> imagePaths;
        public Access access;
    }


    /**
     * Chosen by the launching intent. picture_none hides the image row. picture_optional hides the
     * address and tags, posts to the service URL and returns RESULT_OK. picture_essential requires
     * a picture in slot 1 and may preload one from the intent.
     */
    public static enum ShareType {
        picture_none, picture_optional, picture_essential;
    }

    /**
     * Visibility levels for a post, held by ShareInput.access and by the activity's access field.
     */
    public static enum Access {
        SELF, FRIEND, ALL;
    }

}
