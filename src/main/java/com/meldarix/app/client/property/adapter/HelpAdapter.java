/*
 * Binds help posts to list rows that show the message, a formatted time, an optional solved
 * comment with the author's avatar, and a grid of thumbnails. Image paths arrive as one
 * comma-separated string. They are split, resolved through StringUtils.getPicturePath, and each
 * thumbnail is sized to a quarter of the screen width less padding and spacing. A thumbnail is
 * drawn from an LruCache given one eighth of the maximum heap in kilobytes when present, otherwise
 * it is requested from the supplied ImageLoader. The loader's completion callback stores every
 * loaded bitmap in that cache, avatars included, though avatars are never read back from it.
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
import com.meldarix.app.client.property.command.CommentCommand;
import com.meldarix.app.client.property.command.HelpCommand;
import com.meldarix.app.client.property.ui.util.ViewUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.utils.TimeUtil;
import com.meldarix.app.client.property.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HelpAdapter extends BaseAdapter {

	/**
	 * Caches the row's child views; the solved-comment children are looked up on each bind inside
	 * sovledContent.
	 */
	class ViewHolder {
		TextView messageView;

		TextView commentCountView;

		LinearLayout imageLayout;

		TextView timeView;

		LinearLayout sovledContent;
	}

	private List<HelpCommand> data;

	private BaseActivity context;

	private ImageLoader imageLoader;

	/**
	 * Keyed by the same resolved path string handed to the loader, which the completion callback
	 * receives back as imageUri.
	 */
	private LruCache<String, Bitmap> bitmapCache;

	/**
	 * One square size shared by every thumbnail, computed once by initImageSize.
	 */
	private ViewGroup.LayoutParams imageLayoutParams;

	private DisplayImageOptions imageOptions;

	private DisplayImageOptions avatarOptions;

	public HelpAdapter(BaseActivity context, List<HelpCommand> data,
			ImageLoader loader, DisplayImageOptions imageOptions,
			DisplayImageOptions avatarOptions) {
		this.context = context;
		this.data = data;
		this.imageLoader = loader;
		this.imageOptions = imageOptions;
		this.avatarOptions = avatarOptions;
		initImageSize();
		// For example, a 256 MB maximum heap gives 262144 KB, so cacheSize is 32768.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// 缓存大小为最大可用内存的1/8（单位KB）
		int cacheSize = maxMemory / 8;
		this.bitmapCache = ImageUtils.bitmapCache(cacheSize);
	}

	private void initImageSize() {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		int maxWidth = displayMetrics.widthPixels;
		int edgePadding = context.getResources().getDimensionPixelOffset(
				R.dimen.edge_padding);

		int spacing = context.getResources().getDimensionPixelOffset(
				R.dimen.image_thumbnail_spacing);

		int columnCount = 4;

		// Four columns share the screen width after two edge paddings and three gaps. For example,
		// width 1080, padding 24 and spacing 8 give (1080 - 24 - 48) / 4 = 252 px, truncated to an
		// int.
		int imageSize = (int) (((float) maxWidth - spacing * (columnCount - 1) - edgePadding * 2) / columnCount);

		imageLayoutParams = new RelativeLayout.LayoutParams(imageSize,
				imageSize);
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public HelpCommand getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<HelpCommand> data) {
		this.data = data;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_help, null);
			holder = new ViewHolder();
			holder.messageView = (TextView) convertView
					.findViewById(R.id.message);
			holder.commentCountView = (TextView) convertView
					.findViewById(R.id.comment_count);
			holder.timeView = (TextView) convertView.findViewById(R.id.time);
			holder.imageLayout = (LinearLayout) convertView
					.findViewById(R.id.images);
			holder.sovledContent = (LinearLayout) convertView
					.findViewById(R.id.solved_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is rebound on each call, because a recycled row still holds the previous
		// post's text, images and solved comment.
		HelpCommand helpCommand = this.data.get(position);
		holder.messageView.setText(helpCommand.getContent());

		// Each post is expected to have a date; its epoch milliseconds go to TimeUtil for display.
		holder.timeView.setText(TimeUtil.formatTime(context, helpCommand
				.getDate().getTime()));
		showSolvedComment(holder.sovledContent, helpCommand);

		fillImages(holder, helpCommand);

		return convertView;
	}

	private void showSolvedComment(LinearLayout solvedContent,
			HelpCommand helpCommand) {
		CommentCommand solvedComment = helpCommand.getSolvedComment();
		// Hides the block when no comment is marked solved. Otherwise it fills in the name, text
		// and avatar, and expects the comment to have an author.
		if (solvedComment == null) {
			solvedContent.setVisibility(View.GONE);
		} else {
			solvedContent.setVisibility(View.VISIBLE);
			TextView name = (TextView) solvedContent.findViewById(R.id.name);
			name.setText(solvedComment.getAuthor().getNickname());
			TextView content = (TextView) solvedContent
					.findViewById(R.id.content);
			content.setText(solvedComment.getCommentContent());
			ImageView imageView = (ImageView) solvedContent
					.findViewById(R.id.avatar);
			loadImage(avatarOptions, imageView, StringUtils.getPicturePath(solvedComment
					.getAuthor().getAvatarPath()));
		}
	}

	private void fillImages(ViewHolder holder, HelpCommand helpCommand) {

		String imagePaths = helpCommand.getImagePaths();

		List<String> picPaths = null;
		// A null or empty string means no images. String.split drops trailing empty pieces, so a
		// lone "," gives an empty array, which the size check below sends to the empty branch.
		if (imagePaths != null && !imagePaths.equals("")) {

			String[] splits = imagePaths.split(",");
			picPaths = Arrays.asList(splits);
		}
		if (picPaths != null && picPaths.size() > 0) {
			fillImages(holder.imageLayout, picPaths);
		} else {
			// Children are removed as well as hidden, so a recycled row keeps no thumbnails from
			// its earlier post.
			holder.imageLayout.removeAllViews();
			holder.imageLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates a new ImageView for each path on every bind, then passes them all to
	 * ViewUtils.addViews with the thumbnail width and 3.
	 */
	private void fillImages(LinearLayout layout, List<String> picPaths) {
		List<ImageView> imageViews = new ArrayList<ImageView>();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < picPaths.size(); i++) {
			String picPath = picPaths.get(i);
			ImageView imageView = (ImageView) inflater.inflate(R.layout.image,
					null);
			imageView.setLayoutParams(imageLayoutParams);
			final String imagePath = StringUtils.getPicturePath(picPath);
			// A cache hit skips the loader and sets the bitmap directly; a miss loads it and fills
			// the cache on completion.
			if (this.bitmapCache.get(imagePath) != null) {
				imageView.setImageBitmap(this.bitmapCache.get(imagePath));
			}else {
				loadImage(imageOptions, imageView, imagePath);
			}
			imageViews.add(imageView);
		}
		ViewUtils.addViews(this.context, layout, imageViews,
				imageLayoutParams.width, 3);
	}

	private void loadImage(DisplayImageOptions displayImageOptions,
			ImageView imageView, final String imagePath) {
		this.imageLoader.displayImage(imagePath, imageView, displayImageOptions,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Every completed load, avatars included, is stored here so later binds of
						// a thumbnail find it without the loader.
						HelpAdapter.this.bitmapCache.put(imageUri, loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				}, new ImageLoadingProgressListener() {

					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
					}
				});
	}

	/**
	 * Empties the caller's list in place; the bitmap cache is left as it is.
	 */
	public void clear() {
		this.data.clear();

		this.notifyDataSetChanged();
	}
}
