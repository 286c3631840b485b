/*
 * Collects a new phone entry and submits it to the server. The type is picked in a list dialog
 * filled from the phone_type string array. The title bar action runs checkInput(), which validates
 * in a fixed order and, when everything passes, refills params and calls submit(). submit() posts
 * to Urls.PHONE_ADD through SubmissionTask and reads the reply as AddCommunityCommand.ItemResult.
 * A good result shows a toast and closes the screen; a bad one shows the server message and keeps
 * the form.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.AddCommunityCommand;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.widget.dialog.NoTitleListViewDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PhoneAddActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Null until a type is chosen in the dialog; checkInput() treats it as missing and reopens the
	 * dialog.
	 */
	private String type;
	/**
	 * Reused across attempts and cleared in checkInput() before refilling, so a retry sends no
	 * stale fields.
	 */
	private List<BasicNameValuePair> params;
	private Dialog selectionDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_add);
		setTitleBarWithSubmission(R.string.activity_title_phone_add, this);
		params = new ArrayList<BasicNameValuePair>();
		initDialog();

		findViewById(R.id.type).setOnClickListener(this);
	}

	private void initDialog() {
		final String[] types = getResources().getStringArray(R.array.phone_type);
		DialogAdapter adapter = new DialogAdapter(types);
		selectionDialog = new NoTitleListViewDialog.Builder(context)
				.setWrapContent(true)
				.setOnItemSelected(new AdapterView.OnItemClickListener() {
					@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The dialog rows follow the order of types, so position indexes straight
						// into that array.
						type = types[position];
						((TextView) findViewById(R.id.type)).setText(type);
						selectionDialog.dismiss();
					}
				})
				.setAdapter(adapter)
				.setTitle(R.string.phone_type_title)
				.create();
	}

	private void submit() {
		// The progress dialog is dismissed in handle() on both the success and failure paths.
		showProgressDialog();
		SubmissionTask<AddCommunityCommand.ItemResult> task = new SubmissionTask<AddCommunityCommand.ItemResult>(this,
				Urls.PHONE_ADD, AddCommunityCommand.ItemResult.class,
				params, null,
				new SubmissionTask.OnResponse<AddCommunityCommand.ItemResult>() {
					@Override
					public void handle(AddCommunityCommand.ItemResult result) {
						dismissProgressDialog();
						if (result.isOK()) {
							toast(R.string.label_award);
							finish();
						} else {
							toast(result.getMessage());
						}
					}
				}, true);
		task.execute();
	}

	@Override
	public void onClick(View view) {
		if (R.id.title_bar_text_action == view.getId()) {
			checkInput();
		} else if (R.id.type == view.getId()) {
			selectionDialog.show();
		}
	}

	private void checkInput() {
		String name = ((EditText) findViewById(R.id.input_name)).getText().toString();
		String phone = ((EditText) findViewById(R.id.input_phone)).getText().toString();
		String address = ((EditText) findViewById(R.id.input_address)).getText().toString();
		String remark = ((EditText) findViewById(R.id.input_remark)).getText().toString();

		// The checks stop at the first failure: type, then a name passing checkLength with bounds
		// 2 and 30, then a phone accepted by either checkPhoneNo or checkTelephone.
		if (!StringUtils.hasText(type)) {
			selectionDialog.show();
		} else if (!StringUtils.checkLength(name, 2, 30)) {
			toast("请输入电话单位名称");
		} else if (!StringUtils.checkPhoneNo(phone) && !StringUtils.checkTelephone(phone)) {
			toast(R.string.warn_telephone_invalid);
		} else {
			params.clear();
			// Needs a logged-in currentUser with a community set.
			String communityId = String.valueOf(PropertyApplication.currentUser.getCommunity().getCommunityId());
			params.add(new BasicNameValuePair("communityId", communityId));
			params.add(new BasicNameValuePair("tag", type));
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("mobile", phone));
			// Address and remark are optional and are sent only when they contain text.
			if (StringUtils.hasText(address)) {
				params.add(new BasicNameValuePair("address", address));
			}
			if (StringUtils.hasText(remark)) {
				params.add(new BasicNameValuePair("remark", remark));
			}

			submit();
		}
	}

	/**
	 * Inner and non-static, so getView can use the activity's getLayoutInflater().
	 */
	public class DialogAdapter extends BaseAdapter {

		private String[] items;

		public DialogAdapter(String[] items) {
			this.items = items;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public String getItem(int position) {
			return items[position];
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_list_dialog, null);
			}
			// The root view of item_list_dialog must be a TextView for this cast; recycled views
			// are reused as they are.
			TextView holder = (TextView) convertView;

			String s = getItem(position);
			holder.setText(s);

			return convertView;
		}
	}
}
