/*
 * Checks the shop form in order and sends it with the current user's community id; the first
 * failing check shows its warning and stops. On success it shows R.string.label_award, returns
 * RESULT_OK and finishes. On failure the form stays open with the server's message.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.Urls;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.utils.StringUtils;

/**
 * Proposes a new shop for the current user's community. The shop shows in the list once approved.
 */
public class ShopAddActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_add);
        setTitleBarWithSubmission(R.string.activity_title_shop_add, this);
    }

    private String getInput(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        // Clicks other than the title bar's action are ignored.
        if (R.id.title_bar_text_action != v.getId()) {
            return;
        }
        String name = getInput(R.id.input_name);
        String phone = getInput(R.id.input_phone);
        String address = getInput(R.id.input_address);
        String description = getInput(R.id.input_description);
        // The name must pass checkLength with 2 and 30. Unlike the second-hand form, the phone is
        // required and must be a mobile or landline number. The address must not be blank, and the
        // description may be empty.
        if (!StringUtils.checkLength(name, 2, 30)) {
            toast(R.string.warn_shop_name_invalid);
        } else if (!StringUtils.checkPhoneNo(phone) && !StringUtils.checkTelephone(phone)) {
            toast(R.string.warn_telephone_invalid);
        } else if (!StringUtils.hasText(address)) {
            // The warning is built from the address field's hint, so it names the missing field.
            toast(getString(R.string.warn_input_empty, getString(R.string.hint_shop_address)));
        } else {
            submit(name, phone, address, description);
        }
    }

    private void submit(String name, String phone, String address, String description) {
        // The dialog opens before the request and closes in the handler for both outcomes.
        showProgressDialog();
        new SubmissionTask.Builder<HttpModel>(this).setUrl(Urls.SHOP_ADD).setClass(HttpModel.class)
                .setParams("communityId", String.valueOf(PropertyApplication.currentUser.getCommunity().getCommunityId()))
                .setParams("name", name).setParams("mobile", phone).setParams("address", address)
                .setParams("description", description)
                .setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {
                    @Override
                    public void handle(HttpModel result) {
                        dismissProgressDialog();
                        if (result.isOK()) {
                            toast(R.string.label_award);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            toast(result.getMessage());
                        }
                    }
                }).build().execute();
    }
}
