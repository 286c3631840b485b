/*
 * Lets the user pick a community and returns it to the caller with RESULT_OK, as a serialized
 * CommunityCommand under the class-name key. Three routes fill selectedCommunity: tapping a
 * keyword search result, a result from CommunityActivity opened by the input's right drawable, or
 * the first community returned for the location from the LocationActivity base class.
 * searchPermitted stops the text watcher from searching again when the code itself writes a chosen
 * name into the input. The submit action is enabled only while the input text equals the selected
 * community's name.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.easemob.util.LatLng;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.AutoCompleteAdapter;
import com.meldarix.app.client.property.command.CommunityCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.CustomEditText;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ChangeCommunityActivity extends LocationActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Request code that ties the CommunityActivity result back to this screen in onActivityResult.
     */
    private final static int REQUEST_COMMUNITY = 2038;

    private ListView listView;
    private CustomEditText input;

    private AutoCompleteAdapter adapter;
    private CommunityCommand selectedCommunity;
    /**
     * False means the next text change was made by the code and must not trigger a search. The
     * watcher sets it back to true after every change.
     */
    private boolean searchPermitted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_community);
        setTitleBar(false, R.string.activity_title_change_community, BaseActivity.RightAction.TEXT, R.string.btn_submit, this);

        // Submit starts disabled because nothing is selected yet.
        enableRightAction(false);

        input = (CustomEditText) findViewById(R.id.community);
        input.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
            @Override
            public void onClick(View view, CustomEditText.DrawableClickListener.DrawablePosition target) {
                // Only the right drawable reacts; other positions fall through the switch.
                switch (target) {

                    case RIGHT:
                        startActivityForResult(new Intent(ChangeCommunityActivity.this, CommunityActivity.class), REQUEST_COMMUNITY);
                        break;
                }
            }
        });
        input.addTextChangedListener(new InputTextChange());

        listView = (ListView) findViewById(R.id.list_view);
        adapter = new AutoCompleteAdapter(ChangeCommunityActivity.this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_COMMUNITY && resultCode == RESULT_OK) {
            // A community picked in CommunityActivity is returned straight away, without the user
            // pressing submit.
            selectedCommunity = (CommunityCommand) data.getSerializableExtra(CommunityCommand.class.getName());
            returnCommunity();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedCommunity = adapter.getItem(position);
        // Cleared before setText, so the watcher treats the name as a selection and clears the
        // list instead of searching. It then enables submit, since the text and the name match.
        searchPermitted = false;
        input.setText(selectedCommunity.getName());
        input.setSelection(input.length());

    }

    @Override
    public void onClick(View v) {
        if (R.id.title_bar_text_action == v.getId()) returnCommunity();
    }

    private void returnCommunity() {
        Intent intent = new Intent();
        intent.putExtra(CommunityCommand.class.getName(), selectedCommunity);
        setResult(RESULT_OK, intent);
        finish();
    }

    class InputTextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String keyword = input.getText().toString();
            // Empty text, or a change made by the code, hides and clears the suggestion list.
            if (!StringUtils.hasText(keyword) || !searchPermitted) {
                adapter.clear();
                listView.setVisibility(View.INVISIBLE);
            } else {
                // Each allowed change schedules its own search 100 ms later, using the keyword it
                // saw. Earlier runnables are not cancelled, so fast typing can send several
                // requests.
                input.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchPermitted = false;
                        search(keyword);
                    }
                }, 100);
            }
            // Reset after every change, so only the one change that follows a programmatic setText
            // is skipped.
            searchPermitted = true;

            // Editing the text away from the selected name disables submit again; appending one
            // letter to a chosen name is enough.
            enableRightAction(selectedCommunity != null && keyword.equals(selectedCommunity.getName()));
        }
    }

    /**
     * Requests page 1 of the communities matching the keyword, behind a progress dialog. A
     * successful empty result hides the list, and a failed result leaves the list as it was.
     */
    private void search(String keyword) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("keyword", keyword));
        params.add(new BasicNameValuePair("page", "1"));
        showProgressDialog();
        SubmissionTask<CommunityCommand.ListResult> task = new SubmissionTask<CommunityCommand.ListResult>(
                ChangeCommunityActivity.this,
                Urls.SEARCH_COMMUNITY,
                CommunityCommand.ListResult.class,
                params,
                null,
                new SubmissionTask.OnResponse<CommunityCommand.ListResult>() {
                    @Override
                    public void handle(CommunityCommand.ListResult result) {
                        dismissProgressDialog();
                        searchPermitted = true;
                        if (result.isOK()) {
                            List<CommunityCommand> list = result.getData();
                            if (list != null && list.size() > 0) {
                                adapter.setData(list);
                                listView.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                },
                true);
        task.execute();
    }

    @Override
    protected void onLocated() {
        // bdLocation is inherited from the LocationActivity base class.
        LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        fetchCommunity(latLng);
    }

    @Override
    protected void onLocateFailure() {

    }

    /**
     * Uses the same search endpoint with lat and lng instead of a keyword. The first returned
     * community is selected, an empty list offers to add one, and a failed request shows the
     * server's message.
     */
    private void fetchCommunity(LatLng latLng) {
        showProgressDialog();

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("lat", String.valueOf(latLng.latitude)));
        params.add(new BasicNameValuePair("lng", String.valueOf(latLng.longitude)));

        SubmissionTask<CommunityCommand.ListResult> task = new SubmissionTask<>(
                ChangeCommunityActivity.this,
                Urls.SEARCH_COMMUNITY,
                CommunityCommand.ListResult.class,
                params,
                null,
                new SubmissionTask.OnResponse<CommunityCommand.ListResult>() {
                    @Override
                    public void handle(CommunityCommand.ListResult result) {
                        dismissProgressDialog();
                        if (result.isOK()) {
                            List<CommunityCommand> communityCommands = result.getData();
                            if (communityCommands != null && communityCommands.size() > 0)
                                handleCommunity(communityCommands.get(0));
                            else
                                handleEmpty();
                        }
                        else
                            toast(result.getMessage());
                    }
                },
                true);
        task.execute();
    }

    /**
     * Disables the search for this programmatic setText, so the watcher enables submit for the
     * filled name without listing suggestions.
     */
    private void handleCommunity(CommunityCommand community) {
        searchPermitted = false;

        selectedCommunity = community;
        input.setText(selectedCommunity.getName());
        input.setSelection(input.length());
    }

    private void handleEmpty() {
        // Built on the context from the base class. Confirming opens AddCommunityActivity, and
        // cancelling leaves this screen as it is.
        final MessageDialog dialog = new MessageDialog.Builder(context)
                .setTitle(R.string.dialog_title_add_community)
                .setText(R.string.toast_community_none)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goActivity(AddCommunityActivity.class);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }
}
