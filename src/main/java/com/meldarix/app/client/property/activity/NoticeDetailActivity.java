/*
 * Shows one notice received in the intent as a serialized NoticeCommand keyed by its class name:
 * its title, its date as month and day only, and its content.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.NoticeCommand;

import java.text.SimpleDateFormat;

public class NoticeDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        setTitleBar(getString(R.string.activity_title_notice_detail));

        // The extra must be present; without it command is null and the next line throws.
        NoticeCommand command = (NoticeCommand) getIntent().getSerializableExtra(NoticeCommand.class.getName());
        ((TextView) findViewById(R.id.name)).setText(command.getTitle());
        SimpleDateFormat format = new SimpleDateFormat("MM-dd");
        ((TextView) findViewById(R.id.time)).setText(format.format(command.getDate()));

        ((TextView) findViewById(R.id.content)).setText(command.getContent());
    }
}
