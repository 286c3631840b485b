/*
 * Edits the delivery address used by the mall. The four fields are prefilled from the launching
 * intent's name, address, phone and postCode extras. The title-bar action runs save, which
 * validates the input and posts the trimmed values. On an OK answer, save writes them back into
 * that same intent under name, address, phone and zipCode and finishes with RESULT_OK. Pressing
 * back returns RESULT_CANCELED with the intent unchanged.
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
import com.meldarix.app.client.property.utils.Tst;

public class MallAddressActivity extends BaseActivity {
    private EditText address;
    private EditText name;
    private EditText phone;
    private EditText postCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_address);
        setTitleBar(false, "收货地址管理", RightAction.TEXT, R.string.label_mall_address, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        address = (EditText) findViewById(R.id.address);
        name = (EditText) findViewById(R.id.name);
        phone = (EditText) findViewById(R.id.phone);
        postCode = (EditText) findViewById(R.id.postCode);
        address.setText(getIntent().getStringExtra("address"));
        name.setText(getIntent().getStringExtra("name"));
        phone.setText(getIntent().getStringExtra("phone"));
        postCode.setText(getIntent().getStringExtra("postCode"));
    }

    private void save() {
        // The checks run in this order: address, name, phone and post code must each be non-blank,
        // and then the phone format is checked. The first failure shows one message and sends no
        // request.
        if (address.getText().toString().trim().isEmpty()) {
            Tst.show(context, "地址不能为空");
        } else if (name.getText().toString().trim().isEmpty()) {
            Tst.show(context, "收货人姓名不能为空");
        } else if (phone.getText().toString().trim().isEmpty()) {
            Tst.show(context, "手机号码不能为空");
        } else if (postCode.getText().toString().trim().isEmpty()) {
            Tst.show(context, "邮编不能为空");
        } else if (!StringUtils.checkPhoneNo(phone.getText().toString().trim())) {
            Tst.show(context, "请输入合法的手机号码");
        } else {
            showProgressDialog();
            // Every parameter is trimmed before it is sent; the post code goes out under the key
            // zipCode.
            new SubmissionTask.Builder<HttpModel>(this).setClass(HttpModel.class)
                    .setParams("name", name.getText().toString().trim())
                    .setParams("address", address.getText().toString().trim())
                    .setParams("phone", phone.getText().toString().trim())
                    .setParams("zipCode", postCode.getText().toString().trim())
                    .setUrl(Urls.DELIVERY_ADDRESS_SAVE)
                    .setOnResponse(new SubmissionTask.OnResponse<HttpModel>() {
                        @Override
                        public void handle(HttpModel result) {
                            dismissProgressDialog();
                            if (result.isOK()) {
                                // The fields are read again when the response arrives, and the
                                // values go into the intent that started this screen. The caller
                                // therefore gets both the original postCode extra and the new
                                // zipCode one, and reads zipCode.
                                getIntent().putExtra("name", name.getText().toString().trim());
                                getIntent().putExtra("address", address.getText().toString().trim());
                                getIntent().putExtra("phone", phone.getText().toString().trim());
                                getIntent().putExtra("zipCode", postCode.getText().toString().trim());
                                setResult(RESULT_OK, getIntent());
                                finish();
                            } else {
                                // The screen stays open with the input kept, so the user can edit
                                // and press save again.
                                Tst.show(context, "保存失败");
                            }

                        }
                    }
            ).build().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Returning RESULT_CANCELED makes the caller keep its earlier address values.
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }
}
