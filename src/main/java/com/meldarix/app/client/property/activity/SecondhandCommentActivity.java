/*
 * Takes a trimmed comment, refuses a blank one with a warning, and on submit returns it with
 * RESULT_OK; nothing is sent to the server here.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.utils.StringUtils;

/**
 * Takes the text of a comment or reply; SecondhandDetailActivity posts it from the result's
 * String.class.getName() extra.
 */
public class SecondhandCommentActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondhand_comment);
        setTitleBarWithSubmission(R.string.action_message, this);
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's action is handled. Leaving any other way gives the default
        // cancelled result, so the caller gets no text.
        if (R.id.title_bar_text_action == v.getId()) {
            String content = ((EditText) findViewById(R.id.input)).getText().toString().trim();
            if (!StringUtils.hasText(content)) {
                toast(R.string.warn_post_content_empty);
                return;
            }
            Intent intent = new Intent();
            intent.putExtra(String.class.getName(), content);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
