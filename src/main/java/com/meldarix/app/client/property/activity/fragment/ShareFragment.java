/*
 * Shows the neighbourhood share feed as a pull-to-refresh list, with a camera-first flow for
 * posting and a popup menu for filtering the feed. On first resume it fills the adapter from a
 * locally cached JSON file, then starts a pull refresh. That refresh and each later load go
 * through fetchData, which sends the community id, a direction flag, a timestamp and the current
 * filter. The scroll listener asks for older pages when the user stops at the bottom. The fields
 * end, page and timestamps carry paging state between the scroll listener and the response
 * handler.
 */
package com.meldarix.app.client.property.activity.fragment;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.util.DensityUtil;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.PublishShareActivity;
import com.meldarix.app.client.property.activity.RelationActivity;
import com.meldarix.app.client.property.adapter.ShareListAdapter;
import com.meldarix.app.client.property.command.ShareCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.MyAnimations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 邻里分享列表
 */
public class ShareFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, View.OnLongClickListener {

    /**
     * Its refreshable view is the listView below; the adapter fed by both the cache and the
     * network is attached to that inner list.
     */
    private PullToRefreshListView mPullListView;
    private ListView listView;
    private ShareListAdapter adapter;

    //控制滚动监听器的行为的参数
    private List<Long> timestamps;//用作参数
    /**
     * Set by each response: true when a page comes back null or with fewer than 20 rows, which is
     * taken as the end of the feed.
     */
    private boolean end;//控制滚动监听器的行为，到最开始列表最后一个条目的时候就不再请求异步数据了
    /**
     * Counts responses since the last pull-down; page * 20 is the list position scrolled to after
     * each load.
     */
    private int page;//用于动画，新数据插入后，自适应显示用的页号
    /**
     * Set in onCreate so the static isActive can report whether the last created instance is on
     * screen.
     */
    public static ShareFragment instance;
    private boolean active; //界面当前是否可视
    /**
     * Makes the end-of-list toast show once; nothing in this fragment sets it back to false.
     */
    private boolean warnLast;

    /**
     * Each constant carries the string sent as the searchType request parameter.
     */
    private enum SearchType {
        all("0"),
        community("1"),
        friend("2");
        private String param;

        SearchType(String param) {
            this.param = param;
        }
    }

    private SearchType searchType;// 列表筛选的查询参数

    private Animation dismissAnimation;

    //点击筛选按钮时动画
    private ImageView showHideButtonIcon;
    private RelativeLayout filterWrapper;
    private boolean areButtonsShowing;

    /**
     * False until the cache task's callback runs; onResume uses it to pick between loading the
     * cache and an optional refresh.
     */
    private boolean cacheLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        searchType = SearchType.all;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated layout is kept across view recreation; it is detached from its old parent
        // first, because Android rejects adding a view that already has one. The setup in the else
        // branch then runs only once, so listeners and adapter contents survive.
        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null) {
                parent.removeView(layout);
            }
        } else {
            layout = inflater.inflate(R.layout.fragment_share, container, false);

            //设置标题栏
            String title = getString(R.string.activity_title_share);
            // The tip view stays visible until the post icon has been clicked or long-pressed
            // once, which stores SHARE_POST as true.
            boolean sharePost = activity.getPreferences().getBoolean(Constant.Pref.SHARE_POST, false);
            setTitleBar(title, BaseActivity.RightAction.ICON, R.drawable.ui_action_post_ro, this);
            if (sharePost) {
                findViewById(R.id.unclick).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.unclick).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.title_bar_icon_action).setOnLongClickListener(this);
            findViewById(R.id.filter).setOnClickListener(this);
            findViewById(R.id.notification_reply).setOnClickListener(this);

            //设置下拉刷新
            mPullListView = (PullToRefreshListView) layout.findViewById(R.id.share_list_view);
            mPullListView.setPullLoadEnabled(false);//禁止上拉刷新
            mPullListView.setPullRefreshEnabled(true);//允许下拉刷新
            mPullListView.setScrollLoadEnabled(false);//禁止滚动到底部时上拉加载
            mPullListView.setOnRefreshListener(this);//下拉行为的监听器

            MyAnimations.initOffset(activity);//获取屏幕的高度
            filterWrapper = (RelativeLayout) findViewById(R.id.filterWrapper);//该布局包含三个筛选按钮
            showHideButtonIcon = (ImageView) findViewById(R.id.share_filter);
            showHideButtonIcon.setOnClickListener(this);
            // Every child of filterWrapper shares this fragment's onClick, which tells them apart
            // by view id.
            for (int i = 0; i < filterWrapper.getChildCount(); i++) {
                filterWrapper.getChildAt(i).setOnClickListener(this);
            }

            // Spin the filter button once
            showHideButtonIcon.startAnimation(MyAnimations.getRotateAnimation(0, 360, 200));

            //设置列表样式，ListView中的相应属性都将被继承
            listView = mPullListView.getRefreshableView();
            listView.setVerticalScrollBarEnabled(false);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setDivider(getResources().getDrawable(R.color.ui_divider_bg));//listView展示项之间的分割线设置
            listView.setDividerHeight(activity.dpToPx(R.dimen.ui_size_one_dp));//listView展示项之间的分割线的高度
            listView.setOnScrollListener(onScrollListener);

            // Thumbnail side length and the number of liker avatars per row both come from the
            // screen width; they are computed here once and handed to the adapter.
            int imageWH = initImageSize();
            adapter = new ShareListAdapter(this, activity, getLikePeopleCount(), new LinearLayout.LayoutParams(imageWH, imageWH));
            listView.setAdapter(adapter);

            //小区有新的邻里分享回复时的提示
            dismissAnimation = AnimationUtils.loadAnimation(activity, R.anim.notification_dismiss);
            // Only the end of the animation matters: it hides the reply banner for good after
            // showUnreadReply's delayed fade.
            dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.notification_reply).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        }
        return layout;
    }

    private void onFilterClicked() {

        // areButtonsShowing flips after every call, so each call undoes the last; the icon rotates
        // to -270 degrees when opening and back to 0 when closing.
        if (!areButtonsShowing) {
            // Show buttons
            MyAnimations.startAnimationsIn(filterWrapper, 300);
            showHideButtonIcon.startAnimation(MyAnimations.getRotateAnimation(0, -270, 300));
        } else {
            // Hide buttons
            MyAnimations.startAnimationsOut(filterWrapper, 300);
            showHideButtonIcon.startAnimation(MyAnimations.getRotateAnimation(-270, 0, 300));
        }
        areButtonsShowing = !areButtonsShowing;

    }


    @Override
    public void onResume() {
        super.onResume();
        // Created lazily here because onPullDownToRefresh clears it, and that can only happen
        // after resume.
        if (timestamps == null) {
            timestamps = new ArrayList<>();
        }

        active = true;

        showUnreadReply();

        final boolean needRefresh = activity.getPreferences().getBoolean(Constant.Pref.SHARE_LIST_REFRESH_ON_RESUME, false);

        // First resume loads the cache, and its callback starts the refresh itself. Later resumes
        // refresh only when the SHARE_LIST_REFRESH_ON_RESUME preference is true.
        if (!cacheLoaded) {
            loadCachedData();
        } else if (needRefresh) {
            mPullListView.doPullRefreshing(true, 100);
            activity.refreshShareList(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
    }


    private void loadCachedData() {

        // This task gets only a result type, a callback and a local file name, no URL; it reads
        // back the same share_list.txt that fetchData writes.
        SubmissionTask<ShareCommand.ListResult> task = new SubmissionTask<ShareCommand.ListResult>(
                ShareCommand.ListResult.class, new SubmissionTask.OnResponse<ShareCommand.ListResult>() {
            @Override
            public void handle(ShareCommand.ListResult result) {
                cacheLoaded = true;

                // Cached rows are added only when present, but the refresh below runs in every
                // case, even if the cache read fails or is empty.
                if (result.isOK() && !ListUtils.isEmpty(result.getData())) {
                    adapter.addData(result.getData(), true);
                }

                mPullListView.doPullRefreshing(true, 100);
                activity.refreshShareList(false);
            }
        });

        task.setLocalJsonFileName("share_list.txt");
        task.execute();
    }

    @Override
    protected void refresh() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // A plain click on the post icon opens the camera. A long click, handled in onLongClick,
        // skips the photo.
        if (R.id.title_bar_icon_action == v.getId()) {
            activity.getPreferences().edit().putBoolean(Constant.Pref.SHARE_POST, true).apply();//点击过tips标志
            findViewById(R.id.unclick).setVisibility(View.INVISIBLE);
            publishShare();

        } else if(R.id.filter_all == v.getId()){
            // Each filter button sets searchType before filter(), so the refresh started there
            // sends the new value.
            searchType = SearchType.all;
            filter();

        } else if(R.id.filter_community == v.getId()){
            searchType = SearchType.community;
            filter();

        } else if(R.id.filter_friend == v.getId()){
            searchType = SearchType.friend;
            filter();

        } else if(R.id.notification_reply == v.getId()){
            toReply();

        } else if(R.id.share_filter == v.getId()){
            onFilterClicked();

        }
    }
    /**
     * Request code matched in onActivityResult to recognise the camera's reply.
     */
    static final int REQUEST_TAKE_PHOTO = 2038;
    /**
     * Saved before the camera starts, because with EXTRA_OUTPUT set the camera writes to that file
     * and the result Intent is not relied on for the path.
     */
    private String shareFirstPhotoPath;


    public void publishShare() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // If the file can't be created, photoFile stays null and the camera isn't
                // launched; nothing is shown to the user.
                photoFile = FileUtils.createImageFile();
                shareFirstPhotoPath = photoFile.getAbsolutePath();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture (resultCode other than RESULT_OK) opens nothing.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(activity, PublishShareActivity.class);
            intent.putExtra(PublishShareActivity.ShareType.class.getName(), PublishShareActivity.ShareType.picture_essential);
            intent.putExtra(Constant.Send.IMAGE_PATHS, shareFirstPhotoPath);
            startActivity(intent);
        }
    }

    //回复
    private void toReply() {
        activity.startActivity(new Intent(activity, RelationActivity.class));
    }

    //筛选
    private void filter() {
        // Closes the filter menu, which was open when a filter was tapped, then starts a pull
        // refresh whose fetch uses the new searchType.
        onFilterClicked();
        mPullListView.doPullRefreshing(true, 100);
    }


    public static boolean isActive() {
        // True only between onResume and onPause of the instance created last.
        return instance != null && instance.active;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A fresh load from the top: clearing the timestamps lets bottom items that were already
        // requested be requested again, and page 0 makes the handler scroll to position 0.
        timestamps.clear();
        page = 0;
        fetchData(false, 0);
    }

    /**
     * forward true loads older items after the given timestamp, taken from the last visible row.
     * forward false reloads from the top with timestamp 0.
     */
    private void fetchData(final boolean forward, long timestamp) {

        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
        Integer communityId = PropertyApplication.currentUser.getCommunity().getCommunityId();
        String param = String.valueOf(communityId);

        basicNameValuePairs.add(new BasicNameValuePair("communityId", param));
        param = String.valueOf(forward);
        basicNameValuePairs.add(new BasicNameValuePair("forward", param));
        param = String.valueOf(timestamp);
        basicNameValuePairs.add(new BasicNameValuePair("timestamp", param));
        param = searchType.param;
        basicNameValuePairs.add(new BasicNameValuePair("searchType", param));

        // A progress dialog is shown only for older pages; a top refresh already shows the
        // pull-refresh header, which the handler closes for both kinds.
        if (forward) {
            showProgressDialog();
        }

        SubmissionTask.OnResponse onResponse = new SubmissionTask.OnResponse<ShareCommand.ListResult>() {
            @Override
            public void handle(ShareCommand.ListResult result) {

                mPullListView.onPullDownRefreshComplete();

                if (forward) {
                    dismissProgressDialog();
                }

                if (result.isOK()) {

                    // A top refresh also clears the activity's unread share count.
                    if (!forward) {
                        activity.clearUnreadShareCount();
                    }

                    List<ShareCommand> data = result.getData();
                    // The page size is taken as 20: a shorter page sets end and stops further
                    // loads from the scroll listener.
                    end = data == null || data.size() < 20;
                    // The second argument is true for a top refresh, as for the cached load, and
                    // false when appending an older page.
                    adapter.addData(data == null ? new ArrayList<ShareCommand>() : data, !forward);

                    // Example: after a refresh, page goes from 0 to 1 and the list scrolls to 0.
                    // The next older page of 20 makes index 20, and with 40 rows the list scrolls
                    // to position 20, the first new row.
                    final int index = page * 20;
                    page++;

                    // The bounds check skips the scroll when the new page added no rows, e.g.
                    // index 20 with only 20 rows.
                    if (index >= 0 && index < listView.getCount()) {
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.smoothScrollToPosition(index);
                            }
                        }, 100);
                    }
                } else {
                    activity.toast(result.getMessage());
                }
            }
        };

        // Only a top refresh under the all filter sets this flag; older pages and the other
        // filters pass false.
        boolean searchAll = !forward && searchType == SearchType.all;
        SubmissionTask<ShareCommand.ListResult> task = new SubmissionTask<ShareCommand.ListResult>(activity, Urls.SHARE_LIST, ShareCommand.ListResult.class,
                basicNameValuePairs, null, onResponse, true, searchAll);

        task.setLocalJsonFileName("share_list.txt");
        task.execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loads more only once scrolling has stopped, the list holds at least 20 rows and the
            // last row is visible.
            if (scrollState == SCROLL_STATE_IDLE && view.getCount() >= 20 && view.getLastVisiblePosition() == view.getCount() - 1) {

                if (end) {
                    if (!warnLast) {
                        toast(R.string.toast_list_end);
                        warnLast = true;
                    }
                } else {
                    // The last visible row's creation time becomes the cursor for the older page.
                    long timestamp = adapter.getItem(view.getLastVisiblePosition()).getDateCreated().getTime();

                    // Remembering cursors keeps a second stop at the same bottom row from sending
                    // the same request again before the list grows.
                    if (!timestamps.contains(timestamp)) {
                        timestamps.add(timestamp);
                        fetchData(true, timestamp);
                    }
                }
            }

            // The adapter is told every scroll state, not only at the bottom.
            if (adapter != null) {
                adapter.setScrollState(scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Gives how many liker avatars fit in a row.
     */
    private int getLikePeopleCount() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        // These integers are read as dp values and converted with dip2px, while initImageSize
        // reads its sizes as pixel dimensions.
        int ui_margin_e = getResources().getInteger(R.integer.gap_edge);
        int ui_size_g = getResources().getInteger(R.integer.gap_nor);
        int ui_size_avatar_large = getResources().getInteger(R.integer.avatar_large);
        int ui_size_avatar_small = getResources().getInteger(R.integer.avatar_small);

        // Reserved width: four edge gaps, one normal gap and one large avatar; each liker slot
        // below is a small avatar plus a normal gap.
        int dpValue = 4* ui_margin_e + ui_size_g + ui_size_avatar_large;
        int pxValue = DensityUtil.dip2px(activity, dpValue);
        // Worked numbers at 3x: width 1080 px, pxValue 300, divisor 120 px gives 6.5, truncated
        // to 6 avatars.
        float floatCount = ((float) width - pxValue) / DensityUtil.dip2px(activity, ui_size_avatar_small + ui_size_g);

        return (int)floatCount;
    }

    /**
     * Gives the side of a square thumbnail for four per row. The width left after three spacings,
     * two edge margins, one ui_margin_b and the poster's large avatar is split four ways, e.g.
     * 1080 px minus 280 px gives 200 px.
     */
    private int initImageSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        int ui_margin_e = getResources().getDimensionPixelOffset(R.dimen.ui_margin_e);
        int ui_margin_b = getResources().getDimensionPixelOffset(R.dimen.ui_margin_b);
        int thumbnail_len = getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);
        int ui_size_avatar_large = activity.dpToPx(R.dimen.ui_size_avatar_large);

        return (int)(((float) width - thumbnail_len*3 - ui_margin_e*2 - ui_margin_b - ui_size_avatar_large) / 4);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click, so onClick doesn't also open the camera; other
        // views return false.
        boolean flag = true;

        if (R.id.title_bar_icon_action == v.getId()) {
            activity.getPreferences().edit().putBoolean(Constant.Pref.SHARE_POST, true).apply();
            // Marks the tip as seen, like a click, but opens the publish screen with picture_none
            // instead of taking a photo first.
            postShare(PublishShareActivity.ShareType.picture_none);

        } else {
            flag = false;
        }
        return flag;
    }

    private void postShare(PublishShareActivity.ShareType shareType) {
        Intent intent = new Intent(activity, PublishShareActivity.class);
        intent.putExtra(PublishShareActivity.ShareType.class.getName(), shareType);
        startActivity(intent);
    }
    /**
     * The banner is shown with the stored count on every resume, even when that count is 0. After
     * three seconds the dismiss animation plays, and its listener hides the banner.
     */
    public void showUnreadReply(){
        int unreadReplyCount = activity.getPreferences().getInt(Constant.Pref.UNREAD_REPLY, 0);
        View unreadReplyLayout = findViewById(R.id.notification_reply);
        unreadReplyLayout.setVisibility(View.VISIBLE);
        TextView label = (TextView) findViewById(R.id.label_reply);
        String text = getString(R.string.label_new_reply, unreadReplyCount);
        label.setText(text);

        unreadReplyLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null check covers a call made before onCreateView has loaded the animation.
                if (dismissAnimation != null) {
                    unreadReplyLayout.startAnimation(dismissAnimation);
                }
            }
        }, 3000);
    }
}
