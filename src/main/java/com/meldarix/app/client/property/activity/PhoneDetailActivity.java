/*
 * Shows one phone entry passed in as a serialized PhoneCommand. A single shared listener handles
 * two actions. The title bar action opens PhoneFixActivity to report the entry. The call view
 * dials the number through the inherited call(id, type, number).
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.PhoneCommand;
import com.meldarix.app.client.property.utils.StringUtils;

public class PhoneDetailActivity extends BaseActivity {

	private PhoneCommand phoneCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_detail);
		// onClickListener is set by a field initializer, so it already exists when onCreate uses
		// it, even though it is declared further down.
		setTitleBar(false, R.string.activity_title_phone_detail, RightAction.TEXT, R.string.action_report, onClickListener);
		hideTitleBarDivider();
		phoneCommand = (PhoneCommand) getIntent().getSerializableExtra(PhoneCommand.class.getName());
		showContent();
	}

	private void showContent() {
		((TextView) findViewById(R.id.type)).setText(phoneCommand.getGroupName());
		((TextView) findViewById(R.id.name)).setText(phoneCommand.getName());
		((TextView) findViewById(R.id.phone)).setText(phoneCommand.getMobile());
		// Address and remark are filled only when they have text; otherwise the layout's own text
		// stays.
		if (StringUtils.hasText(phoneCommand.getAddress())) {
			((TextView) findViewById(R.id.address)).setText(phoneCommand.getAddress());
		}
		if (StringUtils.hasText(phoneCommand.getDescription())) {
			((TextView) findViewById(R.id.remark)).setText(phoneCommand.getDescription());
		}
		findViewById(R.id.call).setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (R.id.title_bar_text_action == v.getId()) {
				report();
			} else if (R.id.call == v.getId()) {
				call();
			}
		}
	};

	private void report() {
		Intent intent = new Intent(this, PhoneFixActivity.class);
		// PhoneFixActivity reads the id back from this same String class name key and sends it as
		// phoneId.
		intent.putExtra(String.class.getName(), phoneCommand.getId());
		startActivity(intent);
	}

	private void call() {
		String id = phoneCommand.getId();
		String type = CallType.CONVENIENCE_PHONE.name();
		String phoneNumber = phoneCommand.getMobile();
		call(id, type, phoneNumber);
	}
}
