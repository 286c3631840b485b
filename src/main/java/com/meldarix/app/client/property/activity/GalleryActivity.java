/*
 * Shows pictures full-screen in a black ViewPager, one ImageView per page, opening on the page
 * given by the INDEX extra. The paths come from the IMAGE_PATHS extra. The LOCAL flag decides
 * whether each path is loaded as a device file or through StringUtils.getBigPicturePath. Every
 * page shares this activity as its click listener, so tapping any picture finishes the screen.
 */
package com.meldarix.app.client.property.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.List;

/**
 * Full-screen pictures, one per page; a tap closes the screen.
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Paths from the intent; the adapter takes its page count and each page's path from this list.
     */
    private List<String> paths;
    /**
     * True when the paths are files on the device.
     */
    private boolean local;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paths = getIntent().getStringArrayListExtra(Constant.Send.IMAGE_PATHS);
        local = getIntent().getBooleanExtra(Constant.Send.LOCAL, false);
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView, because instantiateItem returns the
                // view it adds.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(GalleryActivity.this);
                imageView.setOnClickListener(GalleryActivity.this);
                String path = paths.get(position);
                imageLoader.displayImage(local ? "file://" + path : StringUtils.getBigPicturePath(path), imageView, defaultPictureOptions);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pairs with addView above, so only the pages the pager keeps alive stay in the
                // container.
                container.removeView((View) object);
            }
        });
        // Runs after setAdapter; with no INDEX extra the gallery opens on the first picture.
        pager.setCurrentItem(getIntent().getIntExtra(Constant.Send.INDEX, 0));
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
