/*
 * Shows the notice list in a pull-to-refresh list that loads everything in one request, with pull
 * and scroll paging turned off. onCreate starts a refresh programmatically once the list is laid
 * out, and the refresh listener then calls fetchData on the UI thread. A response with notices
 * installs a new NoticeAdapter and removes any empty-state footer; an empty response shows a
 * full-height footer instead. Tapping a notice opens its text in NoticeDetailActivity or, when it
 * has no text, its images in GalleryActivity, and the title bar's add icon opens PostActivity to
 * post a notice.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.NoticeAdapter;
import com.meldarix.app.client.property.command.NoticeCommand;
import com.meldarix.app.client.property.https.task.AsyncTask;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NoticeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Replaced on each successful fetch; onItemClick indexes into it, so it has to match the
     * adapter currently on the list.
     */
    private List<NoticeCommand> noticeCommandList;
    /**
     * Built once from the screen height and reused whenever the footer is recreated.
     */
    private AbsListView.LayoutParams footerViewLayoutParams;
    private ListView listView;
    /**
     * Non-null only while the empty-state footer is attached; fetchData nulls it after removal, so
     * the next empty result builds a fresh one.
     */
    private View footerView;

    PullToRefreshListView mPullListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        setTitleBar(false, R.string.entry_notice, RightAction.ICON, R.drawable.ui_icon_action_add, this);

        //config list
        mPullListView = (PullToRefreshListView) findViewById(R.id.list_view_notice);
        mPullListView.setPullLoadEnabled(false);
        // Scroll loading and pull loading are both off, so onPullUpToRefresh has no work to do.
        mPullListView.setScrollLoadEnabled(false);
        mPullListView.setOnRefreshListener(refreshListener);

        listView = mPullListView.getRefreshableView();

        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setOnItemClickListener(this);

        listView.setSelector(R.drawable.bg_list);
        listView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.ui_size_one_dp));
        mPullListView.post(new Runnable() {
            @Override
            public void run() {
                // Starts a refresh programmatically once the list is laid out, which is how the
                // first load begins.
                mPullListView.doPullRefreshing(true, 100);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the notice list directly; the footer is added as not selectable, so
        // taps on it do not reach here.
        NoticeCommand command = noticeCommandList.get(position);
        // Text takes priority: a notice with both content and images opens the text view, and one
        // with neither does nothing.
        if (StringUtils.hasText(command.getContent())) {
            Intent intent = new Intent(this, NoticeDetailActivity.class);
            intent.putExtra(NoticeCommand.class.getName(), command);
            startActivity(intent);
        } else if (StringUtils.hasText(command.getImagePaths())) { //是图片
            Intent intent = new Intent(this, GalleryActivity.class);
            // Image paths arrive as one comma-separated string, so "a.jpg,b.jpg" becomes two
            // gallery pages, opened at the first and marked as not local.
            String[] images = command.getImagePaths().split(",");
            intent.putExtra(Constant.Send.IMAGE_PATHS, new ArrayList(Arrays.asList(images)));
            intent.putExtra(Constant.Send.INDEX, 0);
            intent.putExtra(Constant.Send.LOCAL, false);
            startActivity(intent);
        }
    }

    private void showFooter() {
        // Reuses a footer that is already attached, so repeated empty results never add it twice.
        if (footerView == null) {
            setFooterView();
        }
        footerView.setVisibility(View.VISIBLE);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name; if it is missing, the height
        // counts as 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int calculateFooterViewHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int statusBar = getStatusBarHeight();
        int topBar = getResources().getDimensionPixelOffset(R.dimen.bar_default_height);
        // For example, a 1920 px screen with a 72 px status bar and a 144 px default bar leaves
        // 1704 px for the footer.
        return displayMetrics.heightPixels - topBar - statusBar;
    }

    private void setFooterView() {
        footerView = getLayoutInflater().inflate(R.layout.fragment_content_empty, null);
        ImageView icon = (ImageView) footerView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.empty_community);
        TextView label = (TextView) footerView.findViewById(R.id.label);
        label.setText(R.string.label_notice_none);

        // Hides the empty-state layout's action view, leaving only the icon and label.
        footerView.findViewById(R.id.action).setVisibility(View.GONE);
        if (footerViewLayoutParams == null) {
            int height = calculateFooterViewHeight();
            footerViewLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        }
        footerView.setLayoutParams(footerViewLayoutParams);
        // Added as a non-selectable footer so it cannot be tapped or highlighted.
        listView.addFooterView(footerView, null, false);
        listView.setFooterDividersEnabled(false);
        // Resetting the adapter after the footer is added leaves no notice rows, so only the
        // footer shows.
        listView.setAdapter(null);
    }

    private void fetchData() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // Sends no parameters; the response goes to the handler below.
        SubmissionTask<NoticeCommand.ListResult> submissionTask = new SubmissionTask<NoticeCommand.ListResult>(this,
                Urls.NOTICES, NoticeCommand.ListResult.class, params, null,
                new SubmissionTask.OnResponse<NoticeCommand.ListResult>() {
                    @Override
                    public void handle(NoticeCommand.ListResult listResult) {
                        // Ends the refresh state before checking the result, so the indicator
                        // stops on errors too.
                        mPullListView.onPullDownRefreshComplete();
                        if (listResult.isOK()) {
                            noticeCommandList = listResult.getData();
                            if (noticeCommandList == null || noticeCommandList.size() <= 0) {
                                //显示默认的
                                showFooter();
                            } else {
                                if (footerView != null) {
                                    // The footer is removed before the new adapter is set, so it
                                    // does not sit below the notices.
                                    listView.removeFooterView(footerView);
                                    footerView = null;
                                }
                                // A new adapter is created on each refresh, using the activity's
                                // image loader and default picture options.
                                listView.setAdapter(new NoticeAdapter(context, noticeCommandList, imageLoader, defaultPictureOptions));
                            }
                        } else {
                            toast(listResult.getMessage());
                        }
                    }
                }, true);
        submissionTask.execute();
    }

    private final PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            // The work hops to a background thread and is posted back, because fetchData() touches
            // views and must run on the UI thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            fetchData();
                        }
                    });
                }
            });
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {

        }
    };

    @Override
    public void onClick(View view) {
        // Only the title bar's add icon is handled; the post screen is told to create a notice.
        if (R.id.title_bar_icon_action == view.getId()) {
            Intent intent = new Intent(this, PostActivity.class);
            intent.putExtra(PostActivity.PostContent.class.getName(), PostActivity.PostContent.notice);
            startActivity(intent);
        }
    }
}
