/*
 * Hosts a pull-to-refresh list with a full-screen empty-state footer for subclasses to build on.
 * onCreate inflates the layout and initListView wires up the pull view. A pull-down gesture goes
 * through the refresh listener, which ends by calling onload on the UI thread; subclasses override
 * onload to reload their data. showFooter builds the footer once and sizes it to the screen height
 * left below the status and title bars.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;

public class RefreshListActivity extends BaseActivity {
	protected PullToRefreshListView mPullListView;
	protected ListView listView;
	protected View footerView;
	protected AbsListView.LayoutParams footerViewLayoutParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refresh_list);
		initListView();
	}

	protected void initListView() {
		mPullListView = (PullToRefreshListView) findViewById(R.id.list_view);
		// With pull-up and scroll loading switched off, only the pull-down path of the listener
		// can fire, so onPullUpToRefresh stays empty.
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(false);
		mPullListView.setOnRefreshListener(refreshListener);
		listView = mPullListView.getRefreshableView();
		listView.setVerticalScrollBarEnabled(false);
		listView.setHorizontalScrollBarEnabled(false);
		listView.setSelector(R.drawable.bg_list);
		listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		listView.setDividerHeight(getResources()
				.getDimensionPixelOffset(R.dimen.ui_size_one_dp));
	}

	private final PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {

		@Override
		public void onPullDownToRefresh(
				final PullToRefreshBase refreshView) {
			// The Runnable handed to AsyncTask.execute only posts back to the list view, so onload
			// itself runs on the UI thread through View.post.
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() {
					listView.post(new Runnable() {

						@Override
						public void run() {
							onload();
						}
					});
				}
			});
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {

		}
	};

	protected void onload() {

	}

	/**
	 * The footer is inflated only on the first call. Later calls just make it visible again and
	 * ignore their icon and label arguments, so the first ones stay.
	 */
	protected void showFooter(int iconRid, int labelRid) {
		if (footerView == null)
			setFooterView(iconRid, labelRid);
		footerView.setVisibility(View.VISIBLE);
	}

	private void setFooterView(int iconRid, int labelRid) {
		footerView = getLayoutInflater().inflate(
				R.layout.fragment_content_empty, null);
		((ImageView) footerView.findViewById(R.id.icon))
				.setImageResource(iconRid);
		((TextView) footerView.findViewById(R.id.label)).setText(labelRid);
		footerView.findViewById(R.id.action).setVisibility(View.GONE);
		// The layout params are computed once and reused for every footer this instance builds.
		if (footerViewLayoutParams == null) {
			int footerViewHeight = calculateFooterViewHeight();
			footerViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					footerViewHeight);
		}
		footerView.setLayoutParams(footerViewLayoutParams);
		listView.addFooterView(footerView, null, false);
		listView.setFooterDividersEnabled(false);
		listView.setAdapter(null);
	}
	
	public int getStatusBarHeight(){
		int result=0;
		int resourceId=getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform dimension is not found, and the status bar
		// then counts as 0 pixels.
		if(resourceId>0) result=getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	private int calculateFooterViewHeight() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int h = getStatusBarHeight();
		int titleBarHeight = getResources().getDimensionPixelOffset(R.dimen.bar_default_height);
		// Example: a 1920 px tall screen with a 72 px status bar and a 144 px title bar gives a
		// 1704 px footer.
		h = displayMetrics.heightPixels - titleBarHeight - h;
		return h;
	}

}
