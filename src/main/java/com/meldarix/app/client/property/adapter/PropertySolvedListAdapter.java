/*
 * Binds a list of solved property requests to list rows and fills each row lazily from the
 * network. For each item, getView starts at most one detail request and one comment-count request
 * at a time, tracked by item id. Each response is cached by id, and the item's row is then looked
 * up through the view tag holding that id, so a view recycled for another item is left alone.
 * Loaded details are also written to the database under the stored item's primary key. Images are
 * read from an LRU bitmap cache first and otherwise handed to the image loader, whose completion
 * callback fills that cache.
 */
package com.meldarix.app.client.property.adapter;

import com.meldarix.app.client.property.https.Urls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.UserDetailActivity;
import com.meldarix.app.client.property.command.PropertyCommentCountCommand;
import com.meldarix.app.client.property.command.PropertySolvedCommand;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.orm.DatabaseHelper;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.CM;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.litesuits.android.log.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Also registered as an item click listener, but the click handler does nothing, so taps only act
 * through the avatar and poster listeners set in renderItem.
 */
public class PropertySolvedListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Holds a row's child views so findViewById runs once per inflated row; it is stored under the
     * community_share_tag key because the plain tag is used for the item id.
     */
    class ViewHolder {
        ImageView avatar;
        TextView poster;
        TextView text;
        TextView time;
        TextView tag;
        TextView commentCount;
        LinearLayout layout;
    }

    /**
     * Detail requests in flight, keyed by item id; the response handler removes its entry before
     * checking success, so a failed request is sent again the next time that row is bound.
     */
    private final Map<String, SubmissionTask<PropertySolvedCommand.ItemResult>> taskCollections = CM
            .getHashMap();
    /**
     * Comment-count requests in flight, keyed by item id, with the same remove-first rule as the
     * detail requests.
     */
    private final Map<String, SubmissionTask<PropertyCommentCountCommand.ItemResult>> commentTaskCollections = CM
            .getHashMap();
    /**
     * Comment counts already fetched, keyed by item id; removeLoadedCommentCountByPropertyId drops
     * one so it is fetched again.
     */
    private final Map<String, PropertyCommentCountCommand> loadedCommentCount = CM.getHashMap();
    /**
     * Details fetched in this adapter's lifetime, keyed by item id; used when the entry in data
     * still reports isLoadCompleted false.
     */
    private final Map<String, PropertySolvedCommand> loadedSolvedCommand = CM.getHashMap();

    private BaseActivity activity;
    private LinkedList<PropertySolvedCommand> data;
    private ListView list;

    private View.OnClickListener commentListener;
    private ImageLoader imageLoader;
    private DatabaseHelper databaseHelper;

    private DisplayImageOptions sharePhotoOptions;
    private DisplayImageOptions avatarOptions;

    private ViewGroup.LayoutParams imageLayoutParams;
    private LruCache<String, Bitmap> bitmapCache;

    /**
     * data is kept by reference rather than copied, and list is used later to find a row on screen
     * when an asynchronous result arrives.
     */
    public PropertySolvedListAdapter(BaseActivity activity, ImageLoader imageLoader,
                                     View.OnClickListener commentListener, LinkedList<PropertySolvedCommand> data,
                                     ListView list, DatabaseHelper databaseHelper) {
        this.imageLoader = imageLoader;
        this.data = data;
        this.activity = activity;
        this.commentListener = commentListener;
        this.list = list;
        this.databaseHelper = databaseHelper;
        DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
        int maxWidth = displayMetrics.widthPixels;
        int spacing = activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.edge_padding);
        // five thumbnails per row, separated by four gaps, inside the edge padding
        int width = (int) ((maxWidth - 4 * spacing - padding * 2) / 5f);
        // Worked example: widthPixels 1080, spacing 8 and padding 16 give (1080 - 32 - 32) / 5 =
        // 203.2, so every thumbnail is 203 by 203 pixels.
        imageLayoutParams = new RelativeLayout.LayoutParams(width, width);

        // Photo thumbnails show the pic_loading drawable while loading, wait 1000 ms before each
        // load starts, and are cached in memory and on disk.
        sharePhotoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_loading).resetViewBeforeLoading(false)
                .delayBeforeLoading(1000).cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        // Same settings as the photo options, except that the default avatar drawable is shown
        // while loading.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_default_avatar).resetViewBeforeLoading(false)
                .delayBeforeLoading(1000).cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        // maxMemory is converted to kilobytes and an eighth of it goes to the cache; a 256 MB heap
        // gives 262144 / 8 = 32768.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        bitmapCache = ImageUtils.bitmapCache(cacheSize);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public PropertySolvedCommand getItem(int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            // Inflating with a null parent means layout params declared on the XML root are not
            // applied to the row.
            view = this.activity.getLayoutInflater().inflate(R.layout.item_property, null);
            ViewHolder holder = new ViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.poster = (TextView) view.findViewById(R.id.poster);
            holder.text = (TextView) view.findViewById(R.id.message);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.tag = (TextView) view.findViewById(R.id.tag);
            holder.commentCount = (TextView) view.findViewById(R.id.comment_count);
            holder.layout = (LinearLayout) view.findViewById(R.id.images);
            view.setTag(R.string.community_share_tag, holder);
        } else {
            // A recycled row still shows the previous item, so its avatar, texts and thumbnails
            // are cleared before the new item is rendered or while it is still loading.
            ViewHolder holder = (ViewHolder) view.getTag(R.string.community_share_tag);
            holder.avatar.setImageBitmap(null);
            holder.poster.setText("");
            holder.text.setText("");
            holder.tag.setText("    ");
            holder.layout.removeAllViews();
        }

        final ViewHolder holder = (ViewHolder) view.getTag(R.string.community_share_tag);
        // These resets run for new and recycled rows; click listeners come back only in
        // renderItem, so a row whose details are not loaded yet has no tap action.
        holder.commentCount.setText("");
        holder.avatar.setOnClickListener(null);
        holder.poster.setOnClickListener(null);

        final PropertySolvedCommand share = this.data.get(position);
        final String shareId = share.getId();

        // Overwriting the plain tag with this item's id means a late response for the previously
        // shown item no longer finds this view.
        view.setTag(shareId);

        if (this.loadedCommentCount.containsKey(share.getId())) {
            // 评论数已加载过,直接使用缓存的结果
            renderComment(holder, this.loadedCommentCount.get(share.getId()));
        } else if (!this.commentTaskCollections.containsKey(share.getId())) {
            List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
            basicNameValuePairs.add(new BasicNameValuePair("demandId", shareId));
            // The count request sends the item id as the demandId form field.
            SubmissionTask<PropertyCommentCountCommand.ItemResult> task = new SubmissionTask<PropertyCommentCountCommand.ItemResult>(this.activity, Urls.DEMAND_ITEM_COMMENT_COUNT, PropertyCommentCountCommand.ItemResult.class, basicNameValuePairs, null, new SubmissionTask.OnResponse<PropertyCommentCountCommand.ItemResult>() {
                @Override
                public void handle(PropertyCommentCountCommand.ItemResult command) {
                    commentTaskCollections.remove(shareId);
                    if (command.isOK()) {
                        loadedCommentCount.put(shareId, command.getData());
                        // findViewWithTag returns null when the row has scrolled away; the count
                        // stays cached and is drawn on the next getView for that item.
                        View target = PropertySolvedListAdapter.this.list.findViewWithTag(shareId);

                        if (target != null) {
                            ViewHolder holder = (ViewHolder) target.getTag(R.string.community_share_tag);
                            renderComment(holder, loadedCommentCount.get(shareId));
                        }
                    }
                }
            }, true);
            this.commentTaskCollections.put(shareId, task);
            task.execute();
        }

        // A row not yet loaded asks for its request once; the loaded request replaces the stored row.
        if (share.isLoadCompleted()) {
            renderItem(holder, share);
        } else if (this.loadedSolvedCommand.containsKey(shareId)) {
            renderItem(holder, loadedSolvedCommand.get(shareId));
        } else if (!this.taskCollections.containsKey(shareId)) {
            // The item id is formatted into the DEMAND_ITEM URL template, and the request carries
            // no form fields.
            SubmissionTask<PropertySolvedCommand.ItemResult> task = new SubmissionTask<PropertySolvedCommand.ItemResult>(this.activity, String.format(Urls.DEMAND_ITEM, shareId), PropertySolvedCommand.ItemResult.class, new ArrayList<BasicNameValuePair>(), null, new SubmissionTask.OnResponse<PropertySolvedCommand.ItemResult>() {
                @Override
                public void handle(PropertySolvedCommand.ItemResult command) {
                    taskCollections.remove(shareId);
                    if (command.isOK()) {
                        PropertySolvedCommand remote = command.getData();
                        remote.setLoadCompleted(true);
                        // Copying the local pkId onto the fetched object lets the DAO update
                        // target the existing database row.
                        remote.setPkId(share.getPkId());
                        try {
                            databaseHelper.getDao(PropertySolvedCommand.class).update(remote);
                        } catch (SQLException e) {
                            // A SQLException is rethrown unchecked, which leaves the handler
                            // before the result is cached or drawn.
                            throw new RuntimeException(e);
                        }
                        // The entry in data is not replaced; later getView calls read the fetched
                        // object from this map instead.
                        loadedSolvedCommand.put(shareId, remote);
                        View target = PropertySolvedListAdapter.this.list.findViewWithTag(shareId);
                        if (target != null) {
                            renderItem((ViewHolder) target.getTag(R.string.community_share_tag), remote);
                        }
                    }
                }
            }, true);
            this.taskCollections.put(shareId, task);
            task.execute();
        }

        return view;
    }

    private void renderComment(ViewHolder holder, PropertyCommentCountCommand data) {
        // The count is followed by a fixed suffix, so a count of 3 is shown as "3人评论".
        holder.commentCount.setText(data.getCommentCount() + "人评论");

        // Only status THROUGH puts the verified-house icon at the right end of the poster name;
        // any other status, null included, clears the icon because equals is called on the
        // constant.
        if (UserCommand.HouseCheckStatus.THROUGH.name().equals(data.getStatus())) {
            holder.poster.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_house_valid, 0);
        } else {
            holder.poster.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void renderItem(ViewHolder holder, final PropertySolvedCommand share) {
        setAvatar(holder, share.getAuthorAvatarPath());
        holder.poster.setText(share.getAuthorName());
        holder.text.setText(share.getContent());
        Log.d("TimeHH",share.toString());
        // replyDate is stored as a string of milliseconds; Long.parseLong throws
        // NumberFormatException on null or non-numeric text.
        holder.time.setText(TimeUtil.formatTime(activity, Long.parseLong(share.getReplyDate())));
        // REPAIR maps to the repair label, COMPLAIN to the complaint label, and every other type,
        // null included, to the unknown label.
        if(TextUtils.equals("REPAIR",share.getType())){
        holder.tag.setText("维修");}
            else if(TextUtils.equals("COMPLAIN",share.getType())){
                holder.tag.setText("投诉");
            }else{
            holder.tag.setText("未知");
        }
        // Both listeners capture this share object, so a tap opens the author of the item last
        // rendered into the row.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null author id makes the tap do nothing.
                if (share.getAuthorId() != null) {
                    Intent intent = new Intent(activity, UserDetailActivity.class);
                    intent.putExtra(UserCommand.class.getName(), share.getAuthorId());
                    activity.startActivity(intent);
                }
            }
        });
        holder.poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (share.getAuthorId() != null) {
                    Intent intent = new Intent(activity, UserDetailActivity.class);
                    intent.putExtra(UserCommand.class.getName(), share.getAuthorId());
                    activity.startActivity(intent);
                }
            }
        });

        String picturePaths = share.getPaths();
        List<String> paths = null;
        // Paths are comma-separated; "a.jpg,b.jpg" yields two entries, while "," yields an empty
        // array because split drops trailing empty strings, which leads to the removeAllViews
        // branch.
        if ((picturePaths != null) && (!picturePaths.equals(""))) {
            String[] split = picturePaths.split(",");
            paths = Arrays.asList(split);
        }
        if ((paths != null) && (paths.size() > 0)) {
            fillImages(holder.layout, paths);
        }else {
            holder.layout.removeAllViews();
        }

    }

    private void setAvatar(ViewHolder holder, String avatarPath) {
        // A load still pending for the row's previous request would land over this one.
        imageLoader.cancelDisplayTask(holder.avatar);
        // A blank or null path shows the default avatar immediately, without starting a load.
        if (!StringUtils.hasText(avatarPath)) {
            holder.avatar.setImageResource(R.drawable.pic_default_avatar);
        } else {
            // The cache key is the resolved path, the same string loadImage passes as the URI, so
            // avatars that finished loading are found here next time.
            String path = StringUtils.getPicturePath(avatarPath);
            if (bitmapCache.get(path) != null) {
                holder.avatar.setImageBitmap(bitmapCache.get(path));
            } else {
                loadImage(avatarOptions, holder.avatar, path);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Shows at most four thumbnails: the loop stops after adding index 3, so six paths give views
     * for indices 0 to 3.
     */
    private void fillImages(LinearLayout layout, List<String> paths) {
        List<ImageView> views = new ArrayList<ImageView>();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < paths.size(); i++) {
            final String path = paths.get(i);
            ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
            imageView.setLayoutParams(imageLayoutParams);
            String imagePath = StringUtils.getPicturePath(path);
            if (this.bitmapCache.get(imagePath) != null) {
                imageView.setImageBitmap(this.bitmapCache.get(imagePath));
            } else {
                loadImage(sharePhotoOptions, imageView, imagePath);
            }
            views.add(imageView);
            if (i >= 3) {
                break;
            }
        }
        // Adding the views is left to ViewUtils.addViews, which is given the thumbnail width
        // computed in the constructor.
        ViewUtils.addViews(activity, layout, views, imageLayoutParams.width, 3);
    }

    /**
     * Only the completion callback does any work: it stores the bitmap so later binds skip the
     * loader.
     */
    private void loadImage(DisplayImageOptions options, ImageView imageView, String imagePath) {
        this.imageLoader.displayImage(imagePath, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // imageUri is the path passed to displayImage, so the entry matches the key that
                // setAvatar and fillImages look up.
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

    /**
     * Calls cancel(true) on each tracked detail request and then each count request; both maps
     * keep their entries.
     */
    public void cancelAllTask() {
        Iterator<Map.Entry<String, SubmissionTask<PropertySolvedCommand.ItemResult>>> taskIterator = taskCollections
                .entrySet().iterator();
        while (taskIterator.hasNext()) {
            Map.Entry<String, SubmissionTask<PropertySolvedCommand.ItemResult>> item = taskIterator.next();
            item.getValue().cancel(true);
        }
        Iterator<Map.Entry<String, SubmissionTask<PropertyCommentCountCommand.ItemResult>>> commentTaskIterator = commentTaskCollections
                .entrySet().iterator();
        while (commentTaskIterator.hasNext()) {
            Map.Entry<String, SubmissionTask<PropertyCommentCountCommand.ItemResult>> item = commentTaskIterator.next();
            item.getValue().cancel(true);
        }
    }

    /**
     * After removal, the next getView for this id requests the count again, unless a count request
     * for it is still in flight.
     */
    public void removeLoadedCommentCountByPropertyId(String propertyId) {
        if (this.loadedCommentCount.containsKey(propertyId)) {
            this.loadedCommentCount.remove(propertyId);
        }
    }

}
