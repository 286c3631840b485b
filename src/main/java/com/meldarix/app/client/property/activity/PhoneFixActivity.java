/*
 * Reports a problem with a phone entry. The user picks exactly one of three reasons and may add a
 * comment, and the title bar action posts them to Urls.PHONE_FIX. Each Item value ties together a
 * clickable row, its check indicator and the type code sent to the server.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.https.Urls;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class PhoneFixActivity extends BaseActivity implements View.OnClickListener {

	private Item checkItem;

	private enum Item {
		name(R.id.click_closed, R.id.check_closed, "NAME"),
		number(R.id.click_name, R.id.check_name, "NUMBER"),
		no_answer(R.id.click_phone, R.id.check_phone, "NO_ANSWER");

		int clickView;
		int checkView;
		String type;

		Item(int clickView, int checkView, String type) {
			this.clickView = clickView;
			this.checkView = checkView;
			this.type = type;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_fix);
		setTitleBarWithSubmission(R.string.activity_title_shop_fix, this);

		// Tagging each row with its Item lets onClick learn the choice from getTag() alone. Any
		// view other than the title bar action given this listener must carry such a tag.
		for (Item item : Item.values()) {
			View clickView = findViewById(item.clickView);
			clickView.setOnClickListener(this);
			clickView.setTag(item);
		}

		// Selects Item.name at start, so checkItem is set before submit() reads its type.
		findViewById(R.id.click_closed).performClick();
	}

	@Override public void onClick(View v) {
		if (R.id.title_bar_text_action == v.getId()) {
			submit();
		} else {
			checkItem = (Item) v.getTag();
			check();
		}
	}

	private void check() {
		for (Item item : Item.values()) {
			View checkView = findViewById(item.checkView);
			// Only the indicator of checkItem is selected; all the others are cleared.
			checkView.setSelected(item == checkItem);
		}
	}

	private void submit() {
		String comment = ((EditText) findViewById(R.id.input)).getText().toString();

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Reads the id that PhoneDetailActivity stores under the String class name key.
		params.add(new BasicNameValuePair("phoneId", getIntent().getStringExtra(String.class.getName())));
		if (StringUtils.hasText(comment)) {
			params.add(new BasicNameValuePair("content", comment));
		}
		params.add(new BasicNameValuePair("type", checkItem.type));

		showProgressDialog();
		SubmissionTask<HttpModel> task = new SubmissionTask<HttpModel>(this,
				Urls.PHONE_FIX,HttpModel.class,
				params, null,
				new SubmissionTask.OnResponse<HttpModel>() {
					@Override
					public void handle(HttpModel result) {
						dismissProgressDialog();
						if (result.isOK()) {
							toast(R.string.label_award);
						} else {
							toast(result.getMessage());
						}
					}
				}, true);
		task.execute();
	}
}
