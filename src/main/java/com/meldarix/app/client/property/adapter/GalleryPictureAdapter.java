/*
 * Feeds a photo-picker grid in which position 0 is a capture button and position n shows
 * paths.get(n - 1), so getCount is the path count plus one. Each cell is inflated fresh, sized to
 * an imageSize square, and filled by setImage and setCheck. Images load from local files through
 * the shared ImageLoader. While scrolling is set, a placeholder is shown instead, and setScrolling
 * re-binds every cell when the flag changes. Selection lives in checkedPhotoPaths, the caller's
 * list, which toggle edits up to a cap of pictureCountLimit.
 */
package com.meldarix.app.client.property.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldarix.app.client.property.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.HashMap;
import java.util.List;

public class GalleryPictureAdapter extends BaseAdapter {

	class ViewHolder {
		ImageView imageView;
		ImageView checkView;
	}

	/**
	 * Only returned by getCache; nothing in this adapter reads or writes it.
	 */
	private HashMap<String, String> cache;
	private Context mContext;
	private List<String> paths;

	/**
	 * Selected file paths, shared by reference with the caller and edited in place by toggle.
	 */
	private List<String> checkedPhotoPaths;

	private FrameLayout.LayoutParams imageLayoutParams;

	private DisplayImageOptions displayImageOptions;
	private ImageLoader imageLoader;

	/**
	 * While true, setImage shows the placeholder drawable instead of starting loads.
	 */
	private boolean scrolling;

	private int imageSize;

	/**
	 * Largest size toggle lets checkedPhotoPaths reach.
	 */
	private int pictureCountLimit;

	public GalleryPictureAdapter(Context context,
			HashMap<String, String> cache, List<String> paths,
			List<String> checkedPhotoPaths, int imageSize, int max) {
		this.paths = paths;
		this.mContext = context;
		this.imageLayoutParams = new FrameLayout.LayoutParams(imageSize,
				imageSize);
		this.cache = cache;
		this.checkedPhotoPaths = checkedPhotoPaths;
		this.imageSize = imageSize;
		this.pictureCountLimit = max;

		imageLoader = ImageLoader.getInstance();
		// Each load waits 1000 ms before starting and uses memory and disk caching.
		// EXACTLY_STRETCHED scales the decoded bitmap to the target view size. The Handler binds
		// display callbacks to the thread that builds the adapter.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_loading)
				.resetViewBeforeLoading(false).delayBeforeLoading(1000)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler())
				.build();
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The extra entry is the capture button at position 0.
		return this.paths.size() + 1;
	}

	public void setData(List<String> urls) {
		this.paths = urls;
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Shifted by one to skip the capture cell.
		return paths.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated on every call, so no image or check state carries over from
		// another position.
		View root = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.item_grid_image, parent, false);

		ImageView iv = (ImageView) root.findViewById(R.id.image);

		ImageView checkView = (ImageView) root.findViewById(R.id.check);

		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

		iv.setLayoutParams(imageLayoutParams);

		setImage(position, iv);

		setCheck(position, checkView);

		return root;

	}

	private void setImage(int position, ImageView iv) {
		if (position == 0) {
			iv.setImageResource(R.drawable.button_capture);
			// A third of imageSize on each side; for example, 300 gives 100 px of padding, leaving
			// the icon in the middle third.
			iv.setPadding(imageSize / 3, imageSize / 3, imageSize / 3,
					imageSize / 3);
		} else {
			if (scrolling) {
				iv.setImageResource(R.drawable.pic_loading);
			} else {
				ImageAware imageAware = new ImageViewAware(iv);
				imageLoader.displayImage("file://" + paths.get(position - 1),
						imageAware, displayImageOptions);
			}
		}
	}

	private void setCheck(int position, ImageView checkView) {
		if (position == 0) {
			// The capture cell has no check mark.
			checkView.setVisibility(View.GONE);

		} else {
			String clickedFilePath = paths.get(position - 1);
			if (checkedPhotoPaths.contains(clickedFilePath)) {
				checkView.setImageResource(R.drawable.icon_picture_checked);
			} else {
				checkView.setImageResource(R.drawable.icon_picture_unchecked);
			}
		}
	}

	public HashMap<String, String> getCache() {
		return this.cache;
	}

	/**
	 * 选中与取消选中
	 */
	public boolean toggle(int index, ImageView checkView) {
		// index uses the grid's numbering, so 1 maps to paths.get(0). It returns false only when
		// an add would pass pictureCountLimit; for example, with a limit of 9 and 9 already
		// chosen, the list and checkView stay unchanged.
		String clickedFilePath = paths.get(index - 1);
		if (checkedPhotoPaths.contains(clickedFilePath)) {
			checkedPhotoPaths.remove(clickedFilePath);
		} else {
			if (checkedPhotoPaths.size() < pictureCountLimit) {
				checkedPhotoPaths.add(clickedFilePath);
			} else {
				return false;
			}
		}
		// Redraws only the given check view, without a full refresh of the grid.
		setCheck(index, checkView);
		return true;
	}

	public List<String> getCheckedPhotoPaths() {
		return this.checkedPhotoPaths;
	}

}
