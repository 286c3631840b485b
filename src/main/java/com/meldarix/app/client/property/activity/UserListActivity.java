/*
 * Lists users in one of the UserBaseAdapter modes passed in the intent. Search mode shows a search
 * bar that posts the keyword to user/search.json. Knock mode clears the knock_door push count and
 * loads the first page of the knock list. Both requests report to handle, which reads the url
 * field to tell which request answered. Any other mode shows the list with no request made here.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.UserBaseAdapter;
import com.meldarix.app.client.property.command.PushMessageType;
import com.meldarix.app.client.property.command.UserCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends BaseActivity implements View.OnClickListener, SubmissionTask.OnResponse<UserCommand.ListResult>, TextWatcher {

    private UserBaseAdapter.Mode mode;
    private UserBaseAdapter adapter;

    private EditText editText;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves mode null, which matches neither search nor knock, so the search
        // bar is hidden and nothing is loaded.
        mode = (UserBaseAdapter.Mode) getIntent().getSerializableExtra(UserBaseAdapter.Mode.class.getName());
        setContentView(R.layout.activity_user_list);
        setTitleBar(R.string.activity_title_user_list);
        // 搜索模式
        if (UserBaseAdapter.Mode.search == mode) {
            findViewById(R.id.layout_search).setVisibility(View.VISIBLE);
            editText = (EditText) findViewById(R.id.input);
            editText.addTextChangedListener(this);
            findViewById(R.id.search).setOnClickListener(this);
        } else {
            findViewById(R.id.layout_search).setVisibility(View.GONE);
        }
        // 初始化列表
        ListView listView = (ListView) findViewById(R.id.list_view_user);
        adapter = new UserBaseAdapter(this, mode);
        listView.setAdapter(adapter);

        if(UserBaseAdapter.Mode.knock == mode){
            // 有新的好友申请 清除计数
            PushMessageType.knock_door.clearCount();
            fetchKnockList();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.search == id) {
            search();
        }
    }

    /**
     * 搜索好友
     */
    private void search() {
        String keyword = editText.getText().toString();
        progressDialog.show();
        // url is recorded so that handle can tell a search response from a knock-list response.
        url = Urls.BASE_URL + "user/search.json";
        new SubmissionTask.Builder<UserCommand.ListResult>(this)
                .setClass(UserCommand.ListResult.class)
                .setParams("keyword", keyword)
                .setUrl(url)
                .setOnResponse(this)
                .setNeedToken(true)
                .build().execute();
    }

    private void fetchKnockList(){
        progressDialog.show();
        url = Urls.KNOCK_LIST;
        // Only page 1 with a page size of 10 is requested; no further pages are loaded here.
        new SubmissionTask.Builder<UserCommand.ListResult>(this)
                .setClass(UserCommand.ListResult.class)
                .setParams("page", "1")
                .setParams("pageSize", "10")
                .setUrl(url)
                .setOnResponse(this)
                .setNeedToken(true)
                .build().execute();
    }

    @Override
    public void handle(UserCommand.ListResult result) {
        progressDialog.dismiss();
        // The search box is cleared after every response, including failures.
        if (null != editText) editText.setText("");
        if (result.isOK()) {
            List<UserCommand> data =result.getData();
            // An empty or missing result is replaced by an empty list, so the adapter is still
            // reset and old rows disappear.
            if (ListUtils.isEmpty(data)) {
                data = new ArrayList<>();
            } else {
                // Knock-list entries take their request id as their id, so the adapter works with
                // the request rather than the user's own id.
                if(Urls.KNOCK_LIST.equals(url)){
                    for (UserCommand userCommand : data) {
                        userCommand.setId(userCommand.getRequestId());
                    }
                }
            }
            adapter.setData(data);
        } else {
            toast(result.getMessage());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The search button is enabled only while the input holds at least one character.
        findViewById(R.id.search).setEnabled(s.length() > 0);
    }


}
