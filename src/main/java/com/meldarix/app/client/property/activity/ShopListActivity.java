/*
 * Lists the shops in the current user's community, five at a time, and loads the next page when
 * the list comes to rest on its last row. The first load and any refresh send forward false with
 * timestamp 0 and replace the adapter data. Later pages send forward true with the creation time
 * of the last visible shop and are appended. timestamps records the cursors already requested so
 * each page is asked for once, and end with warnLast limits the end-of-list toast to one. A shared
 * preference flag, set by ShopDetailActivity after a comment and cleared on every response, makes
 * onResume reload from the start.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.ShopCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.ListUtils;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.widget.RatingStars;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ShopListActivity extends BaseActivity {
    private View holder;
    private ListView listView;
    private List<ShopCommand> data;
    private MyAdapter adapter;
    /**
     * True once a response returned null or fewer than pageSize items; it stops further page
     * requests.
     */
    private boolean end;
    /**
     * Set after the end-of-list toast and never reset in this class, so the toast shows at most
     * once per screen instance.
     */
    private boolean warnLast;
    /**
     * Cursors already requested, so stopping at the bottom several times does not send the same
     * page request again.
     */
    private List<Long> timestamps;
    /**
     * Number of non-empty pages received since the last reset; it gives the row to scroll to.
     */
    private int page;
    final int pageSize = 5;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.container_shop == v.getId()) {
                // Row containers carry the shop id as their tag, and phone views carry the whole
                // ShopCommand; both are set in getView.
                toShopDetail((String) v.getTag());
            } else if (R.id.phone == v.getId()) {
                call((ShopCommand) v.getTag());
            } else if (R.id.title_bar_icon_action == v.getId() || R.id.add_shop == v.getId()) {
                addShop();
            }
        }
    };

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (SCROLL_STATE_IDLE == scrollState) {
                // Acts only when scrolling stops with the last row visible and at least one page
                // of rows loaded, because a shorter list is a single incomplete page.
                if (view.getCount() >= pageSize && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (end) {
                        if (!warnLast) {
                            toast(R.string.toast_list_end);
                            warnLast = true;
                        }
                    } else {
                        // The last loaded shop's creation time is the cursor for the next page.
                        long timestamp = adapter.getItem(view.getLastVisiblePosition()).getDateCreated().getTime();
                        if (!timestamps.contains(timestamp)) {
                            timestamps.add(timestamp);
                            fetchData(true, timestamp);
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_list);
        setTitleBar(false, R.string.activity_title_shop_list, RightAction.ICON, R.drawable.ui_icon_action_add, onClickListener);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnScrollListener(onScrollListener);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setSelector(R.drawable.bg_list);
        listView.setDivider(getResources().getDrawable(R.color.ui_divider_bg));
        listView.setDividerHeight(dpToPx(R.dimen.ui_size_one_dp));
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        data = new ArrayList<>();
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        holder = findViewById(R.id.holder);
        findViewById(R.id.add_shop).setOnClickListener(onClickListener);
        timestamps = new ArrayList<>();
        page = 0;
        // Initial load: forward false with timestamp 0 replaces the data.
        fetchData(false, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean needRefresh = getPreferences().getBoolean(Constant.Pref.SHOP_LIST_REFRESH_ON_RESUME, false);
        if (needRefresh) {
            // Resets paging the same way onCreate does, so the reload starts again from the first
            // page. end is set again by the response, and warnLast stays as it was.
            page = 0;
            timestamps.clear();
            fetchData(false, 0);
        }
    }

    private void fetchData(final boolean forward, long timestamp) {
        List<BasicNameValuePair> requestParams = new ArrayList<>();
        // The community comes from the logged-in user held in PropertyApplication.
        Integer communityId = PropertyApplication.currentUser.getCommunity().getCommunityId();
        requestParams.add(new BasicNameValuePair("communityId", String.valueOf(communityId)));
        requestParams.add(new BasicNameValuePair("forward", String.valueOf(forward)));
        requestParams.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
        requestParams.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
        showProgressDialog();
        SubmissionTask<ShopCommand.ListResult> submissionTask = new SubmissionTask<ShopCommand.ListResult>(this, Urls.SHOP_LIST, ShopCommand.ListResult.class, requestParams, null, new SubmissionTask.OnResponse<ShopCommand.ListResult>() {
            @Override
            public void handle(ShopCommand.ListResult result) {
                dismissProgressDialog();
                // The refresh flag is cleared on every response, whether it succeeded or failed.
                getPreferences().edit().putBoolean(Constant.Pref.SHOP_LIST_REFRESH_ON_RESUME, false).apply();
                if (result.isOK()) {
                    List<ShopCommand> pageData = result.getData();
                    // With pageSize 5, a page of 3 items or a null page sets end; a full page of 5
                    // leaves more to fetch.
                    end = null == pageData || pageData.size() < pageSize;
                    // Only a first or refreshed load switches between the empty placeholder and
                    // the list; appended pages never hide the list.
                    if (!forward) {
                        if (!ListUtils.isEmpty(pageData)) {
                            holder.setVisibility(View.INVISIBLE);
                            listView.setVisibility(View.VISIBLE);
                        } else {
                            holder.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (null == pageData) {
                        pageData = new ArrayList<>();
                    }
                    // Forward false replaces the data and forward true appends; a null page
                    // becomes empty first, so addData never gets null.
                    adapter.addData(pageData, !forward);
                    if (!ListUtils.isEmpty(pageData)) {
                        // Scrolls to the first row of the page just received. With page at 2,
                        // index is 10, the eleventh row, and page becomes 3. After a reset the
                        // first page gives index 0.
                        int index = page * pageSize;
                        page++;
                        if (index >= 0 && index < listView.getCount()) {
                            listView.smoothScrollToPosition(index);
                        }
                    }
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        submissionTask.execute();
    }

    private void addShop() {
        Intent intent = new Intent(this, ShopAddActivity.class);
        startActivity(intent);
    }

    private void call(ShopCommand shopCommand) {
        String id = shopCommand.getId();
        String type = CallType.SHOP.name();
        String phoneNumber = shopCommand.getMobile();
        call(id, type, phoneNumber);
    }

    private void toShopDetail(String shopId) {
        Intent intent = new Intent(this, ShopDetailActivity.class);
        intent.putExtra(String.class.getName(), shopId);
        startActivity(intent);
    }

    /**
     * Adapter over the outer data list; addData is the only way this class changes that list.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ShopCommand getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates and wires a row only when there is no recycled view; recycled rows reuse
            // the holder stored in their tag.
            if (null == convertView) {
                convertView = getLayoutInflater().inflate(R.layout.item_shop, null);
                viewHolder = new ViewHolder();
                viewHolder.container = convertView.findViewById(R.id.container_shop);
                viewHolder.logo = (ImageView) convertView.findViewById(R.id.logo);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.info = (TextView) convertView.findViewById(R.id.info);
                viewHolder.stars = convertView.findViewById(R.id.stars);
                viewHolder.messageCount = (TextView) convertView.findViewById(R.id.message_count);
                viewHolder.phone = convertView.findViewById(R.id.phone);
                // Listeners are attached once per inflated row, while the tags set below change on
                // every bind, so the shared listener always sees the shop currently shown.
                viewHolder.container.setOnClickListener(onClickListener);
                viewHolder.phone.setOnClickListener(onClickListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ShopCommand shopCommand = getItem(position);
            viewHolder.container.setTag(shopCommand.getId());
            imageLoader.displayImage(StringUtils.getPicturePath(shopCommand.getPath()), viewHolder.logo, defaultPictureOptions);
            viewHolder.title.setText(shopCommand.getName());
            viewHolder.info.setText(shopCommand.getDescription());
            viewHolder.messageCount.setText(shopCommand.getCommentCount());
            RatingStars.rate(viewHolder.container, shopCommand.getGrade());
            viewHolder.phone.setTag(shopCommand);
            return convertView;
        }

        /**
         * With refresh true, the existing rows are cleared before the page is added; either way
         * the list view is notified to redraw.
         */
        public void addData(List<ShopCommand> pageData, boolean refresh) {
            if (refresh) {
                data.clear();
            }
            data.addAll(pageData);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds a row's child views, so binding a recycled row needs no findViewById calls.
     */
    private class ViewHolder {
        View container;
        ImageView logo;
        TextView title;
        TextView info;
        View stars;
        TextView messageCount;
        View phone;
    }
}
