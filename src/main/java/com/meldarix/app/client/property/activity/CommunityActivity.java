/*
 * Searches communities by keyword, a page at a time, and finishes with the picked community as the
 * result. The fields keyword, page, loading and end are shared by search, its response and the
 * scroll listener. A new search resets to page 1 and replaces the list, while later pages append.
 * An empty first page offers to create a community through AddCommunityActivity, whose result is
 * passed straight back to the caller.
 */
package com.meldarix.app.client.property.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.CommunityAdapter;
import com.meldarix.app.client.property.command.CommunityCommand;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Searches communities by name, a page at a time, and returns the tapped one.
 */
public class CommunityActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Request code for AddCommunityActivity; its value only has to tell that result apart in
     * onActivityResult.
     */
    private static final int REQUEST_ADD = 2038;

    private EditText input;
    private CommunityAdapter adapter;
    /**
     * Starts empty, so the first search, run from onCreate, sends an empty keyword.
     */
    private String keyword = "";
    /**
     * The last page loaded successfully; the scroll listener asks for page + 1.
     */
    private int page = 1;
    /**
     * True from sending a request until its response arrives, so scrolling cannot start a second
     * request meanwhile.
     */
    private boolean loading;
    /**
     * Set when a response brings no items, which stops further page requests until the next search
     * result has items.
     */
    private boolean end;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);
        setTitleBar(false, R.string.activity_title_community, RightAction.TEXT, R.string.btn_search, this);
        input = (EditText) findViewById(R.id.input);
        ListView listView = (ListView) findViewById(R.id.list_view);
        adapter = new CommunityAdapter(this, new ArrayList<CommunityCommand>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires only when scrolling stops with the last row visible, no request running
                // and end not reached. E.g. after page 3 arrives with items, stopping at the
                // bottom asks for page 4. If page 4 comes back empty, end blocks any further
                // requests.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == adapter.getCount() - 1
                        && !loading && !end) search(page + 1);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        search(1);
    }

    @Override
    public void onClick(View v) {
        if (R.id.title_bar_text_action == v.getId()) {
            // The keyword is captured on the click; later pages reuse it even if the input is
            // edited afterwards.
            keyword = input.getText().toString().trim();
            search(1);
        }
    }

    /**
     * The parameter page shadows the field; the field takes its value only in a successful
     * response.
     */
    private void search(final int page) {
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("keyword", keyword));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        loading = true;
        showProgressDialog();
        new SubmissionTask<>(this, Urls.SEARCH_COMMUNITY, CommunityCommand.ListResult.class, params, null,
                new SubmissionTask.OnResponse<CommunityCommand.ListResult>() {
                    @Override
                    public void handle(CommunityCommand.ListResult result) {
                        dismissProgressDialog();
                        loading = false;
                        if (!result.isOK()) {
                            toast(result.getMessage());
                            return;
                        }
                        List<CommunityCommand> list = result.getData();
                        // An empty or missing list marks the end. On page 1 it clears the list and
                        // opens the create dialog; on later pages the list stays as it was.
                        end = list == null || list.isEmpty();
                        // Updated only after success, so a failed page request is asked for again
                        // with the same number on the next scroll.
                        CommunityActivity.this.page = page;
                        if (page == 1) {
                            adapter.setData(end ? new ArrayList<CommunityCommand>() : list);
                            if (end) handleEmpty();
                        } else if (!end) {
                            adapter.addData(list);
                        }
                    }
                }, true).execute();
    }

    private void handleEmpty() {
        final MessageDialog dialog = new MessageDialog.Builder(context)
                .setTitle(R.string.dialog_title_add_community)
                .setText(R.string.toast_community_none)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(CommunityActivity.this, AddCommunityActivity.class), REQUEST_ADD);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        // Posted to the decor view so the dialog is shown on a later pass of the UI loop rather
        // than inside the response handler.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        returnCommunity(adapter.getItem(position));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            // A created community goes back to the caller as if picked from the list, and this
            // screen closes too.
            returnCommunity((CommunityCommand) data.getSerializableExtra(CommunityCommand.class.getName()));
        }
    }

    private void returnCommunity(CommunityCommand community) {
        Intent intent = new Intent();
        intent.putExtra(CommunityCommand.class.getName(), community);
        setResult(RESULT_OK, intent);
        finish();
    }
}
