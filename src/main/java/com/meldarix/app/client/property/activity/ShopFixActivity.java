/*
 * Submits a report about a shop: the user picks one of the three Item kinds, optionally types
 * text, and posts it with the shop id. Each Item links a clickable row and its check view to the
 * type string sent to the server. Tapping a row stores its Item in checkItem and refreshes every
 * check view. The title bar submit action sends shopId, the optional content and checkItem's type.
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

public class ShopFixActivity extends BaseActivity implements View.OnClickListener {
    private Item checkItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_fix);
        setTitleBarWithSubmission(R.string.activity_title_shop_fix, this);
        // Each row's tag holds its Item, so onClick gets the choice straight from the clicked
        // view.
        for (Item item : Item.values()) {
            View clickView = findViewById(item.clickView);
            clickView.setOnClickListener(this);
            clickView.setTag(item);
        }
        // The simulated click on the first row selects stop by default, so checkItem is set before
        // submit can read it.
        findViewById(R.id.click_closed).performClick();
    }

    @Override
    public void onClick(View v) {
        // Title bar submit; any other click comes from an Item row.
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
            // Exactly one check view ends up selected: the one whose Item equals checkItem.
            checkView.setSelected(item == checkItem);
        }
    }

    private void submit() {
        String comment = ((EditText) findViewById(R.id.input)).getText().toString();
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("shopId", getIntent().getStringExtra(String.class.getName())));
        // Content is sent only when StringUtils.hasText accepts the input; otherwise the parameter
        // is left out.
        if (StringUtils.hasText(comment)) {
            params.add(new BasicNameValuePair("content", comment));
        }
        params.add(new BasicNameValuePair("type", String.valueOf(checkItem.type)));

        showProgressDialog();
        SubmissionTask<HttpModel> submissionTask = new SubmissionTask<HttpModel>(this, Urls.SHOP_FIX, HttpModel.class, params, null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel result) {
                dismissProgressDialog();
                // The screen stays open after either outcome; only the toast differs.
                if (result.isOK()) {
                    toast(R.string.label_award);
                } else {
                    toast(result.getMessage());
                }
            }
        }, true);
        submissionTask.execute();
    }

    private enum Item {
        stop(R.id.click_closed, R.id.check_closed, "STOP"),
        address(R.id.click_name, R.id.check_name, "ADDRESS"),
        phone(R.id.click_phone, R.id.check_phone, "PHONE");

        int clickView;
        int checkView;
        String type;

        Item(int clickView, int checkView, String type) {
            this.clickView = clickView;
            this.checkView = checkView;
            this.type = type;
        }
    }
}
