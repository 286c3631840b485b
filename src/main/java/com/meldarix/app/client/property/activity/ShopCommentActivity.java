/*
 * Collects a star rating and text comment for a shop and submits them. Five star views are tagged
 * with scores 1 to 5, and a tap selects that star and every lower one. submit requires non-blank
 * text, posts shopId, content and grade, and on success returns RESULT_OK and closes.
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

/**
 * 商家评论页面
 */
public class ShopCommentActivity extends BaseActivity implements View.OnClickListener {

	private Integer rate;
	private View[] ratingStars;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_comment);
		setTitleBarWithSubmission(R.string.activity_title_shop_comment, this);

		ratingStars = new View[] { findViewById(R.id.rating_a), findViewById(R.id.rating_b), findViewById(R.id.rating_c),
				findViewById(R.id.rating_d), findViewById(R.id.rating_e) };
		// Tags run 1 to 5 in layout order, and all stars start selected to match the default rate
		// of 5.
		Integer score = 1;
		for (View view : ratingStars) {
			view.setOnClickListener(this);
			view.setTag(score);
			view.setSelected(true);
			score++;
		}
		rate = 5;
	}

	@Override
	public void onClick(View v) {
		if (R.id.title_bar_text_action == v.getId()) {
			submit();
		} else {
			// Any click other than the submit action must come from a star, because only the stars
			// and the title action use this listener.
			rate = (Integer) v.getTag();
			rating();
		}
	}

	/**
	 * 评分
	 */
	private void rating() {
		for (View view : ratingStars) {
			Integer score = (Integer) view.getTag();
			// Example: tapping the third star sets rate to 3, so stars 1 to 3 are selected and 4
			// and 5 are not.
			view.setSelected(score <= rate);
		}
	}

	/**
	 * 提交评论
	 */
	private void submit() {
		String comment = ((EditText) findViewById(R.id.input)).getText().toString();
		// Blank input shows the hint as a toast and sends nothing.
		if (!StringUtils.hasText(comment)) {
			toast(R.string.shop_comment_hint);
			return;
		}
		List<BasicNameValuePair> params = new ArrayList<>();
        // The shop id is read from the intent extra keyed by the String class name.
        params.add(new BasicNameValuePair("shopId", getIntent().getStringExtra(String.class.getName())));
		params.add(new BasicNameValuePair("content", comment));
		params.add(new BasicNameValuePair("grade", String.valueOf(rate)));

		showProgressDialog();
		SubmissionTask<HttpModel> task = new SubmissionTask<>(this, Urls.SHOP_COMMENT, HttpModel.class, params,
				null, new SubmissionTask.OnResponse<HttpModel>() {

					@Override
					public void handle(HttpModel result) {
						dismissProgressDialog();
						// The server message is shown for both outcomes, but only a success sets
						// the result and finishes.
						toast(result.getMessage());
						if (result.isOK()) {
							setResult(RESULT_OK);
							finish();
						}
					}
				}, true);
		task.execute();
	}
}
