/*
 * Runs the phone-and-password login screen. The title-bar text action acts as submit: it is
 * disabled at start and turned on only while the phone passes StringUtils.checkPhoneNo and the
 * password has text. Tapping it rechecks both fields before passing them to
 * LoginUtils.loginByPhone. The forgot-password link opens ForgotPasswordActivity for a result, and
 * a phone number sent back is written into the phone field. Drawable taps inside the fields either
 * clear the phone or switch password visibility. ShareSDK is stopped when the screen is destroyed.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.ui.CustomEditText;
import com.meldarix.app.client.property.ui.value.Input;
import com.meldarix.app.client.property.utils.LoginUtils;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener, CustomEditText.DrawableClickListener {
    private CustomEditText editPhone, editPassword;
    /**
     * onActivityResult matches this code to recognise the return from ForgotPasswordActivity, so
     * it must be the same value passed to startActivityForResult in onClick.
     */
    private static final int REQUEST_PASSWORD = 2038;
    private List<Input> inputs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Passing this as the listener sends taps on the right text action to onClick, where they
        // arrive with the id title_bar_text_action.
        setTitleBar(false, R.string.activity_title_login, RightAction.TEXT,
                R.string.btn_submit, this);
        // Submit stays disabled until an InputTextChange watcher finds a valid phone and a
        // non-empty password.
        enableRightAction(false);

        // 初始化自定义的编辑控件
        editPhone = (CustomEditText) findViewById(R.id.edt_mobile);
        editPhone.setFocusable(true);
        editPhone.setDrawableClickListener(this);
        editPassword = (CustomEditText) findViewById(R.id.edt_password);
        TextView forgetBtn = (TextView) findViewById(R.id.forget_btn);
        forgetBtn.setOnClickListener(this);

        // Each field gets its own watcher, and each watcher reads both fields, so typing in either
        // one recomputes the submit state from both values.
        editPhone.addTextChangedListener(new InputTextChange(editPhone, editPassword));
        editPassword.addTextChangedListener(new InputTextChange(editPhone, editPassword));
        editPassword.setDrawableClickListener(this);

        editPassword.setPasswordShown(false, true);

        Button btnForward = (Button) findViewById(R.id.btn_forward);
        btnForward.setOnClickListener(this);
        initInputs();
    }

    @Override
    protected void onDestroy() {
        ShareSDK.stopSDK(this);
        super.onDestroy();
    }

    private void initInputs() {
        inputs = new ArrayList<Input>();
        inputs.add(new Input(editPhone, "mobile"));
        inputs.add(new Input(editPassword, "password"));
    }

    /**
     * The empty check runs before the format check, so a blank phone shows the empty-input warning
     * rather than the invalid-phone one. Only one toast is shown per failed attempt.
     */
    private boolean checkInput(String mobileText, String passwordText) {
        if (!StringUtils.hasText(mobileText) || !StringUtils.hasText(passwordText)) {
            toast(R.string.warn_login_empty_input);
            return false;
        }
        if (!StringUtils.checkPhoneNo(mobileText)){
            toast(R.string.warn_phone_invalid);
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PASSWORD:
                if (resultCode == RESULT_OK) {
                    String phoneNumber = data.getStringExtra(Constant.Send.PHONE);
                    // The returned number replaces whatever was typed, and focus moves to the
                    // password since that field is the next one the user has to fill.
                    editPhone.setText(phoneNumber);
                    editPassword.requestFocus();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Three views share this listener: the title-bar submit action, the forgot-password link
        // and the forward button, and the view id tells them apart.
        if (R.id.title_bar_text_action == v.getId()) {
            String phone = editPhone.getText().toString();
            String password = editPassword.getText().toString();
            if (checkInput(phone, password)) {
                // getLoginInfo takes the password first and the phone second.
                LoginUtils.LoginInfo loginInfo = LoginUtils.LoginInfo.getLoginInfo(password, phone);
                LoginUtils.loginByPhone(this, loginInfo, true);
            }
        } else if (R.id.forget_btn == v.getId()) {
            Intent intent = new Intent(this, ForgotPasswordActivity.class);
            String phone = editPhone.getText().toString();
            // The phone is sent to ForgotPasswordActivity only when it has text, so an empty field
            // adds no PHONE extra at all.
            if (StringUtils.hasText(phone)) {
                intent.putExtra(Constant.Send.PHONE, phone);
            }
            startActivityForResult(intent, REQUEST_PASSWORD);
        } else if (R.id.btn_forward == v.getId()) {
            goActivity(RegisterStep1Activity.class);
        }
    }

    /**
     * Both the phone and the password field use this watcher, and it drives the enabled state of
     * the title-bar action.
     */
    class InputTextChange implements TextWatcher {
        EditText mobile, password;

        public InputTextChange(EditText mobile, EditText password) {
            this.mobile = mobile;
            this.password = password;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // For example, phone "13800000000" passing checkPhoneNo with password "a" enables
            // submit, and deleting that "a" disables it again.
            if (StringUtils.checkPhoneNo(mobile.getText().toString()) && StringUtils.hasText(password.getText().toString())) {
                enableRightAction(true);
            } else {
                enableRightAction(false);
            }
        }
    }

    /**
     * Handles taps on the compound drawables of the two CustomEditText fields; only the RIGHT
     * position does anything.
     */
    @Override
    public void onClick(View v, CustomEditText.DrawableClickListener.DrawablePosition target) {
        if (R.id.edt_mobile == v.getId()) {
            switch (target) {
                case RIGHT:
                    // Clearing the text fires the watcher, which turns submit off because an empty
                    // phone fails checkPhoneNo.
                    editPhone.setText("");
                    break;
                default:
                    break;
            }
        } else if (R.id.edt_password == v.getId()) {
            switch (target) {
                case RIGHT:
                    // A right-drawable tap on the password field calls toggleWatchOut(true); taps
                    // at other positions are ignored.
                    editPassword.toggleWatchOut(true);
                    break;
                default:
                    break;
            }
        }
    }
}
