/*
 * Screen that shows a list view and holds two request helpers for finding and adding friends. Each
 * helper builds form pairs and runs a SubmissionTask whose typed response is passed to an
 * OnResponse callback. addNewFriend posts a target id to Urls.KNOCK_DOOR. obtainNewFriend posts a
 * paged keyword search to Urls.FRIEND_FIND.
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

public class AddNewFriendsActivity extends BaseActivity {
    /**
     * Final list that the activity keeps for its whole life, so contents can change but the
     * reference cannot.
     */
    private final List<UserCommand> applications = CM.getArrayList();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_friends);
        setTitleBar(false, R.string.activity_title_add_new_friends, RightAction.NONE, -1, null);
        listView = (ListView) findViewById(R.id.list);
    }

    //申请添加好友
    private void addNewFriend(String targetId) {
        List<BasicNameValuePair> nameValuePairs = CM.getArrayList();
        nameValuePairs.add(new BasicNameValuePair("targetId", targetId));
        // The response is parsed as HttpModel, and handle reacts only when isOK() is true.
        SubmissionTask<HttpModel> task = new SubmissionTask<>(AddNewFriendsActivity.this, Urls.KNOCK_DOOR, HttpModel.class, nameValuePairs, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel userResult) {
                if (userResult.isOK()) {//成功

                }
            }
        }, true);
        task.execute();
    }

    //按关键字分页查找
    private void obtainNewFriend(int pageIndex, String keyword) {
        List<BasicNameValuePair> nameValuePairs = CM.getArrayList();
        // The page index is sent as text, so page 3 goes out as "3".
        nameValuePairs.add(new BasicNameValuePair("pageIndex", pageIndex + ""));
        // The page size is fixed at 20 for every search, and only the index and keyword vary
        // between calls.
        nameValuePairs.add(new BasicNameValuePair("pageSize", 20 + ""));
        nameValuePairs.add(new BasicNameValuePair("keyword", keyword));
        // The response is parsed as UserCommand.ListResult, and its data list is read only when
        // isOK() is true.
        SubmissionTask<UserCommand.ListResult> task = new SubmissionTask<>(AddNewFriendsActivity.this, Urls.FRIEND_FIND, UserCommand.ListResult.class, nameValuePairs, null, new SubmissionTask.OnResponse<UserCommand.ListResult>() {
            @Override
            public void handle(UserCommand.ListResult userResult) {
                if (userResult.isOK()) {
                    List<UserCommand> data = userResult.getData();
                }
            }
        }, true);
        task.execute();
    }
}
