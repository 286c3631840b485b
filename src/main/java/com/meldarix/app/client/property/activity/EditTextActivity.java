package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.ui.value.EditableText;
import com.meldarix.app.client.property.utils.StringUtils;

/**
 * Edits one text value, titled by the caller's label, and returns it when it fits max.
 */
public class EditTextActivity extends BaseActivity implements View.OnClickListener {

    private EditableText editableText;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        editableText = (EditableText) getIntent().getSerializableExtra(EditableText.class.getName());
        setTitleBar(false, editableText.getTagRid(), RightAction.TEXT, R.string.btn_submit, this);
        input = (EditText) findViewById(R.id.input);
        input.setText(editableText.getValue());
        input.setSelection(input.length());
    }

    @Override
    public void onClick(View v) {
        String value = input.getText().toString();
        if (StringUtils.checkLength(value, editableText.getMax())) {
            editableText.setValue(value);
            Intent intent = new Intent();
            intent.putExtra(EditableText.class.getName(), editableText);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            toast(getString(R.string.warn_text_length, editableText.getMax()));
        }
    }
}
