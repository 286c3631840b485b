/*
 * Shows a paged feed of service posts with a header of today's topic and member counts, and
 * reloads both on first display and after a new post. A pull-down or first resume calls fetchData
 * with forward=false and timestamp 0. Scrolling to the last row while idle calls it with
 * forward=true and that row's creation time. The fields refresh, end and requested carry state
 * between these requests and their asynchronous responses. postShare and onActivityResult use
 * needRefresh to make sure exactly one reload follows a return from the publish screen.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.util.DensityUtil;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.ServiceAdapter;
import com.meldarix.app.client.property.command.MolinTalkCommand;
import com.meldarix.app.client.property.command.ShareCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 服务
 */
public class ServiceActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener, AbsListView.OnScrollListener {

    /**
     * Starts true so the first onResume loads data; postShare sets it again before opening the
     * publisher, and onResume clears it once a reload is started.
     */
    private boolean needRefresh = true;

    private TextView serviceInfo;
    private PullToRefreshListView mPullListView;
    /**
     * Tells the response handler whether the page came from a pull-down (true) or a
     * scroll-triggered page (false); it is passed straight to adapter.addData.
     */
    private boolean refresh;
    /**
     * Set once a response holds fewer than PAGE_SIZE items, which stops onScrollStateChanged from
     * asking for more; a pull-down response with a full page clears it again.
     */
    private boolean end;
    /**
     * Timestamp of the last scroll-triggered request. Idle events that keep reporting the same
     * last row then do not send duplicate requests; a pull-down resets it to 0.
     */
    private long requested;
    private ServiceAdapter adapter;

    private static final int REQUEST_POST = 2038;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        setTitleBar(false, getString(R.string.activity_title_service), BaseActivity.RightAction.TEXT, R.string.btn_post, this);

        // Placeholder header with both counts at 0 until loadCount's response replaces it.
        Spanned info = Html.fromHtml(String.format("今日话题<font color=#77b9e7>%s</font> 成员<font color=#77b9e7>%s</font>" ,0 ,0));
        serviceInfo = (TextView) findViewById(R.id.service_info);
        serviceInfo.setText(info);

        mPullListView = (PullToRefreshListView) findViewById(R.id.share_list_view);
        mPullListView.setPullLoadEnabled(false);
        mPullListView.setPullRefreshEnabled(true);
        mPullListView.setScrollLoadEnabled(false);
        mPullListView.setOnRefreshListener(this);
        ListView listView = mPullListView.getRefreshableView();
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setSelector(R.drawable.bg_list);
        listView.setDivider(getResources().getDrawable(R.color.ui_divider_bg));
        listView.setDividerHeight(dpToPx(R.dimen.ui_size_one_dp));
        // With TRANSCRIPT_MODE_NORMAL the list follows new rows only when it is already scrolled
        // to the bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setOnScrollListener(this);
        int imageSize = initImageSize();
        // The adapter gets how many small avatars fit in one row and a square layout for post
        // thumbnails, both worked out from the screen width.
        adapter = new ServiceAdapter(this, getLikePeopleCount(), new LinearLayout.LayoutParams(imageSize, imageSize));
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag here means later resumes, such as returning from another screen, keep
        // the current list instead of reloading.
        if (needRefresh) {
            mPullListView.doPullRefreshing(true, 100);
            needRefresh = false;
            loadCount();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (R.id.title_bar_text_action == v.getId()) {
            postShare();
        }
    }

    /**
     ************ ListView 下拉刷新
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull-down restarts paging from the newest data, so the duplicate guard is reset and
        // the adapter is told to treat the page as a reload.
        refresh = true;
        requested = 0;
        fetchData(false, 0);
    }

    /**
     * Both values are sent as strings, e.g. "false" and "0" for a reload or "true" and a
     * millisecond time for the next page.
     */
    private void fetchData(boolean forward, long timestamp) {
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
        basicNameValuePairs.add(new BasicNameValuePair("forward", String.valueOf(forward)));
        basicNameValuePairs.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));

        SubmissionTask<ShareCommand.ListResult> task = new SubmissionTask<>(this, Urls.SERVICE_LIST, ShareCommand.ListResult.class, basicNameValuePairs,
                null, new SubmissionTask.OnResponse<ShareCommand.ListResult>() {
            @Override
            public void handle(ShareCommand.ListResult result) {
                // Runs for failed responses too, so the refresh header always closes.
                mPullListView.onPullDownRefreshComplete();
                if (result.isOK()) {
                    List<ShareCommand> data = result.getData();
                    if (!ListUtils.isEmpty(data)) {
                        // An empty or null page never reaches the adapter, so a pull-down that
                        // returns nothing leaves the old rows in place.
                        adapter.addData(data, refresh);
                    }
                    // Example: a page one item short of PAGE_SIZE sets end to true and scroll
                    // loading stops. A failed response leaves end as it was.
                    end = data == null || data.size() < Constant.CountLimit.PAGE_SIZE;
                } else {
                    toast(result.getMessage());
                }
            }
        }, true, false);
        task.execute();
    }

    /**
     ************ ListView 上拉加载
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }

    /**
     * Returns how many small avatars plus gaps fit beside the large avatar. The integer resources
     * are read as dp values and converted with DensityUtil.dip2px.
     */
    private int getLikePeopleCount() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int gapEdge = getResources().getInteger(R.integer.gap_edge);
        int gap = getResources().getInteger(R.integer.gap_nor);
        int avatarLarge = getResources().getInteger(R.integer.avatar_large);
        int avatarSmall = getResources().getInteger(R.integer.avatar_small);

        // Example with gapEdge 10, gap 5, avatarLarge 40: outGap is 65 and innerGap 20, so 85 dp
        // is taken off the screen width.
        int outGap = gapEdge * 2 + gap + avatarLarge;
        int innerGap = gapEdge * 2;
        int extraSpace = DensityUtil.dip2px(this, outGap + innerGap);
        float contentWidth = widthPixels - extraSpace;

        // Continuing at 3x density on a 1080 px screen: 1080 - 255 = 825 px, and one slot is
        // avatarSmall 30 + gap 5 = 35 dp = 105 px, so 825 / 105 truncates to 7.
        return (int) (contentWidth / DensityUtil.dip2px(this, avatarSmall + gap));
    }

    /**
     * Thumbnail side in pixels for a four-column grid next to the large avatar. The result is
     * truncated, so any leftover pixels stay unused.
     */
    private int initImageSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;

        int outerMargin = getResources().getDimensionPixelOffset(R.dimen.ui_margin_e); // 外层边距大
        int avatarMargin = getResources().getDimensionPixelOffset(R.dimen.ui_margin_b); // 里面头像的边距
        int imageSpacing = getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing);

        int headerSize = dpToPx(R.dimen.ui_size_avatar_large);
        // Example: 1080 - 3*6 - 2*30 - 15 - 120 = 867 px, and 867 / 4 = 216.75, so the method
        // returns 216.
        float contentWidth = widthPixels - 3 * imageSpacing - outerMargin * 2 - avatarMargin - headerSize; // 3个图片缝隙，两个边距，一个头像宽度
        int num = 4; // 个数
        float childW = contentWidth / num;// 格子宽度

        return (int) childW;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int count = view.getCount();
        int startLoadIndex = count - 1;
        // Loads the next page only when scrolling stops with the last row visible, the list is not
        // empty and the server has not signalled the end.
        if (scrollState == SCROLL_STATE_IDLE && count > 0 && view.getLastVisiblePosition() == startLoadIndex && !end) {
            ShareCommand lastItem = adapter.getItem(startLoadIndex);
            long timestamp = lastItem.getDateCreated().getTime();
            // The cursor is the last row's creation time. Repeated idle events on the same row are
            // skipped until a new row becomes last or a pull-down resets requested.
            if (timestamp != requested) {
                requested = timestamp;
                refresh = false;
                fetchData(true, timestamp);
            }
        }

        // The scroll state is passed to the adapter on every change, whether or not a page was
        // requested.
        if (adapter != null) {
            adapter.setScrollState(scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private void postShare() {
        // Set before the publisher opens so that a cancelled or failed post still triggers a
        // reload in onResume.
        needRefresh = true;
        Intent intent = new Intent(this, PublishShareActivity.class);
        intent.putExtra(PublishShareActivity.ShareType.class.getName(), PublishShareActivity.ShareType.picture_optional);
        startActivityForResult(intent ,REQUEST_POST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a successful post the reload starts here and needRefresh is cleared, so the onResume
        // that follows does not start a second one.
        if (requestCode == REQUEST_POST && resultCode == RESULT_OK) {
            mPullListView.doPullRefreshing(true, 100);
            needRefresh = false;
            loadCount();
        }
    }

    /**
     * Fetches today's topic and member counts and rewrites the header. When no data comes back,
     * the previous text stays.
     */
    private void loadCount(){
        new SubmissionTask.Builder<MolinTalkCommand.ItemResult>(context)
                .setClass(MolinTalkCommand.ItemResult.class)
                .setUrl(Urls.MOLIN_SERVICE_COUNT)
                .setOnResponse(new SubmissionTask.OnResponse<MolinTalkCommand.ItemResult>() {

                    @Override
                    public void handle(MolinTalkCommand.ItemResult itemResult) {
                        // Both counts are read from getData(), so they are used only when
                        // isDataReturned reports data.
                        if (itemResult.isDataReturned()) {
                            int themeCount = itemResult.getData().themeCount ;
                            int userCount = itemResult.getData().userCount;

                            Spanned info = Html.fromHtml(String.format("今日话题<font color=#77b9e7>%s</font> 成员<font color=#77b9e7>%s</font>" ,themeCount ,userCount));
                            serviceInfo.setText(info);
                        }
                    }
                }).build().execute();
    }

}
