/*
 * Collects a name, optional price, optional phone, a description and up to four pictures for a
 * sell or buy post. It reuses PostActivity's picture helpers and REQUEST_PICTURES. checkInput
 * validates the form, compresses the pictures and hands the files to submit, which posts them with
 * the current user's community id. The caller gets RESULT_OK only on success; a failed post keeps
 * the screen open with the server's message.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a second-hand item. The extra String.class.getName() is "SELL" or "BUY"; on success it
 * returns RESULT_OK with Boolean.class.getName() = true for a sell post.
 */
public class SecondhandAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Any value other than "SELL" gets the buy title and a false result flag.
     */
    private String type;
    private ArrayList<String> picturePaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra(String.class.getName());
        setContentView(R.layout.activity_secondhand_add);
        setTitleBarWithSubmission("SELL".equals(type) ? R.string.activity_title_secondhand_sell : R.string.activity_title_secondhand_buy, this);
        findViewById(R.id.add_picture).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (R.id.title_bar_text_action == v.getId()) {
            checkInput();
        } else if (R.id.add_picture == v.getId()) {
            PostActivity.pickPictures(this, picturePaths);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PostActivity.REQUEST_PICTURES == requestCode && RESULT_OK == resultCode) {
            picturePaths = data.getStringArrayListExtra(Constant.Send.SELECTED_PICTURES);
            PostActivity.showPictures(this, picturePaths);
        }
    }

    private String getInput(int id) {
        // Trimmed, so a field of spaces counts as empty in the checks below.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void checkInput() {
        final String name = getInput(R.id.input_name);
        final String price = getInput(R.id.input_price);
        final String phone = getInput(R.id.input_phone);
        final String description = getInput(R.id.input_description);
        if (!StringUtils.hasText(name)) {
            toast(R.string.warn_secondhand_name_empty);
        } else if (StringUtils.hasText(phone) && !StringUtils.checkPhoneNo(phone) && !StringUtils.checkTelephone(phone)) {
            toast(R.string.warn_telephone_invalid);
        } else {
            // No dialog is opened here; compressPictures shows it and submit's handler dismisses
            // it.
            PostActivity.compressPictures(this, picturePaths, new PostActivity.CompressCallback() {
                @Override
                public void call(List<File> files) {
                    submit(name, price, phone, description, files);
                }
            });
        }
    }

    private void submit(String name, String price, String phone, String description, List<File> files) {
        // An empty price is left out; the lists show it as 面议.
        SubmissionTask.Builder<HttpModel> builder = new SubmissionTask.Builder<HttpModel>(this)
                .setUrl(Urls.BASE_URL + "second/goods/add.json").setClass(HttpModel.class)
                .setParams("communityId", String.valueOf(PropertyApplication.currentUser.getCommunity().getCommunityId()))
                .setParams("type", type).setParams("name", name).setParams("contact", phone)
                .setParams("description", description).setFiles(files);
        // Example: a price of "" sends no price parameter, while "50" sends price=50.
        if (StringUtils.hasText(price)) {
            builder.setParams("price", price);
        }
        builder.setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel result) {
                dismissProgressDialog();
                if (result.isOK()) {
                    Intent intent = new Intent();
                    // Tells the caller whether the new post is a sell post.
                    intent.putExtra(Boolean.class.getName(), "SELL".equals(type));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    toast(result.getMessage());
                }
            }
        }).build().execute();
    }
}
