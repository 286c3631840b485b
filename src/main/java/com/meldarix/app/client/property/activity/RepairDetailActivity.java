/*
 * Renders a single repair request as a three-step timeline of submitted, in process and done,
 * built from the item passed in the intent. onCreate sizes a bitmap cache and a square thumbnail
 * size before the sections are drawn, because the submit section's images depend on both. Each
 * section checks the item's state to decide whether it is hidden. The done section offers a
 * tap-to-rate prompt until the item is evaluated. Confirming the rating dialog writes the rating
 * onto the in-memory item and redraws only that section.
 */
package com.meldarix.app.client.property.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.RepairItemCommand;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.widget.dialog.RatingDialog;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RepairDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The item being shown, read from the intent and updated in place when the user rates it.
     */
    private RepairItemCommand repairItemCommand;

    /**
     * Holds loaded thumbnails keyed by picture path, so images already fetched are set straight
     * from memory.
     */
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Shared square size for every thumbnail, computed once in initImageSize.
     */
    private ViewGroup.LayoutParams imageLayoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_repair_detail);
        setTitleBar(false, R.string.activity_title_repair, RightAction.ICON, R.drawable.ui_icon_action_add, this);

        // Must run before showContent, because fillImages reads both the cache and the layout
        // params.
        initBitmapCache();
        initImageSize();

        repairItemCommand = (RepairItemCommand) getIntent().getSerializableExtra(RepairItemCommand.class.getName());
        showContent();
    }


    /**
     * Drawn in timeline order, and each section hides itself when the item's state has not reached
     * it.
     */
    private void showContent() {
        setStateSubmit();

        setStateProcess();
        setStateDone();
    }


    private void initBitmapCache() {
        // The heap limit in kilobytes, one eighth of which goes to the cache; a 256 MB limit gives
        // 262144 KB and a 32768 KB cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        bitmapCache = ImageUtils.bitmapCache(cacheSize);
    }

    private void initImageSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;
        int timeLabel = dpToPx(R.dimen.repair_state_time_label);
        int timeLineIcon = dpToPx(R.dimen.repair_state_icon);
        int leftGap = dpToPx(R.dimen.ui_margin_b);
        int rightGap = dpToPx(R.dimen.edge_padding);
        int innerGap = dpToPx(R.dimen.edge_padding) * 2;
        int otherSpace = timeLabel + timeLineIcon + leftGap + rightGap + innerGap;

        int gapWidth = context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);
        int columns = 4;

        // Four thumbnails share the width left after the fixed timeline parts and three gaps
        // between them; with a width of 1080 px, gaps of 6 px and 300 px of other space, (1080 -
        // 18 - 300) / 4 = 190.5, truncated to 190 px.
        int imageSize = (int) (((float) maxWidth - gapWidth * (columns - 1) - otherSpace) / columns);

        imageLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
    }

    /**
     * The content container is emptied first, so the call after a rating replaces the unevaluated
     * prompt instead of adding a second block under it.
     */
    private void setStateDone() {
        View layout = findViewById(R.id.layout_done);
        // Hidden while the item is still in the submit or process state; any other state shows the
        // done step.
        if (repairItemCommand.getState() == RepairItemCommand.State.submit
                || repairItemCommand.getState() == RepairItemCommand.State.process) {
            layout.setVisibility(View.GONE);
        } else {
            ((LinearLayout) layout.findViewById(R.id.layout_content)).removeAllViews();
            ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.color.green);
            ((TextView) layout.findViewById(R.id.time)).setText(getTime(repairItemCommand.getDoneTime()));

            // An evaluated item shows its message and stars with a solid timeline, while an
            // unevaluated one shows a tappable prompt above a dashed line.
            if (repairItemCommand.isEvaluated()) {
                View container = getLayoutInflater().inflate(R.layout.fragment_repair_done_evaluated, null);
                ((TextView) container.findViewById(R.id.rate_message)).setText(repairItemCommand.getRateMessage());
                ((RatingBar) container.findViewById(R.id.rating_bar)).setRating(repairItemCommand.getRating());
                ((LinearLayout) layout.findViewById(R.id.layout_content)).addView(container);

                layout.findViewById(R.id.time_line_dash).setVisibility(View.GONE);
                layout.findViewById(R.id.time_line).setVisibility(View.VISIBLE);

            } else {
                View container = getLayoutInflater().inflate(R.layout.fragment_repair_done_unevaluated, null);

                ((TextView) container.findViewById(R.id.message)).setText(RepairItemCommand.State.done.getMessage());
                // Taps on this prompt reach onClick through the message id and open the rating
                // dialog.
                container.findViewById(R.id.message).setOnClickListener(this);

                ((LinearLayout) layout.findViewById(R.id.layout_content)).addView(container);

                layout.findViewById(R.id.time_line_dash).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.time_line).setVisibility(View.GONE);
            }

        }
    }


    private String getTime(Date date) {
        return new SimpleDateFormat("MM-dd\nHH:mm").format(date);
    }

    private void setStateProcess() {
        View layout = findViewById(R.id.layout_process);
        // Only the submit state hides this step; every later state shows the assigned worker's
        // nickname, mobile number and process message.
        if (repairItemCommand.getState() == RepairItemCommand.State.submit) {
            layout.setVisibility(View.GONE);
        } else {
            View container = getLayoutInflater().inflate(R.layout.fragment_repair_process, null);

            ((TextView) container.findViewById(R.id.name)).setText(repairItemCommand.getPropertyWorker().getNickname());
            ((TextView) container.findViewById(R.id.input)).setText(repairItemCommand.getPropertyWorker().getMobile());
            ((TextView) container.findViewById(R.id.message)).setText(repairItemCommand.getProcessMessage());

            ((LinearLayout) layout.findViewById(R.id.layout_content)).addView(container);

            ((TextView) layout.findViewById(R.id.time)).setText(getTime(repairItemCommand.getProcessTime()));
            ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.color.magenta);
        }

    }

    private void setStateSubmit() {
        // Reuses the list row layout for the request's title and content, with its time hidden
        // because the timeline row carries its own time label.
        View container = getLayoutInflater().inflate(R.layout.item_repair, null);
        container.findViewById(R.id.time).setVisibility(View.GONE);
        ((TextView) container.findViewById(R.id.name)).setText(repairItemCommand.getTitle());
        ((TextView) container.findViewById(R.id.content)).setText(repairItemCommand.getContent());

        View layout = findViewById(R.id.layout_submit);
        // The bottom gap belongs to the list row layout and is hidden inside the timeline.
        layout.findViewById(R.id.bottom_gap).setVisibility(View.GONE);
        ((LinearLayout) layout.findViewById(R.id.layout_content)).addView(container);

        ((TextView) layout.findViewById(R.id.time)).setText(getTime(repairItemCommand.getSubmitTime()));
        ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.color.red);

        String picturePaths = repairItemCommand.getImagePaths();
        if (StringUtils.hasText(picturePaths)) {

            List<String> paths = null;
            if (null != picturePaths && !picturePaths.equals("")) {
                // The stored paths are one comma-separated string, so "a.jpg,b.jpg" becomes two
                // thumbnails.
                String[] split = picturePaths.split(",");
                paths = Arrays.asList(split);
            }
            fillImages((LinearLayout) layout.findViewById(R.id.images), paths);
        }

    }


    private void fillImages(final LinearLayout layout, final List<String> paths) {
        List<ImageView> views = new ArrayList<ImageView>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One ImageView is built per path, each given the shared square layout params.
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
            imageView.setLayoutParams(imageLayoutParams);

            String imagePath = StringUtils.getPicturePath(path);
            // The cache key is the full picture path from StringUtils.getPicturePath, the same
            // string later passed to the loader, so a bitmap cached on completion is found here
            // the next time.
            if (bitmapCache.get(imagePath) != null) {
                imageView.setImageBitmap(bitmapCache.get(imagePath));
            } else {
                loadImage(getDefaultPictureOptions(), imageView, imagePath);
            }
            views.add(imageView);
        }
        ViewUtils.addViews(context, layout, views, imageLayoutParams.width, Gravity.LEFT);
    }

    private void loadImage(DisplayImageOptions options, ImageView imageView, String imagePath) {
        imageLoader.displayImage(imagePath, imageView,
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
                        // The loader reports the URI it was given, so the bitmap is stored under
                        // the same key that fillImages looks up.
                        bitmapCache.put(imageUri, loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current,
                                                 int total) {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The add icon behaves as on the list screen, opening PostActivity to post a new repair
        // request.
        if (R.id.title_bar_icon_action == v.getId()) {
            Intent intent = new Intent(this, PostActivity.class);
            intent.putExtra(PostActivity.PostContent.class.getName(), PostActivity.PostContent.repair);
            startActivity(intent);
        } else if (R.id.message == v.getId()) {
            rating();
        }
    }


    private void rating() {

        final RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .setPositiveButton(new RatingDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(String rateMessage, float rating) {
                        testDebug(rateMessage);
                        testDebug(String.valueOf(rating));

                        // The rating is stored on the in-memory item, and setStateDone then
                        // rebuilds the done section in its evaluated form.
                        repairItemCommand.setEvaluated(true);
                        repairItemCommand.setRating(rating);
                        repairItemCommand.setRateMessage(rateMessage);
                        setStateDone();
                    }
                }).create();

        // The show call is posted to the window's decor view, so it runs from the UI thread's
        // queue after the current click callback has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                ratingDialog.show();
            }
        });

    }

}
