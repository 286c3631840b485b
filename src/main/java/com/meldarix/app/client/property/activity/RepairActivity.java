/*
 * Shows the signed-in user's repair requests in a pull-to-refresh list and links each row to its
 * detail screen. Creating the screen posts an automatic refresh. The refresh goes through the
 * onload hook into fetchData, which runs a SubmissionTask and, on reply, either fills the list,
 * shows an empty-state footer or shows the server message as a toast. The fetched list is kept in
 * a field so a row tap can hand the matching item on, and the title-bar add icon opens
 * PostActivity in repair mode.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.RepairAdapter;
import com.meldarix.app.client.property.command.RepairItemCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RepairActivity extends RefreshListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private List<RepairItemCommand> repairItemCommands;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleBar(false, R.string.activity_title_repair, RightAction.ICON, R.drawable.ui_icon_action_add, this);

        listView.setOnItemClickListener(this);

        // Posting queues the refresh on the view's message queue, so it runs after onCreate
        // returns instead of while the activity is still being built.
        mPullListView.post(new Runnable() {
            @Override
            public void run() {
                mPullListView.doPullRefreshing(true, 100);
            }
        });

    }

    @Override
    protected void onload() {

        // The pull-to-refresh hook, so every pull refetches the whole list instead of appending to
        // it.
        fetchData();

    }


    private void fetchData() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        SubmissionTask<RepairItemCommand.ListResult> task = new SubmissionTask<RepairItemCommand.ListResult>(this,
                Urls.REPAIRMENT, RepairItemCommand.ListResult.class, params, null,
                new SubmissionTask.OnResponse<RepairItemCommand.ListResult>() {
                    @Override
                    public void handle(RepairItemCommand.ListResult result) {
                        // The refresh indicator is stopped before the result is examined, so it
                        // ends on success, on an empty list and on an error alike.
                        mPullListView.onPullDownRefreshComplete();

                        if (result.isOK()) {
                            // Kept in a field because onItemClick looks the tapped item up by its
                            // position in this same list.
                            repairItemCommands = result.getData();
                            if (repairItemCommands != null && repairItemCommands.size() > 0) {
                                // A footer left by an earlier empty load is removed and the
                                // reference cleared, so a list that now has items does not keep
                                // the empty-state footer.
                                if (footerView != null) {
                                    listView.removeFooterView(footerView);
                                    footerView = null;
                                }

                                listView.setAdapter(new RepairAdapter(context, repairItemCommands, imageLoader, defaultPictureOptions));
                            } else {
                                showFooter(R.drawable.empty_community, R.string.label_repair_none);
                            }
                        } else {
                            toast(result.getMessage());
                        }
                    }
                }, true
        );
        task.execute();
    }


    @Override
    public void onClick(View v) {
        if (R.id.title_bar_icon_action == v.getId()) {
            Intent intent = new Intent(this, PostActivity.class);
            intent.putExtra(PostActivity.PostContent.class.getName(), PostActivity.PostContent.repair);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, RepairDetailActivity.class);
        // The key is the class name, the same key RepairDetailActivity reads with
        // getSerializableExtra.
        intent.putExtra(RepairItemCommand.class.getName(), repairItemCommands.get(position));
        startActivity(intent);
    }
}
