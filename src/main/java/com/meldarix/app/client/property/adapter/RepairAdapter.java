/*
 * Binds repair records to list rows, each with a title, content, a state label colored by state
 * and a set of photo thumbnails. getView reuses a holder kept in the row tag, then fills text,
 * state and images from the item at that position. Thumbnails are sized to fit four across the
 * screen. They come from this adapter's own LruCache when present, or else from the ImageLoader
 * with the options passed in, and the loader's completion callback fills that cache. setData
 * replaces the list and clear empties it in place, and both refresh the view.
 */
package com.meldarix.app.client.property.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.meldarix.app.client.property.command.RepairItemCommand;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RepairAdapter extends BaseAdapter {
    private BaseActivity context;
    private List<RepairItemCommand> data;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private ViewGroup.LayoutParams imageLayoutParams;
    /**
     * Bitmaps keyed by picture path, written when a load completes and read before a load is
     * started.
     */
    private LruCache<String, Bitmap> bitmapCache;

    public RepairAdapter(BaseActivity context, List<RepairItemCommand> data, ImageLoader imageLoader, DisplayImageOptions displayImageOptions){
        this.context = context;
        this.data = data;
        this.imageLoader = imageLoader;
        this.imageOptions = displayImageOptions;
        initImageSize();
        // The cache budget is an eighth of the maximum heap in kilobytes, e.g. 65536 / 8 = 8192
        // for a 64 MB heap.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        bitmapCache = ImageUtils.bitmapCache(cacheSize);
    }

    private void initImageSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;
        int edgePadding = context.getResources().getDimensionPixelOffset(R.dimen.edge_padding);
        int gapWidth = context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);
        int columns = 4;
        // Four columns share the width left after three gaps and both edge paddings. For example,
        // width 1080, gap 10 and padding 20 give (1080 - 30 - 40) / 4 = 252.5, truncated to 252
        // px.
        int imageSize = (int) ((maxWidth - gapWidth * 3 - edgePadding * 2) / (float) columns);
        imageLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public RepairItemCommand getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the list reference, not its contents, and redraws.
     */
    public void setData(List<RepairItemCommand> data) {
        this.data = data;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_repair, null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.name);
            viewHolder.contentView = (TextView) view.findViewById(R.id.content);
            viewHolder.stateView = (TextView) view.findViewById(R.id.time);
            viewHolder.imageLayout = (LinearLayout) view.findViewById(R.id.images);
            view.setTag(viewHolder);
        } else {
            // A reused row keeps its old contents until the lines below overwrite them.
            viewHolder = (ViewHolder) view.getTag();
        }

        RepairItemCommand repairItemCommand = data.get(position);
        viewHolder.titleView.setText(repairItemCommand.getTitle());
        viewHolder.contentView.setText(repairItemCommand.getContent());
        setState(viewHolder, repairItemCommand);

        // Paths come as a comma-separated string. Null or empty hides the image area; otherwise
        // the area is shown and gets one thumbnail per path.
        String picturePaths  = repairItemCommand.getImagePaths();
        List<String> paths = null;
        if (picturePaths != null && !picturePaths.equals("")) {
            String[] split = picturePaths.split(",");
            paths = Arrays.asList(split);
        }
        if (paths != null && paths.size() > 0) {
            viewHolder.imageLayout.setVisibility(View.VISIBLE);
            fillImages(viewHolder.imageLayout, paths);
        } else {
            viewHolder.imageLayout.removeAllViews();
            viewHolder.imageLayout.setVisibility(View.GONE);
        }
        return view;
    }

    private void setState(ViewHolder viewHolder, RepairItemCommand repairItemCommand) {
        // getState must be non-null. done, process and submit each get their own background color;
        // any other state sets none, so a reused row keeps its previous color.
        viewHolder.stateView.setText(repairItemCommand.getState().getLabel());
        if(RepairItemCommand.State.done == repairItemCommand.getState()){
            viewHolder.stateView.setBackgroundColor(Color.GREEN);

        }else if(RepairItemCommand.State.process == repairItemCommand.getState()){
            viewHolder.stateView.setBackgroundColor(Color.MAGENTA);
        }else if(RepairItemCommand.State.submit == repairItemCommand.getState()){
            viewHolder.stateView.setBackgroundColor(Color.RED);
        }
    }

    /**
     * Every path gets a thumbnail, with no cap on the count. Each uses the cached bitmap if
     * present, or else a loader request.
     */
    private void fillImages(LinearLayout layout, List<String> paths) {
        List<ImageView> views = new ArrayList<ImageView>();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);

            ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
            imageView.setLayoutParams(imageLayoutParams);
            String imagePath = StringUtils.getPicturePath(path);
            if(bitmapCache.get(imagePath) != null) {
                imageView.setImageBitmap(bitmapCache.get(imagePath));
            } else {
                loadImage(imageOptions, imageView, imagePath);
            }
            views.add(imageView);
        }
        ViewUtils.addViews(context, layout, views, imageLayoutParams.width, 3);
    }

    /**
     * Displays asynchronously with the given options and caches the bitmap under its URI on
     * completion; the other callbacks do nothing.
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
     * Empties the list object itself, so a list the caller passed in is emptied as well.
     */
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * Row views, looked up once when the row is inflated.
     */
    class ViewHolder {
        TextView titleView;
        TextView contentView;
        TextView stateView;
        LinearLayout imageLayout;
    }

}
