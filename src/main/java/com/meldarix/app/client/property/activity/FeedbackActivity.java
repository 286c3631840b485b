/*
 * Lets the user type a suggestion and hands it back to the calling activity as a result; nothing
 * is sent from this screen.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.utils.StringUtils;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{

    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        input = (EditText)findViewById(R.id.feedback_content);
        setTitleBar(false,
                R.string.about_app_suggestion,
                RightAction.TEXT,
                R.string.btn_submit,
                this);
    }

    @Override
    public void onClick(View view) {
        String text = input.getText().toString();
        // When the text passes the length check against SUGGESTION_MAX it is returned under the
        // feedback_content extra with RESULT_OK; otherwise the screen stays open with a warning.
        if(StringUtils.checkLength(text, Constant.CountLimit.SUGGESTION_MAX)){
            Intent intent = new Intent();
            intent.putExtra("feedback_content", text);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            toast(R.string.warn_suggestion_null);
        }
    }

}
