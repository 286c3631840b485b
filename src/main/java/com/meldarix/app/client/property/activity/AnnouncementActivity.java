/*
 * Lists community announcements with pull-down refresh and pull-up paging, first showing a copy
 * cached in preferences until a response arrives. Pull-down sends timestamp 0 with forward true
 * and replaces the list; pull-up sends the last item's id with forward false and appends. After
 * each forward load, the first 20 items at most are saved back as JSON, which the next onCreate
 * reads. onResume starts a refresh each time except right after returning from the detail screen,
 * guided by the shouldBeRefresh flag that onActivityResult clears.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.AnnouncementCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.CM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class AnnouncementActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private LayoutInflater mInflater;
    private PullToRefreshListView list;
    /**
     * Formats creation times as year, month and day, without zero-padding the month or day.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
    /**
     * Backing list shared by the adapter, the refresh listener and the cache writer; LinkedList
     * supplies getLast for paging.
     */
    private final LinkedList<AnnouncementCommand> data = CM.getLinkedList();
    /**
     * Cleared by onActivityResult for request 1 and set back to true at the end of each onResume,
     * so exactly one resume skips the refresh.
     */
    private boolean shouldBeRefresh = true;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, AnnouncementDetailActivity.class);
        // position is used directly as the data index; the chosen item goes to the detail screen
        // under the announcement key.
        intent.putExtra(Constant.Send.ANNOUNCEMENT, data.get(position));
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume, so this stops the refresh that would follow a
        // return from the detail screen, whatever the result code.
        if (1 == requestCode) {
            shouldBeRefresh = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);
        setTitleBar(false, "社区公告", RightAction.ICON, R.drawable.add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goActivity(AddAnnouncementActivity.class);
            }
        });
        mInflater = getLayoutInflater();
        list = (PullToRefreshListView) findViewById(R.id.list);
        list.setPullLoadEnabled(true);
        list.setOnRefreshListener(refreshListener);
        ListView listView = list.getRefreshableView();
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(this);
        listView.setDividerHeight(0);
        // adapter is a field initializer, which runs at construction, so it already exists here
        // even though it is declared further down.
        listView.setAdapter(adapter);
        // Cached JSON from the last forward load fills the list at once; with no cache the list
        // stays empty until the refresh returns.
        String caches = PropertyApplication.preferences.getString(Constant.Pref.ANNOUNCEMENT_CACHE, null);
        if (caches != null) {
            data.addAll(JSONObject.parseArray(caches, AnnouncementCommand.class));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldBeRefresh) {
            // Posted so the refresh starts after the list has been laid out; 100 is the delay
            // passed to the pull-to-refresh call.
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.doPullRefreshing(true, 100);
                }
            });
        }
        shouldBeRefresh = true;
    }

    private final BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return data.size();
        }

        // getItem returns null and getItemId returns 0; getView and onItemClick read rows from
        // data by position instead.
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // View recycling: a holder is built and tagged once per inflated row, then reused
            // whenever the row is recycled.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.item_announcement, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // dateCreated is read as milliseconds since the epoch, as the Date constructor
            // expects.
            Date date = new Date(data.get(position).dateCreated);
            holder.date.setText(sdf.format(date));
            holder.title.setText(data.get(position).title);
            return convertView;
        }
    };

    private final PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            loadMore(true, 0);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // With nothing loaded there is no last id to page from, so the pull-up indicator is
            // stopped straight away.
            if (data.size() == 0) {
                list.onPullUpRefreshComplete();
            } else {
                loadMore(false, data.getLast().id);
            }
        }
    };

    /**
     * forward true replaces the list and rewrites the cache; false appends the returned page. The
     * server gets timestamp, forward and the current user's community id as form pairs.
     */
    public void loadMore(final boolean forward, long timestamp) {
        final List<BasicNameValuePair> basicNameValuePairs = new ArrayList();
        basicNameValuePairs.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
        basicNameValuePairs.add(new BasicNameValuePair("forward", String.valueOf(forward)));
        basicNameValuePairs.add(new BasicNameValuePair("communityId", "" + PropertyApplication.instance.getCurrentUser().getCommunity().getCommunityId()));
        SubmissionTask<AnnouncementCommand.ItemResult> task = new SubmissionTask(this, Urls.ANNOUNCEMENT_URL,
                AnnouncementCommand.ItemResult.class, basicNameValuePairs, null,
                new SubmissionTask.OnResponse<AnnouncementCommand.ItemResult>() {

                    @Override
                    public void handle(AnnouncementCommand.ItemResult command) {
                        // The matching indicator is stopped before the result is checked, so a
                        // failed response still ends the refresh.
                        if (forward) {
                            list.onPullDownRefreshComplete();
                        } else {
                            list.onPullUpRefreshComplete();
                        }
                        if (command.isOK()) {
                            List<AnnouncementCommand> announcements = command.getData();
                            if (forward) {
                                // A null page leaves the old items in place, and the cache is
                                // still rewritten from them below.
                                if (announcements != null) {
                                    data.clear();
                                    data.addAll(announcements);
                                }
                                // only the first 20 items are cached
                                if (data.size() <= 20) {

                                    // commit writes to preferences synchronously on the UI thread.
                                    PropertyApplication.preferences.edit().putString(
                                            Constant.Pref.ANNOUNCEMENT_CACHE, JSON.toJSONString(data)).commit();
                                } else {
                                    // For example, 35 items save items 0 to 19 here; 12 items take
                                    // the branch above and save all 12.
                                    List<AnnouncementCommand> toCache = CM.getArrayList();
                                    for (int i = 0; i < 20; i++) {
                                        toCache.add(data.get(i));
                                    }
                                    PropertyApplication.preferences.edit().putString(
                                            Constant.Pref.ANNOUNCEMENT_CACHE, JSON.toJSONString(toCache)).commit();
                                }
                            } else {
                                if (announcements != null) {
                                    data.addAll(announcements);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, true);
        task.execute();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen with finish and does not call the superclass back handling.
        finish();
    }

    /**
     * Keeps a row's title and date views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView title;
        TextView date;
    }
}
