/*
 * Shows the device's pictures in a grid with a camera tile at position 0 and returns the chosen
 * paths to the caller under SELECTED_PICTURES. In single-pick mode one tap returns at once;
 * otherwise taps toggle selections, capped by the adapter, and the title bar action returns them.
 * A map from picture path to thumbnail path is loaded from preferences as JSON, shared with the
 * adapter and saved back on every pause. The requested count, current selection and camera output
 * path go into the instance state so a recreated activity resumes with them.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.GalleryPictureAdapter;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalleryGridActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    private GridView gridview;
    private GalleryPictureAdapter adapter;
    /**
     * The count passed by the caller, -1 when absent; REQUEST_SINGLE switches to one-tap
     * selection.
     */
    private int requestPictureCount;
    private int imageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_grid);

        setTitleBar(false, R.string.activity_title_picture, RightAction.TEXT, R.string.btn_ok, this);

        gridview = (GridView) findViewById(R.id.gallery_grid_view);
        gridview.setOnScrollListener(this);
        gridview.setOnItemClickListener(this);

        enableRightAction(false);

        HashMap<String, String> cache = new HashMap<String, String>();

        String json = getPreferences().getString(Constant.Pref.THUMBNAIL_CACHE, "");
        if(StringUtils.hasText(json)){
            // An empty or missing preference keeps the empty map.
            cache = JSONObject.parseObject(json, HashMap.class);
        }

        List<String> paths = FileUtils.getPicturePaths(this);
        List<String> checkPhotoPaths;
        // Restored state wins over the intent because the selection may have changed since launch;
        // the photo path is needed when the activity is recreated while the camera is in front.
        if (savedInstanceState != null) {
            requestPictureCount = savedInstanceState.getInt(Constant.Send.PICTURE_COUNT);
            checkPhotoPaths = savedInstanceState.getStringArrayList(Constant.Pref.SELECTED_PICTURES);
            mCurrentPhotoPath = savedInstanceState.getString("com.meldarix.app.client.property.Pref.PHOTO_PATH");
        } else {
            requestPictureCount = getIntent().getIntExtra(Constant.Send.PICTURE_COUNT, -1);
            checkPhotoPaths = getIntent().getStringArrayListExtra(Constant.Send.SELECTED_PICTURES);
        }
        initImageSize();
        adapter = new GalleryPictureAdapter(this, cache, paths, checkPhotoPaths, imageSize, requestPictureCount);
        gridview.setAdapter(adapter);
    }

    private void initImageSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels;
        int gapWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        // Width for three thumbnails per row separated by two gaps, e.g. 1080 px wide with 12 px
        // spacing gives (1080 - 24) / 3 = 352.
        imageSize = (int) (((float) maxWidth - gapWidth * 2) / 3);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Constant.Send.PICTURE_COUNT, requestPictureCount);
        outState.putStringArrayList(Constant.Pref.SELECTED_PICTURES,
                new ArrayList<String>(adapter.getCheckedPhotoPaths()));
        outState.putString("com.meldarix.app.client.property.Pref.PHOTO_PATH", mCurrentPhotoPath);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // The adapter is marked scrolling in every state but idle.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            adapter.setScrolling(false);
        } else {
            adapter.setScrolling(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        String json = JSONObject.toJSONString(adapter.getCache());
        // commit() writes synchronously, so the cache is stored before the activity may be
        // destroyed.
        getPreferences().edit().putString(Constant.Pref.THUMBNAIL_CACHE, json).commit();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is the camera tile, so picture cells start at 1.
        if (position == 0) {
            capture();
        } else {
            ImageView checkView = (ImageView) view.findViewById(R.id.check);
            if (requestPictureCount == Constant.CountLimit.REQUEST_SINGLE) {
                adapter.toggle(position, checkView);
                onPictureSelected();
            } else {
                // toggle returning false means the selection limit was hit; submit stays enabled
                // while at least one picture is selected.
                if (!adapter.toggle(position, checkView)) {
                    toast(R.string.warn_post_picture_limit);
                }
                enableRightAction(!adapter.getCheckedPhotoPaths().isEmpty());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position == 0) capture();
        return false;
    }
    
    private void capture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no camera app can take the intent, or when the image file cannot be
        // created, since photoFile then stays null.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = FileUtils.createImageFile();
                // Stored before launching the camera because onActivityResult ignores the returned
                // intent and handleImage reads the path from here.
                mCurrentPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
            }

            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes are ignored.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            handleImage();
        }
    }
    
    
    String mCurrentPhotoPath;
    static final int REQUEST_TAKE_PHOTO = 1;
    private void handleImage() {
        new AsyncTask<Object, Object, String>(){
            @Override
            protected String doInBackground(Object... params) {
                // Thumbnail creation runs off the UI thread; the result is applied in
                // onPostExecute on the UI thread.
                return FileUtils.thumbnailPicture(GalleryGridActivity.this, mCurrentPhotoPath, imageSize);
            }
            @Override
            protected void onPostExecute(String thumbnailPath) {
                super.onPostExecute(thumbnailPath);
                // The new photo is cached and added to the current selection, then returned at
                // once with any earlier picks, even in multi-pick mode.
                adapter.getCache().put(mCurrentPhotoPath, thumbnailPath);
                adapter.getCheckedPhotoPaths().add(mCurrentPhotoPath);
                onPictureSelected();
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        if (R.id.title_bar_text_action == view.getId()) {
            onPictureSelected();
        }
    }

    private void onPictureSelected() {
        Intent intent = new Intent();
        // The selection is copied so the intent holds its own list.
        intent.putStringArrayListExtra(Constant.Send.SELECTED_PICTURES,
                new ArrayList<String>(adapter.getCheckedPhotoPaths()));

        setResult(RESULT_OK, intent);
        finish();
    }

}
