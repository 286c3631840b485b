/*
 * Shows the user's point balance and a paged history of point records, loading more pages of 20 as
 * the list scrolls to the bottom. Each time the screen resumes, onResume fetches the balance and
 * resets paging: currentIndex goes to 1, isEnd to false, the list is cleared, and page 1 is
 * requested. Each page response appends to scores, advances currentIndex, and sets isEnd once a
 * page comes back short, which stops further loads. The title bar's mall action passes the balance
 * text currently on screen to MallActivity.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.IntegralRecordCommand;
import com.meldarix.app.client.property.command.UserScoreCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshBase;
import com.meldarix.app.client.property.support.pullrefresh.PullToRefreshListView;
import com.meldarix.app.client.property.utils.CM;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyScoreActivity extends BaseActivity {

    private PullToRefreshListView list;

    /**
     * Backs the adapter directly; rows are appended page by page in loadScores.
     */
    private final List<IntegralRecordCommand> scores = CM.getArrayList();
    /**
     * The next page to request, counted from 1; it advances only after a page returns data.
     */
    private int currentIndex = 1;
    private TextView score;
    private LayoutInflater mInflater;

    static class ViewHolder {
        public TextView name;
        public TextView date;
        public TextView cost;
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return scores.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder viewHolder;
            if (view == null) {
                view = mInflater.inflate(R.layout.item_score_list, null);
                viewHolder = new ViewHolder();
                view.setTag(viewHolder);
                viewHolder.cost = (TextView) view.findViewById(R.id.cost);
                viewHolder.date = (TextView) view.findViewById(R.id.date);
                viewHolder.name = (TextView) view.findViewById(R.id.name);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final IntegralRecordCommand item = scores.get(position);
            // dateCreated holds epoch milliseconds as a string and is shown as year-month-day.
            viewHolder.date.setText(sdf.format(new Date(Long.parseLong(item.dateCreated))));
            viewHolder.name.setText(item.type);
            viewHolder.cost.setText(item.number);
            // A minus sign anywhere in the amount marks a deduction and shows it in red; all other
            // amounts are light blue.
            if (item.number.contains("-")) {
                viewHolder.cost.setTextColor(getResources().getColor(R.color.ui_font_red));
            } else {
                viewHolder.cost.setTextColor(getResources().getColor(R.color.ui_font_light_blue));
            }

            // Records with no order id, or with "0", are not clickable; the listener is cleared
            // because a recycled row may still carry one from an order record.
            if (item.ordersId == null || "0".equals(item.ordersId)) {
                view.setOnClickListener(null);
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the goods detail screen for the order behind this record.
                        Intent intent = new Intent(context, GoodsDetailIActivity.class);
                        intent.putExtra("orderId", item.ordersId);
                        startActivity(intent);
                    }
                });
            }
            return view;
        }
    };

    /**
     * Set when a page returns fewer than 20 records; loadScores then does nothing until onResume
     * resets it.
     */
    private boolean isEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_score);
        setTitleBar(false, getString(R.string.activity_title_point), BaseActivity.RightAction.TEXT, R.string.label_mall,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, MallActivity.class);
                        // The balance is read from the score TextView, so it is whatever
                        // loadMyScore last displayed, or the layout's initial text if that request
                        // has not answered yet.
                        intent.putExtra(Constant.Send.TO_MALL, score.getText().toString());
                        startActivity(intent);
                    }
                });

        mInflater = getLayoutInflater();

        score = (TextView) findViewById(R.id.score);
        list = (PullToRefreshListView) findViewById(R.id.list);
        // Manual pull gestures are off; paging runs only through the scroll loading enabled below.
        list.setPullLoadEnabled(false);
        list.setPullRefreshEnabled(false);
        ListView listView = list.getRefreshableView();
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        list.setScrollLoadEnabled(true);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // With fewer than 20 rows the first page was already the last, so no request is
                // made and the loading state is just closed. With 20 rows and isEnd still false,
                // page 2 is requested.
                if (!isEnd && scores.size() >= 20) {
                    loadScores(currentIndex);
                } else {
                    list.onPullUpRefreshComplete();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted to the list's message queue, so the reset and both requests run on the UI thread
        // after the current layout pass.
        list.post(new Runnable() {
            @Override
            public void run() {
                loadMyScore();
                currentIndex = 1;
                isEnd = false;
                scores.clear();
                loadScores(currentIndex);
            }
        });
    }

    private void loadMyScore() {
        new SubmissionTask.Builder<UserScoreCommand.ItemResult>(this)
                .setClass(UserScoreCommand.ItemResult.class)
                .setUrl(Urls.USER_SCORE)
                .setOnResponse(new SubmissionTask.OnResponse<UserScoreCommand.ItemResult>() {
                    @Override
                    public void handle(UserScoreCommand.ItemResult data) {
                        // The balance changes only when the response carries data; otherwise the
                        // old text stays.
                        if (data.isDataReturned()) {
                            score.setText(data.getData().score);
                        }
                    }
                })
                .build()
                .execute();
    }

    private void loadScores(int index) {
        if (isEnd) {
            return;
        }
        new SubmissionTask.Builder<IntegralRecordCommand.ListResult>(this)
                .setClass(IntegralRecordCommand.ListResult.class)
                .setUrl(Urls.MALL_SCORE_LIST_URL)
                .setParams("page", String.valueOf(index))
                .setParams("pageSize", "20")
                .setOnResponse(new SubmissionTask.OnResponse<IntegralRecordCommand.ListResult>() {
            @Override
            public void handle(IntegralRecordCommand.ListResult data) {
                // Closes the loading state whether or not the page brought data.
                list.onPullUpRefreshComplete();
                if (data.isDataReturned()) {
                    // For example, 45 records arrive as pages of 20, 20 and 5, and the third page
                    // sets isEnd.
                    if (data.getData().size() < 20) {
                        isEnd = true;
                    }
                    // On page 1 the list is cleared again inside the response, so the first page
                    // replaces any rows rather than adding to them.
                    if(currentIndex==1){
                        scores.clear();
                    }
                    scores.addAll(data.getData());
                    adapter.notifyDataSetChanged();
                    currentIndex++;
                }
            }
        }).build().execute();


    }

    /**
     * Shared by every row in getView; instance fields are initialised at construction, so it
     * exists before any row is drawn even though it is declared last.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
}
