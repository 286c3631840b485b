/*
 * Shows a pull-to-refresh list of items related to the current user, and a tap opens the linked
 * share. A pull-down refresh asks the server for the newest page with timestamp 0 and clears the
 * unread-reply counter. Scrolling to the end asks for older items, using the last row's comment
 * time as the anchor. A static instance and an active flag show whether this screen exists and is
 * in the foreground.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.RelationAdapter;
import com.meldarix.app.client.property.command.RelationCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RelationActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, AbsListView.OnScrollListener {
  /**
   * Set in onCreate so other code can reach the screen; together with isActive it tells whether
   * the screen is showing.
   */
  public static RelationActivity instance;
  private RelationAdapter adapter;
  private PullToRefreshListView mPullListView;

  private boolean end;
  private boolean active;
  /**
   * Anchor timestamps already requested, so a page is not fetched twice; cleared on every refresh.
   */
  private final List<Long> timestamps = new ArrayList<>();


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    setContentView(R.layout.activity_comment);
    setTitleBar(R.string.activity_title_comment);
    loadLayout();
    // Posting starts the first refresh after the list view has been laid out.
    mPullListView.post(new Runnable() {
      @Override
      public void run() {
        mPullListView.doPullRefreshing(true, 100);
      }
    });
  }


  @Override
  protected void onResume() {
    super.onResume();
    active = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    active = false;
  }

  public boolean isActive() {
    return active;
  }


  private void loadLayout() {
    mPullListView = (PullToRefreshListView) findViewById(R.id.list_view);
    mPullListView.setPullLoadEnabled(false);
    mPullListView.setPullRefreshEnabled(true);
    mPullListView.setScrollLoadEnabled(false);
    mPullListView.setOnRefreshListener(this);
    adapter = new RelationAdapter(this, imageLoader, defaultPictureOptions);
    ListView listView = mPullListView.getRefreshableView();
    listView.setVerticalScrollBarEnabled(false);//设置没有滚动bar
    listView.setHorizontalScrollBarEnabled(false);//设置没有水平的滚动bar
    listView.setSelector(R.drawable.bg_list);
    listView.setDivider(getResources().getDrawable(R.color.ui_divider_bg));
    listView.setDividerHeight(dpToPx(R.dimen.ui_size_one_dp));
    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    listView.setOnScrollListener(this);
    listView.setOnItemClickListener(this);
    listView.setAdapter(adapter);

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    RelationCommand share = adapter.getItem(position);
    Intent intent = new Intent(this, ShareDetailActivity.class);
    intent.putExtra(Constant.Send.SHARE_ID, share.getShareId());
    startActivity(intent);
  }


  /**
   * refresh=true is used only by pull-down; forward and timestamp are passed through unchanged as
   * request parameters.
   */
  private void fetchData(final boolean refresh, boolean forward, long timestamp) {
    List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
    basicNameValuePairs.add(new BasicNameValuePair("forward", String.valueOf(forward)));
    basicNameValuePairs.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
    SubmissionTask<RelationCommand.ListResult> task = new SubmissionTask<RelationCommand.ListResult>(this, Urls.RELATED_ME, RelationCommand.ListResult.class, basicNameValuePairs, null, new SubmissionTask.OnResponse<RelationCommand.ListResult>() {
      @Override
      public void handle(RelationCommand.ListResult result) {
        // The pull indicator is completed for every response, whether it succeeded or not.
        mPullListView.onPullDownRefreshComplete();
        if (result.isOK()) {
          if (refresh) {
            // A successful refresh counts as reading the replies, so the unread-reply preference
            // is reset to 0.
            getPreferences().edit().putInt(Constant.Pref.UNREAD_REPLY, 0).commit();
          }
          List<RelationCommand> relationCommands = result.getData();
          // A null or empty page is not passed to the adapter, so existing rows stay in place.
          if (!ListUtils.isEmpty(relationCommands)) {
            adapter.addData(relationCommands, refresh);
          }

          // A page shorter than PAGE_SIZE, or a null one, marks the end; a full page lets
          // scrolling fetch again.
          end = relationCommands == null || relationCommands.size() < Constant.CountLimit.PAGE_SIZE;

        } else if (result.isError()) {
          toast(result.getMessage());
        }
      }
    }, true);

    task.execute();
  }

  @Override
  public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    timestamps.clear();
    fetchData(true, false, 0);
  }

  @Override
  public void onPullUpToRefresh(PullToRefreshBase refreshView) {

  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Older items load once scrolling stops with the last row visible, until the end is reached.
    // The last row's comment date becomes the timestamp, each requested only once.
    int startLoadIndex = view.getCount() - 1;
    if (scrollState == SCROLL_STATE_IDLE && startLoadIndex >= 0 && view.getLastVisiblePosition() == startLoadIndex) {
      if (!end) {
        // Anchoring on the last row's comment time asks the server for items older than what is
        // already shown.
        long timestamp = adapter.getItem(startLoadIndex).getDateCommented().getTime();
        if (!timestamps.contains(timestamp)) {
          timestamps.add(timestamp);
          fetchData(false, true, timestamp);
        }
      }
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

  }


}
