/*
 * Form for a new community. Submit requires city and name, then posts city, name and address. On
 * success the server's CommunityCommand goes into the result intent, keyed by CommunityCommand's
 * class name, which CommunityActivity reads back. Errors show the server message and leave the
 * form open.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.CommunityCommand;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Submits a community the search did not find and returns the one the server created.
 */
public class AddCommunityActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_community);
        setTitleBarWithSubmission(R.string.activity_title_add_community, this);
    }

    /**
     * Reads the field's trimmed text afresh on each call, so the check and the params see what the
     * field holds at the moment of the click.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        if (R.id.title_bar_text_action != v.getId()) return;
        // City and name are required; address is sent even when blank.
        if (!StringUtils.hasText(text(R.id.city)) || !StringUtils.hasText(text(R.id.name))) {
            toast(R.string.warn_input_empty);
            return;
        }
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("city", text(R.id.city)));
        params.add(new BasicNameValuePair("name", text(R.id.name)));
        params.add(new BasicNameValuePair("address", text(R.id.address)));
        showProgressDialog();
        new SubmissionTask<>(this, Urls.SUBMIT_NEW_COMMUNITY, CommunityCommand.ItemResult.class, params, null,
                new SubmissionTask.OnResponse<CommunityCommand.ItemResult>() {
                    @Override
                    public void handle(CommunityCommand.ItemResult result) {
                        dismissProgressDialog();
                        if (result.isOK()) {
                            Intent intent = new Intent();
                            intent.putExtra(CommunityCommand.class.getName(), result.getData());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            toast(result.getMessage());
                        }
                    }
                }, true).execute();
    }
}
