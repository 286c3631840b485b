/*
 * Shows picture thumbnails read from file paths in a five-column grid, followed by an add-picture
 * button while fewer than four paths are held. The constructor works out one square cell size from
 * the screen width, and every cell uses it. getView builds each cell and passes its position to
 * setImage. setImage shows the add button at the slot just past the last path; otherwise it
 * decodes the file off the UI thread and sets the bitmap when done. originPaths is only stored and
 * handed back.
 */
package com.meldarix.app.client.property.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldarix.app.client.property.R;

import java.util.ArrayList;
import java.util.List;

public class SendSharePictureAdapter extends BaseAdapter {

    private Context mContext;
    final int COLUMNS = 5;
    RelativeLayout.LayoutParams imageLayoutParams;
    int imageSize;
    List<String> thumbPaths = new ArrayList<String>();
    List<String> originPaths = new ArrayList<String>();
    public SendSharePictureAdapter(Context context) {
        mContext = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // screen width minus the spacing around and between the columns
        int availableWidth = screenWidth - context.getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing)
                * (COLUMNS+1);
        // Example: a 1080 px wide screen with 8 px spacing leaves 1080 - 8*6 = 1032 px, and 1032 /
        // 5 = 206.4 is truncated to 206 px per side.
        imageSize = (int)((float) availableWidth / COLUMNS);
        // Setup frame layout parameters
        imageLayoutParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
    }

    @Override
    public int getCount() {
        // With 0 to 3 paths one extra slot is added for the add button, so 3 paths give 4 items
        // and position 3 is the button. From 4 paths on, no button slot exists.
        return (thumbPaths.size() < 4) ? (thumbPaths.size() + 1) : thumbPaths.size();
    }
    /**
     * The given list itself becomes the adapter's list, so later changes the caller makes to it
     * show on the next redraw.
     */
    public void setData(List<String> thumbPaths) {
        this.thumbPaths = thumbPaths;
        this.notifyDataSetChanged();
    }
    public List<String> getData() {
        return this.thumbPaths;
    }
    @Override
    public Object getItem(int position) {
        // Valid only below thumbPaths.size(); the add-button slot has no path behind it.
        return thumbPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new cell and starts a new decode task
        // for it.
        View v =  inflater.inflate(R.layout.image_with_check, null);
        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(imageLayoutParams);
        ImageView checkmark = (ImageView) v.findViewById(R.id.check);
        checkmark.setVisibility(View.GONE);
        setImage(position, imageView);
        return v;
    }
    private void setImage(int position, ImageView imageView) {
        if (thumbPaths.size() == position) {
            imageView.setImageResource(R.drawable.button_post_add_picture);
        } else {
            new LoadTask(position, imageView).execute(thumbPaths.get(position));
        }
    }
    /**
     * Decodes one path in the background. onPostExecute runs on the UI thread and sets the result
     * on the ImageView captured when the task was made.
     */
    private class LoadTask extends AsyncTask<String, Object, Bitmap> {
        ImageView imageView;
        int pos;
        LoadTask(int pos, ImageView imageView) {
            this.imageView = imageView;
            this.pos = pos;
        }
        @Override
        protected Bitmap doInBackground(String... strings) {
            return decodeBitmapFile(strings[0]);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            imageView.setImageBitmap(result);
        }
    }
    public Bitmap decodeBitmapFile(String path) {
        // Decodes the whole file at full size. BitmapFactory returns null when the file can't be
        // decoded, which leaves the cell without a picture.
        return BitmapFactory.decodeFile(path);
    }
    public List<String> getOriginPaths() {
        return originPaths;
    }
    public void setOriginPaths(List<String> originPaths) {
        this.originPaths = originPaths;
    }
    public List<String> getThumbPaths() {
        return thumbPaths;
    }
}
