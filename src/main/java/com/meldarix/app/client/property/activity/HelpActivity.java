/*
 * Lists help posts in a pull-to-refresh list and opens the tapped post in HelpDetailActivity.
 * onCreate starts a pull-down refresh once the list is laid out, and onload runs fetchData, which
 * requests Urls.HELP with no parameters. On success the returned posts replace helpList and a new
 * HelpAdapter. An empty result shows an empty-state footer, and a failed request shows the
 * server's message. The title bar's add icon opens PostActivity for a new repair post.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.HelpAdapter;
import com.meldarix.app.client.property.command.CommentCommand;
import com.meldarix.app.client.property.command.HelpCommand;
import com.meldarix.app.client.property.https.CustomHttpClient;
import com.meldarix.app.client.property.https.task.SubmissionTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HelpActivity extends RefreshListActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Holds the posts from the last successful response. onItemClick indexes it by list position,
     * so it has to match what the adapter shows.
     */
    private List<HelpCommand> helpList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(false, R.string.activity_title_help, RightAction.ICON,
                R.drawable.ui_icon_action_add, this);
        listView.setOnItemClickListener(this);
        // Posted to the list view so the first load starts as a pull-down refresh only after the
        // view is attached and laid out.
        mPullListView.post(new Runnable() {
            @Override
            public void run() {
                mPullListView.doPullRefreshing(true, 100);
            }
        });
    }

    @Override
    protected void onload() {
        fetchData();
    }

    private void testData() {
        mPullListView.onPullDownRefreshComplete();
        HelpCommand.ListResult result = CustomHttpClient.mock(HelpCommand.ListResult.class, "sample/help.txt");
        helpList = result.getData();
        for (HelpCommand helpCommand : helpList) {
            for (CommentCommand commentCommand : helpCommand.getCommandList()) {
                if (commentCommand.isMarkSolved()) {
                    helpCommand.setSolvedComment(commentCommand);
                    break;
                }
            }
        }
        listView.setAdapter(new HelpAdapter(context, helpList, imageLoader,
                defaultPictureOptions, avatarOptions));
    }

    private void fetchData() {
        // The list is left empty, so the request carries no parameters.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        SubmissionTask<HelpCommand.ListResult> task =
                new SubmissionTask<HelpCommand.ListResult>(this,
                        Urls.HELP, HelpCommand.ListResult.class, params, null,
                        new SubmissionTask.OnResponse<HelpCommand.ListResult>() {
                            @Override
                            public void handle(HelpCommand.ListResult result) {
                                // The refresh indicator is stopped before the result is checked,
                                // so it stops on failure too.
                                mPullListView.onPullDownRefreshComplete();
                                if (result.isOK()) {
                                    helpList = result.getData();
                                    // A null or empty list shows the empty-state footer instead of
                                    // building an adapter.
                                    if (helpList != null && helpList.size() > 0) {
                                        // Any empty-state footer from an earlier empty result is
                                        // removed before real rows are shown, so it cannot stay
                                        // under them.
                                        if (footerView != null) {
                                            listView.removeFooterView(footerView);
                                            footerView = null;
                                        }
                                        listView.setAdapter(new HelpAdapter(context, helpList, imageLoader,
                                                defaultPictureOptions, avatarOptions));
                                    } else {
                                        // The empty state reuses the community image and the "no
                                        // repair" label.
                                        showFooter(R.drawable.empty_community, R.string.label_repair_none);
                                    }
                                } else {
                                    toast(result.getMessage());
                                }
                            }
                        }, true);
        task.execute();
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's action icon is handled here. It opens PostActivity with
        // PostContent.repair stored under the PostContent class name.
        if (R.id.title_bar_icon_action == v.getId()) {
            Intent intent = new Intent(this, PostActivity.class);
            intent.putExtra(PostActivity.PostContent.class.getName(), PostActivity.PostContent.repair);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selected post goes whole as a serializable extra, keyed by HelpCommand's class name.
        // HelpDetailActivity reads it back with the same key.
        Intent intent = new Intent(this, HelpDetailActivity.class);
        intent.putExtra(HelpCommand.class.getName(), helpList.get(position));
        startActivity(intent);
    }

}
