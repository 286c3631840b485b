/*
 * Shows one community announcement passed in the launching Intent as a serialized
 * AnnouncementCommand. onCreate fills the title, author and date, then shows either the text body
 * or, for type PICTURE, a vertical list of images loaded from the command's paths. initImageSize
 * must run before fillImages, because fillImages gives every image the shared imageLayoutParams
 * that initImageSize builds. Tapping an image opens GalleryActivity at that image's index. The
 * title-bar back button can reopen the announcement list before going back.
 */
package com.meldarix.app.client.property.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.AnnouncementCommand;
import com.meldarix.app.client.property.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AnnouncementDetailActivity extends BaseActivity implements View.OnClickListener {

	private AnnouncementCommand command;
	
	private TextView title;
	
	private TextView date;
	
	private TextView author;
	
	private TextView content;
	
	private TextView tips;
	
	private LinearLayout images;
	
	private ImageLoader imageLoader;
	
	private ViewGroup.LayoutParams imageLayoutParams;
	
	private final String[] testPics = new String[]{
			"20150123/20150123101927_KQa1jk8C3ioIjrmbalo2nWdKlg7Ts1Aj_57623_small.jpg",
			"20150123/20150123101927_l7m4cMEst16k8n2HPOf1SSHz4HJ84zmd_30249_small.jpg",
			"20150123/20150123101927_EnT3yZjqUhqvITHmBccDCGO3R6lPhQAf_46425_small.jpg",
			"20150123/20150123101927_CdpjkNHj93bii3CXKnPy9aRdZ7AnnkUn_155163_small.jpg"
		};
	
	/**
	 * The month has no padding and the day is padded to two digits, so 5 January formats as
	 * "1-05"; no year or time is shown.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("M-dd");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement_detail);
		setTitleBar("社区公告详情");
		images = (LinearLayout) findViewById(R.id.images);
		// Both body views start hidden. Exactly one is made visible below, depending on the
		// announcement type, and neither is shown when the Intent has no announcement extra.
		images.setVisibility(View.GONE);
		content = (TextView) findViewById(R.id.content);
		content.setVisibility(View.GONE);
		author = (TextView) findViewById(R.id.author);
		date = (TextView) findViewById(R.id.date);
		title = (TextView) findViewById(R.id.title);
		tips = (TextView) findViewById(R.id.tips);
		
		// The tips view appears only when the caller passes the "add" extra as true; a missing
		// extra counts as false.
		if (getIntent().getBooleanExtra("add", false)) {
			tips.setVisibility(View.VISIBLE);
		} else {
			tips.setVisibility(View.GONE);
		}
		
		findViewById(R.id.btn_title_back).setOnClickListener(this);
		
		Serializable announcement = getIntent().getSerializableExtra(Constant.Send.ANNOUNCEMENT);
		if (announcement != null) {
			command = (AnnouncementCommand)announcement;
			
			// Only the exact type string "PICTURE" takes the image branch; any other type,
			// including null, shows the text content instead.
			if ("PICTURE".equals(command.type)) {
				images.setVisibility(View.VISIBLE);
				imageLoader = ImageLoader.getInstance();
				// The shared ImageLoader singleton is initialised with default settings here, and
				// fillImages relies on the imageLoader field being set.
				imageLoader.init(ImageLoaderConfiguration.createDefault(this));
				
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
						.build();
				initImageSize();
				// A null or empty path array leaves the image container visible but empty.
				if (command.paths != null && command.paths.length > 0) {
					fillImages(images, Arrays.asList(command.paths));
				}
			} else {
				content.setVisibility(View.VISIBLE);
				content.setText(command.content);
			}
			// dateCreated is passed to the Date constructor, so it is read as milliseconds since
			// the epoch.
			Date dateCreated = new Date(command.dateCreated);
			date.setText(sdf.format(dateCreated));
			
			author.setText(command.author);
			title.setText(command.title);
		}
		
		
	}
	
	/**
	 * Builds the layout params that every image receives: full parent width with height wrapping
	 * the content, so each picture spans the whole row.
	 */
	private void initImageSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int imageDisplayWidth = dm.widthPixels;
        int horizontalPadding = context.getResources().getDimensionPixelOffset(R.dimen.share_left_margin);
        int rightPadding = context.getResources().getDimensionPixelOffset(R.dimen.ui_margin_c);
		int imageSpacing = context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);
		
        int imageSpan = 4;
		int imageSize = (int) (((float)(imageDisplayWidth - imageSpacing * (imageSpan - 1) - horizontalPadding - rightPadding)) / imageSpan);
		imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Adds one inflated ImageView per path, each followed by a blank View 10 pixels high as a gap,
	 * so the container holds two children per image.
	 */
	private void fillImages(LinearLayout layout, List<String> paths) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(String path: paths) {
			ImageView imageView = (ImageView) inflater.inflate(R.layout.image, null);
		    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		    imageView.setLayoutParams(imageLayoutParams);
		    // 设置position
		    imageView.setTag(paths.indexOf(path));
		    imageView.setOnClickListener(this);
		    // The path is mapped through StringUtils.getBigPicturePath before loading;
		    // defaultPictureOptions is inherited from the base class.
		    imageLoader.displayImage(StringUtils.getBigPicturePath(path), imageView, defaultPictureOptions);
		    layout.addView(imageView);
		    
		    View view = new View(this);
		    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 10);
		    view.setLayoutParams(layoutParams);
		    layout.addView(view);
		}
	}

	
	@Override
	public void onClick(View v) {
		// Image views are recognised by the id from the inflated image layout. The gallery
		// receives the command's raw paths, not the mapped ones, plus the tapped index, with LOCAL
		// set to false.
		if(R.id.image == v.getId()) {
			ArrayList<String> paths = new ArrayList<>();
			if (command.paths != null) for (String item: command.paths) {
				paths.add(item);
			}
			Intent intent = new Intent(this, GalleryActivity.class);
			intent.putExtra(Constant.Send.IMAGE_PATHS, paths);
			intent.putExtra(Constant.Send.INDEX, (Integer)v.getTag());
            intent.putExtra(Constant.Send.LOCAL, false);
			startActivity(intent);
		}
		if (R.id.btn_title_back == v.getId()) {
			// When the screen was opened as the latest announcement, the list screen is started
			// first, so going back lands on the list.
			if (getIntent().getBooleanExtra(Constant.Send.ANNOUNCEMENT_LATEST, false)) {
				Intent intent = new Intent(context, AnnouncementActivity.class);
				startActivity(intent);
			}
			super.onBackPressed();
		}
	}
}
