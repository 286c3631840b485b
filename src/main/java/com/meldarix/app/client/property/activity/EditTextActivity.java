/*
 * Generic single-field editor. The EditableText extra supplies the title resource, the length
 * limit and the starting value. On submit the same object, with its value replaced by the raw
 * input, goes back keyed by EditableText's class name.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.ui.value.EditableText;

/**
 * Edits one text value, titled by the caller's label and capped at its max, and returns it; the
 * caller checks it.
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
        // The length filter stops input beyond the max, and it also cuts the text set through
        // setText below.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editableText.getMax())});
        input.setText(editableText.getValue());
        // Puts the cursor after the preset text.
        input.setSelection(input.length());
    }

    @Override
    public void onClick(View v) {
        // The raw text is returned, not trimmed and possibly empty.
        editableText.setValue(input.getText().toString());
        Intent intent = new Intent();
        intent.putExtra(EditableText.class.getName(), editableText);
        setResult(RESULT_OK, intent);
        finish();
    }
}
