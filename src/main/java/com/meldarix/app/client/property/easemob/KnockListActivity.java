/*
 * Screen that loads pending friend applications and can approve one. onCreate sets the layout and
 * title, finds the list view and then starts obtainApplications. That request fills the shared
 * applications list. agreeApplication posts an application id to Urls.KNOCK_DOOR, the same URL
 * AddNewFriendsActivity uses for a target id.
 */
package com.meldarix.app.client.property.easemob;

import com.meldarix.app.client.property.https.Urls;

import android.os.Bundle;
import android.widget.ListView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.CM;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

//待处理的好友
public class KnockListActivity extends BaseActivity {
    private final List<UserCommand> applications = CM.getArrayList();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friends);
        setTitleBar(false, R.string.activity_title_new_friends, RightAction.NONE, -1, null);
        listView = (ListView) findViewById(R.id.list);
        // The fetch runs only after listView is assigned, so the callback can rely on the view
        // existing.
        obtainApplications();
    }

    private void obtainApplications() {
        // No form pairs are passed, so the request carries no parameters.
        SubmissionTask<UserCommand.ListResult> task = new SubmissionTask<>(KnockListActivity.this, Urls.KNOCK_LIST, UserCommand.ListResult.class, null, null, new SubmissionTask.OnResponse<UserCommand.ListResult>() {
            @Override
            public void handle(UserCommand.ListResult userResult) {
                if (userResult.isOK()) {//成功
                    List<UserCommand> users = userResult.getData();
                    // The list is replaced only when the server returns at least one user, so a
                    // null or empty result leaves the earlier contents in place.
                    if (users != null && users.size() > 0) {
                        // Clearing before addAll stops repeated loads from duplicating entries.
                        applications.clear();
                        applications.addAll(users);
                    }
                }
            }
        }, true);
        task.execute();
    }

    //同意好友申请
    private void agreeApplication(String applicationsId) {
        List<BasicNameValuePair> nameValuePairs = CM.getArrayList();
        nameValuePairs.add(new BasicNameValuePair("applicationsId", applicationsId));
        // The request carries only applicationsId, and the callback checks isOK() on the plain
        // HttpModel response.
        SubmissionTask<HttpModel> task = new SubmissionTask<>(KnockListActivity.this, Urls.KNOCK_DOOR, HttpModel.class, nameValuePairs, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel userResult) {
                if (userResult.isOK()) {//成功

                }
            }
        }, true);
        task.execute();
    }
}
