/*
 * Form for writing an announcement. The title bar's submit text checks that title and content both
 * have text, then posts them with the current user's community id. On success the screen returns
 * RESULT_OK and closes. On failure it shows the server's message and stays open.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Posts an announcement to the user's community; the list reloads when this screen closes.
 */
public class AddAnnouncementActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_announcement);
        setTitleBarWithSubmission(R.string.activity_title_add_announcement, this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves the title bar; any view other than the submit text is ignored.
        if (R.id.title_bar_text_action != v.getId()) return;
        String title = ((EditText) findViewById(R.id.title)).getText().toString().trim();
        String content = ((EditText) findViewById(R.id.content)).getText().toString().trim();
        if (!StringUtils.hasText(title) || !StringUtils.hasText(content)) {
            // The warning names a missing field. If the title has text the content hint is used,
            // otherwise the title hint, so with both empty it names the title.
            toast(getString(R.string.warn_input_empty, getString(StringUtils.hasText(title) ? R.string.hint_announcement_content : R.string.hint_announcement_title)));
            return;
        }
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("content", content));
        params.add(new BasicNameValuePair("communityId", String.valueOf(PropertyApplication.currentUser.getCommunity().getCommunityId())));
        showProgressDialog();
        new SubmissionTask<HttpModel>(this, Urls.ANNOUNCEMENT_ADD_URL, HttpModel.class, params, null,
                new SubmissionTask.OnResponse<HttpModel>() {
                    @Override
                    public void handle(HttpModel result) {
                        // Dismissed before branching, so the dialog closes on both success and
                        // failure.
                        dismissProgressDialog();
                        if (result.isOK()) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            toast(result.getMessage());
                        }
                    }
                }, true).execute();
    }
}
