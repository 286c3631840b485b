/*
 * Lists notices, each with a title, optional text, a month-day date and a comma-separated set of
 * image thumbnails. All thumbnails share one square size, computed in the constructor so that four
 * fit across the screen. Each bind inflates fresh image views and fills them from an LRU bitmap
 * cache, or from ImageLoader on a miss, and the loader adds each finished bitmap to the cache.
 */
package com.meldarix.app.client.property.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.command.NoticeCommand;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoticeAdapter extends BaseAdapter {
    private List<NoticeCommand> data;

    private BaseActivity context;

    private ImageLoader imageLoader;

    private DisplayImageOptions imageOptions;

    private LruCache<String, Bitmap> bitmapCache;

    /**
     * One params object shared by every thumbnail view; its width is also passed to
     * ViewUtils.addViews.
     */
    private  ViewGroup.LayoutParams imageLayoutParams;

    public NoticeAdapter(BaseActivity context, List<NoticeCommand> data, ImageLoader imageLoader, DisplayImageOptions displayImageOptions) {
        this.context = context;
        this.data = data;
        this.imageLoader = imageLoader;
        this.imageOptions = displayImageOptions;
        // Runs before any row binds, because fillImages needs imageLayoutParams.
        initImageSize();

        // maxMemory is the heap limit in kilobytes, and one eighth of it is given to the cache; a
        // 128 MB limit gives 131072 and 16384.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        bitmapCache = ImageUtils.bitmapCache(cacheSize);
    }

    private void initImageSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;
        int edgePadding = context.getResources().getDimensionPixelOffset(R.dimen.edge_padding);
        int gapWidth = context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);
        //最多四张图片预览
        int columns = 4;
        // Takes the screen width minus three gaps and both edge paddings, split four ways. At 1080
        // px wide with a 10 px gap and 16 px padding, that is (1080 - 30 - 32) / 4 = 254.5,
        // truncated to 254.
        int imageSize = (int)(((float) (maxWidth - gapWidth * (columns - 1) - edgePadding * 2)) / columns);
        imageLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public NoticeCommand getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Swaps in a new list object; clear, by contrast, empties whichever list is held, which may be
     * the one the caller passed in.
     */
    public void setData(List<NoticeCommand> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_notice, null);
            viewHolder = new ViewHolder();

            viewHolder.titleView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
            viewHolder.imageLayout = (LinearLayout) convertView.findViewById(R.id.images);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        NoticeCommand noticeCommand = data.get(position);
        viewHolder.titleView.setText(noticeCommand.getTitle());

        if (StringUtils.hasText(noticeCommand.getContent())) {
            viewHolder.contentView.setVisibility(View.VISIBLE);
            viewHolder.contentView.setText(noticeCommand.getContent());
        } else {//档没有文字的时候隐藏 textView
            viewHolder.contentView.setVisibility(View.GONE);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
        // Shows only month and day, so notices from different years look alike.
        viewHolder.timeView.setText(simpleDateFormat.format(noticeCommand.getDate()));

        List<String> paths;
        String picturePaths = noticeCommand.getImagePaths();
        if (picturePaths != null && !picturePaths.equals("")) {
            // A list like "a.jpg,b.jpg" yields two paths. A string of only commas such as ","
            // yields an empty array, which the size check below sends to the no-images branch.
            String[] split = picturePaths.split(",");
            paths = Arrays.asList(split);
        }else
            paths = null;

        if (paths != null && paths.size() > 0) {
            fillImages(viewHolder.imageLayout, paths);
        } else {
            // Drops thumbnails a recycled row may still hold from an earlier notice.
            viewHolder.imageLayout.removeAllViews();
            viewHolder.imageLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void fillImages(LinearLayout layout, List<String> paths) {
        // New image views are inflated on every bind rather than reused from the row, so each view
        // gets its own load.
        List<ImageView> views = new ArrayList<ImageView>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            ImageView imageView = (ImageView)inflater.inflate(R.layout.image, null);
            imageView.setLayoutParams(imageLayoutParams);
            String imagePath = StringUtils.getPicturePath(path);
            if (bitmapCache.get(imagePath) != null) {
                imageView.setImageBitmap(bitmapCache.get(imagePath));
            } else {
                loadImage(imageOptions, imageView, imagePath);
            }
            views.add(imageView);
        }
        // The thumbnail width and the value 3 are passed on to ViewUtils.addViews, which places
        // the views in the row's layout.
        ViewUtils.addViews(context, layout, views, imageLayoutParams.width, 3);
    }

    private void loadImage(DisplayImageOptions options,ImageView imageView, String imagePath){
        imageLoader.displayImage(imagePath, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The URI here equals the imagePath key used by fillImages, so the next bind of
                // the same picture is a cache hit.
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
     * Empties the held list in place, so anyone else holding that same list object also sees it
     * emptied.
     */
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView titleView;
        TextView contentView;
        TextView timeView;
        LinearLayout imageLayout;
    }
}
