/*
 * Supplies the four pages of an introductory pager, each built once in the constructor from the
 * same layout with its own title, text and image. Each image is scaled to the full display width,
 * with its height kept in the 958:835 ratio of imageWidth to imageHeight. instantiateItem and
 * destroyItem add and remove these prebuilt views from the container by position. Because the page
 * object is the view itself, isViewFromObject is a plain identity check. Nothing is saved or
 * restored across state changes.
 */
package com.meldarix.app.client.property.adapter;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.R;

import java.util.ArrayList;
import java.util.List;

public class GuidePageAdapter extends PagerAdapter {

	private List<View> guideViews;

	/**
	 * Used only as an aspect ratio together with imageHeight; neither value is a size in the
	 * layout.
	 */
	private final int imageWidth = 958;

	private final int imageHeight = 835;

	public GuidePageAdapter(Activity activity) {
		this.guideViews = new ArrayList<View>();
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		// Integer math: a display 1080 px wide gives 1080 * 835 / 958 = 941 px.
		int height = width * imageHeight / imageWidth;

		// A single LayoutParams instance is shared by all four images, so all of them get the same
		// size.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
				height);

		ViewGroup root = (ViewGroup) View.inflate(activity,
				R.layout.guide_activity_image, null);
		TextView title = (TextView) root.findViewById(R.id.text_title);

		title.setText(activity.getString(R.string.guide_a_title));

		TextView content = (TextView) root.findViewById(R.id.text_content);
		content.setText(activity.getString(R.string.guide_a_content));

		ImageView imageView = (ImageView) root.findViewById(R.id.image);
		imageView.setImageResource(R.drawable.ui_guide_a);
		imageView.setLayoutParams(lp);
		// Page order in guideViews is the order the pager shows.
		this.guideViews.add(root);

		root = (ViewGroup) View.inflate(activity,
				R.layout.guide_activity_image, null);
		title = (TextView) root.findViewById(R.id.text_title);

		title.setText(activity.getString(R.string.guide_b_title));

		content = (TextView) root.findViewById(R.id.text_content);
		content.setText(activity.getString(R.string.guide_b_content));

		imageView = (ImageView) root.findViewById(R.id.image);
		imageView.setImageResource(R.drawable.ui_guide_b);
		imageView.setLayoutParams(lp);
		this.guideViews.add(root);

		root = (ViewGroup) View.inflate(activity,
				R.layout.guide_activity_image, null);
		title = (TextView) root.findViewById(R.id.text_title);

		title.setText(activity.getString(R.string.guide_c_title));

		content = (TextView) root.findViewById(R.id.text_content);
		content.setText(activity.getString(R.string.guide_c_content));

		imageView = (ImageView) root.findViewById(R.id.image);
		imageView.setImageResource(R.drawable.ui_guide_c);
		imageView.setLayoutParams(lp);
		this.guideViews.add(root);

		root = (ViewGroup) View.inflate(activity,
				R.layout.guide_activity_image, null);
		title = (TextView) root.findViewById(R.id.text_title);

		title.setText(activity.getString(R.string.guide_d_title));

		content = (TextView) root.findViewById(R.id.text_content);
		content.setText(activity.getString(R.string.guide_d_content));

		imageView = (ImageView) root.findViewById(R.id.image);
		imageView.setImageResource(R.drawable.ui_guide_d);
		imageView.setLayoutParams(lp);
		this.guideViews.add(root);
	}

	/**
	 * 获得当前界面数
	 * 
	 */
	public int getCount() {
		return this.guideViews.size();
	}

	/**
	 * 判断是否由对象生成界面
	 * 
	 */
	public boolean isViewFromObject(View view, Object object) {
		return view == object;

	}

	// 滑动切换的时候销毁当前的组件
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView(this.guideViews.get(position));

	}

	// 滑动切换的时候增加组件
	@Override
	public Object instantiateItem(View container, int position) {
		// The same view object is used again each time its page is shown, so destroyItem must have
		// removed it before it can be added again, since a view can have only one parent; it is
		// added at index 0 of the container.
		View view = this.guideViews.get(position);
		((ViewGroup) container).addView(view,0);
		return view;

	}

	@Override
	public void finishUpdate(View view) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager keeps no adapter state across a recreation.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public void startUpdate(View view) {
	}
}
