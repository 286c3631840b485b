/*
 * Binds property demand entries, typed as repair or complaint, to list rows, and fetches each
 * entry's details and its comment count over the network when needed. getView fills a fresh or
 * recycled row and renders whatever is already cached. Otherwise it starts at most one
 * SubmissionTask per entry id for each kind of request, tracked in an in-flight map. When a
 * response arrives, the callback clears the in-flight entry, caches an OK result and renders it
 * into the row still tagged with that id, if the ListView has one. Images come from the LruCache
 * first, then from the ImageLoader, whose completion callback fills that cache; cancelAllTask
 * stops the requests still in flight.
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
import com.meldarix.app.client.property.command.PropertyUnsolvedCommand;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class PropertyUnsolvedListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener {

    /**
     * Detail requests in flight, keyed by entry id; an id in this map is not requested again until
     * its response removes it.
     */
    private final Map<String, SubmissionTask<PropertyUnsolvedCommand.ItemResult>> taskCollections = CM.getHashMap();
    /**
     * Comment-count requests in flight, keyed by entry id, under the same one-request-per-id rule.
     */
    private final Map<String, SubmissionTask<PropertyCommentCountCommand.ItemResult>> commentTaskCollections = CM.getHashMap();
    /**
     * Comment counts that came back OK, keyed by entry id; removeLoadedCommentCountByPropertyId
     * drops one so that the next getView requests it again.
     */
    private final Map<String, PropertyCommentCountCommand> loadedCommentCount = CM.getHashMap();
    /**
     * Fetched details for entries whose list item was not complete. The list itself is not
     * updated, so getView looks here before it starts a request.
     */
    private final Map<String, PropertyUnsolvedCommand> loadedUnsolvedCommand = CM.getHashMap();
    private ImageLoader imageLoader;
    private LinkedList<PropertyUnsolvedCommand> data;
    private BaseActivity activity;
    private View.OnClickListener commentListener;
    /**
     * One params object with the square thumbnail size, shared by every thumbnail ImageView.
     */
    private ViewGroup.LayoutParams imageLayoutParams;
    private DisplayImageOptions sharePhotoOptions;
    private DisplayImageOptions avatarOptions;
    /**
     * Bitmaps keyed by picture path, filled by loadImage when a load completes and read before any
     * load is started.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private ListView listView;
    private DatabaseHelper databaseHelper;


    public PropertyUnsolvedListAdapter(BaseActivity activity,
                                       ImageLoader imageLoader,
                                       View.OnClickListener commentListener,
                                       LinkedList<PropertyUnsolvedCommand> data,
                                       ListView listView,
                                       DatabaseHelper databaseHelper) {
        this.imageLoader = imageLoader;
        this.data = data;
        this.activity = activity;
        this.commentListener = commentListener;
        this.listView = listView;
        this.databaseHelper = databaseHelper;
        // Thumbnails fit five across the screen width minus four gaps and both edge paddings. For
        // example, width 1080, gap 10 and padding 20 give (1080 - 40 - 40) / 5 = 200 px square.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;
        int gapWidth = activity.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        int edgePadding = activity.getResources().getDimensionPixelSize(R.dimen.edge_padding);
        int imageSize = (int) ((maxWidth - gapWidth * 4 - edgePadding * 2) / 5F);
        imageLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);

        // Options for post photos: each load waits one second, is cached in memory and on disk,
        // and is stretched exactly to its view. new Handler() binds to the Looper of the
        // constructing thread, so the adapter must be built on a thread that has one.
        sharePhotoOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_loading)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(1000)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        // Same settings as sharePhotoOptions, except that the default avatar shows while loading.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.pic_default_avatar)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(1000)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        // The cache budget is one eighth of the maximum heap in kilobytes, e.g. a 64 MB heap gives
        // 65536 / 8 = 8192.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        bitmapCache = ImageUtils.bitmapCache(cacheSize);
    }

    public int getCount() {
        return data.size();
    }

    public PropertyUnsolvedCommand getItem(int position) {
        return data.get(position);
    }

    /**
     * The position doubles as the id, so an id follows the position, not the entry, when the data
     * changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * A response may arrive after its row has been recycled for another entry. That is why
     * callbacks apply results through the id tag rather than the holder captured here.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.item_property, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
            viewHolder.poster = (TextView) view.findViewById(R.id.poster);
            viewHolder.text = (TextView) view.findViewById(R.id.message);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            viewHolder.tag = (TextView) view.findViewById(R.id.tag);
            viewHolder.commentCount = (TextView) view.findViewById(R.id.comment_count);
            viewHolder.layout = (LinearLayout) view.findViewById(R.id.images);
            // The holder is stored under a resource key because the plain tag holds the entry id.
            view.setTag(R.string.community_share_tag, viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag(R.string.community_share_tag);
            // A recycled row is blanked so the previous entry's avatar, text and images do not
            // show while this entry loads.
            viewHolder.avatar.setImageBitmap(null);
            viewHolder.poster.setText("");
            viewHolder.text.setText("");
            viewHolder.tag.setText("    ");
            viewHolder.layout.removeAllViews();
        }
        // Cleared for new rows as well, since the count may still be loading.
        viewHolder.commentCount.setText("");
        final PropertyUnsolvedCommand share = data.get(position);
        final String shareId = share.getId();
        // the row is tagged with its id so async responses can find it again
        view.setTag(shareId);

        // Listeners stay cleared until renderItem sets them, so tapping a row that is still
        // loading does not open the previous entry's author.
        viewHolder.avatar.setOnClickListener(null);
        viewHolder.poster.setOnClickListener(null);


        // Comment count: show the cached value, or start a request only if none is already pending
        // for this id.
        if (loadedCommentCount.containsKey(share.getId())) {
            renderComment(viewHolder, loadedCommentCount.get(share.getId()));
        } else if (!commentTaskCollections.containsKey(share.getId())) {
            List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
            basicNameValuePairs.add(new BasicNameValuePair("demandId", shareId));
            SubmissionTask<PropertyCommentCountCommand.ItemResult> task = new SubmissionTask<PropertyCommentCountCommand.ItemResult>(activity,
                    Urls.DEMAND_ITEM_COMMENT_COUNT,
                    PropertyCommentCountCommand.ItemResult.class,
                    basicNameValuePairs,
                    null,
                    new SubmissionTask.OnResponse<PropertyCommentCountCommand.ItemResult>() {
                        @Override
                        public void handle(PropertyCommentCountCommand.ItemResult command) {
                            // Removed first, so a failed response lets a later getView try again;
                            // nothing is cached when isOK is false.
                            commentTaskCollections.remove(shareId);
                            if (command.isOK()) {
                                loadedCommentCount.put(shareId, command.getData());
                                // Null when no visible row shows this id, e.g. it scrolled off or
                                // was recycled; the cached value is then used by the next getView.
                                View target = listView.findViewWithTag(shareId);
                                if (target != null) {
                                    ViewHolder holder = (ViewHolder) target.getTag(R.string.community_share_tag);
                                    renderComment(holder, loadedCommentCount.get(shareId));
                                }
                            }
                        }
                    }, true);
            commentTaskCollections.put(shareId, task);
            task.execute();
        }
        // Details: an entry that is already complete renders directly, then a previously fetched
        // copy, and only then a new request.
        if (share.isLoadCompleted()) {
            renderItem(viewHolder, share);
        } else if (loadedUnsolvedCommand.containsKey(shareId)) {
            renderItem(viewHolder, loadedUnsolvedCommand.get(shareId));
        } else if (!taskCollections.containsKey(share.getId())) {
            List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
            // The id goes into the URL format, and the parameter list stays empty.
            SubmissionTask<PropertyUnsolvedCommand.ItemResult> task = new SubmissionTask<PropertyUnsolvedCommand.ItemResult>(activity,
                    String.format(Urls.DEMAND_ITEM, shareId),
                    PropertyUnsolvedCommand.ItemResult.class,
                    basicNameValuePairs,
                    null,
                    new SubmissionTask.OnResponse<PropertyUnsolvedCommand.ItemResult>() {
                        @Override
                        public void handle(PropertyUnsolvedCommand.ItemResult command) {
                            taskCollections.remove(shareId);
                            if (command.isOK()) {
                                PropertyUnsolvedCommand remote = command.getData();
                                remote.setLoadCompleted(true);
                                loadedUnsolvedCommand.put(shareId, remote);
                                View target = listView.findViewWithTag(shareId);
                                if (target != null) {
                                    ViewHolder holder = (ViewHolder) target.getTag(R.string.community_share_tag);
                                    renderItem(holder, remote);
                                }
                            }
                        }
                    }, true);
            taskCollections.put(shareId, task);
            task.execute();

        }
        return view;
    }

    private void renderComment(ViewHolder viewHolder, PropertyCommentCountCommand command) {
        // The count is followed by a fixed suffix.
        viewHolder.commentCount.setText(command.getCommentCount() + "人评论");
        // A THROUGH house-check status puts an icon to the right of the poster name. Any other
        // status clears the drawables, which also removes an icon left by a recycled row.
        if (UserCommand.HouseCheckStatus.THROUGH.name().equals(command.getStatus())) {
            viewHolder.poster.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_house_valid, 0);
        } else {
            viewHolder.poster.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void renderItem(ViewHolder viewHolder, final PropertyUnsolvedCommand share) {
        setAvatar(viewHolder, share.getAuthorAvatarPath());
        viewHolder.poster.setText(share.getAuthorName());
        viewHolder.text.setText(share.getContent());
        Log.d("TimeHH", share.toString());
        // getCreateDate must be non-null; its millisecond value is passed to TimeUtil.formatTime
        // together with the activity.
        viewHolder.time.setText(TimeUtil.formatTime(activity, share.getCreateDate().getTime()));

        // REPAIR and COMPLAIN get their own labels; any other value, null included, gets the
        // fallback label.
        if (TextUtils.equals("REPAIR", share.getType())) {
            viewHolder.tag.setText("维修");
        } else if(TextUtils.equals("COMPLAIN", share.getType())) {
            viewHolder.tag.setText("投诉");
        } else {
            viewHolder.tag.setText("未知");
        }

        // Both the avatar and the name open UserDetailActivity, with the author id as an extra
        // keyed by the UserCommand class name.
        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, UserDetailActivity.class);
                intent.putExtra(UserCommand.class.getName(), share.getAuthorId());
                activity.startActivity(intent);
            }
        });

        viewHolder.poster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, UserDetailActivity.class);
                intent.putExtra(UserCommand.class.getName(), share.getAuthorId());
                activity.startActivity(intent);
            }
        });

        // Paths come as one comma-separated string, so "a.jpg,b.jpg" gives two thumbnails; null or
        // empty clears the image area.
        String picturePaths  = share.getPaths();
        List<String> paths = null;
        if (picturePaths != null && !picturePaths.equals("")) {
            String[] split = picturePaths.split(",");
            paths = Arrays.asList(split);
        }
        if (paths != null && paths.size() > 0) {
            fillImages(viewHolder.layout, paths);
        } else {
            viewHolder.layout.removeAllViews();
        }

    }

    private void setAvatar(ViewHolder viewHolder, String avatarPath) {
        // A load still pending for the row's previous request would land over this one.
        imageLoader.cancelDisplayTask(viewHolder.avatar);
        // With no avatar path, the default picture is shown without touching the loader.
        if (!StringUtils.hasText(avatarPath)) {
            viewHolder.avatar.setImageResource(R.drawable.pic_default_avatar);
        } else {
            String path = StringUtils.getPicturePath(avatarPath);
            // The path is resolved with StringUtils.getPicturePath, so the cache key matches the
            // URI that loadImage stores.
            if(bitmapCache.get(path) != null) {
                viewHolder.avatar.setImageBitmap(bitmapCache.get(path));
            } else {
                loadImage(avatarOptions, viewHolder.avatar, path);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Builds one thumbnail per path and stops after index 3, so at most four are shown. Each uses
     * a cached bitmap if there is one, or else an ImageLoader request, and the list goes to
     * ViewUtils.addViews with the thumbnail width.
     */
    private void fillImages(LinearLayout layout, List<String> paths) {
        List<ImageView> views = new ArrayList<ImageView>();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);

            ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);

            imageView.setLayoutParams(imageLayoutParams);

            String imagePath = StringUtils.getPicturePath(path);

            if(bitmapCache.get(imagePath) != null) {
                imageView.setImageBitmap(bitmapCache.get(imagePath));
            } else {
                loadImage(sharePhotoOptions, imageView, imagePath);
            }
            views.add(imageView);
            if (i >= 3) {
                break;
            }
        }
        ViewUtils.addViews(activity, layout, views, imageLayoutParams.width, 3);
    }

    /**
     * Starts an asynchronous display into imageView. Only completion is handled: it stores the
     * bitmap under its URI so that later rows skip the loader.
     */
    private void loadImage(DisplayImageOptions options, ImageView imageView, String imagePath) {
        imageLoader.displayImage(imagePath, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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
     * Calls cancel(true) on every pending detail task and every pending comment-count task.
     */
    public void cancelAllTask() {
        for (Map.Entry<String, SubmissionTask<PropertyUnsolvedCommand.ItemResult>> item : taskCollections.entrySet()) {
            item.getValue().cancel(true);
        }
        for (Map.Entry<String, SubmissionTask<PropertyCommentCountCommand.ItemResult>> item : commentTaskCollections.entrySet()) {
            item.getValue().cancel(true);
        }

    }

    /**
     * Forgets one cached count, so the next getView for that id requests it again.
     */
    public void removeLoadedCommentCountByPropertyId(String id) {
        if (loadedCommentCount.containsKey(id)) {
            loadedCommentCount.remove(id);
        }
    }

    /**
     * Row views, looked up once at inflation and kept under the community_share_tag key.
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
}
