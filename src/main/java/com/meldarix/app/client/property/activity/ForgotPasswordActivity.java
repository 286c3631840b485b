/*
 * Resets a password: it requests a captcha for a mobile number, then submits the number, new
 * password and captcha to the reset URL. One TextWatcher shared by all three fields enables the
 * captcha button only for a valid number and the submit action only when all three pass
 * validation. A successful captcha request starts a 60-second countdown on the button, and a
 * successful reset returns the number to the caller as PHONE and closes.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.CustomEditText;
import com.meldarix.app.client.property.ui.value.Input;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener,
		CustomEditText.DrawableClickListener {

	private EditText edtMobile;
	private CustomEditText edtPassword;
	private EditText edtCaptcha;
	private TextView captchaButton;
	/**
	 * Pairs each field with the request parameter name used by submission; built by initInputs.
	 */
	private List<Input> inputs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_activity);
		setTitleBar(false, R.string.activity_title_password, RightAction.TEXT, R.string.btn_submit, this);
		// Submit starts disabled; InputTextChange turns it on once all three fields are valid.
		enableRightAction(false);
		edtMobile = (EditText) findViewById(R.id.edt_mobile);
		edtPassword = (CustomEditText) findViewById(R.id.edt_password);
		edtPassword.setPasswordShown(false, false);
		edtCaptcha = (EditText) findViewById(R.id.edt_captcha);
		captchaButton = (TextView) findViewById(R.id.btn_captcha);
		captchaButton.setOnClickListener(this);
		InputTextChange inputTextChange = new InputTextChange();
		edtMobile.addTextChangedListener(inputTextChange);
		edtPassword.addTextChangedListener(inputTextChange);
		edtCaptcha.addTextChangedListener(inputTextChange);
		edtPassword.setDrawableClickListener(this);
		initInputs();
		String phone = getIntent().getStringExtra(Constant.Send.PHONE);
		if (StringUtils.hasText(phone)) {
			// setText fires the shared watcher, so a valid prefilled number enables the captcha
			// button right away.
			edtMobile.setText(phone);
		}
	}

	private void getCaptcha() {
        String mobileText = edtMobile.getText().toString();
        if (!StringUtils.checkPhoneNo(mobileText)) {
            toast(R.string.warn_phone_invalid);
        } else {
            // Only the mobile number is sent; the countdown starts only after the server answers
            // OK, and a failure shows the server's message.
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("mobile", edtMobile.getText().toString()));
            SubmissionTask<HttpModel> captchaTask = new SubmissionTask<HttpModel>(this,
                    Urls.FORGOT_PASSWORD_CAPCHA,
                    HttpModel.class, params, null, new SubmissionTask.OnResponse<HttpModel>() {

                        @Override
                        public void handle(HttpModel command) {
                            if (!command.isOK()) {
                                toast(command.getMessage());
                            } else {
                                timer();
                            }
                        }
                    }, false);
            captchaTask.execute();
        }
    }

    private void timer() {
        // Runs 60 seconds with one-second ticks; each tick keeps the button unclickable and shows
        // whole seconds left, e.g. 45300 ms left shows 45.
        new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                captchaButton.setClickable(false);
                captchaButton.setText("(" + millisUntilFinished / 1000 + ")秒后获取");
            }

            public void onFinish() {
                // Restores the click and the normal label so another captcha can be requested.
                captchaButton.setClickable(true);
                captchaButton.setText(R.string.btn_captcha);
            }
        }.start();
    }

	private void submission() {
        String mobileText = edtMobile.getText().toString();
        String passwordText = edtPassword.getText().toString();
        String captchaText = edtCaptcha.getText().toString();
        // Validation runs again on submit and shows a toast for the first failing field.
        if (checkInput(mobileText, captchaText, passwordText)) {
            SubmissionTask<HttpModel> task = new SubmissionTask<HttpModel>(this,
                    Urls.FORGOT_PASSWORD, HttpModel.class,
                    Input.getPairs(inputs),
                    null, new SubmissionTask.OnResponse<HttpModel>() {

                @Override
                public void handle(HttpModel command) {
                    if (command.isOK()) {
                        toast(R.string.toast_update_password);
                        // The number is returned so the caller can prefill it.
                        setResult(RESULT_OK, new Intent().putExtra(Constant.Send.PHONE, edtMobile.getText().toString()));
                        finish();
                    } else {
                        toast(command.getMessage());
                    }
                }
            }, false);
            task.execute(Input.getPairs(inputs));
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initInputs() {
        inputs = new ArrayList<Input>();
        // The second argument of each Input is the request parameter name paired with that field
        // by Input.getPairs.
        inputs.add(new Input(edtMobile, "mobile"));
        inputs.add(new Input(edtPassword, "password"));
        inputs.add(new Input(edtCaptcha, "captcha"));
    }

    private boolean checkInput(String mobileText, String captchaText, String passwordText) {
        boolean result = false;
        // Checks run in order mobile, captcha, password; only the first failure is reported and
        // the rest are skipped.
        if (!StringUtils.checkPhoneNo(mobileText)) {
            toast(R.string.warn_phone_invalid);
        } else if (!StringUtils.checkCaptcha(captchaText)) {
            toast(R.string.warn_captcha_invalid);
        } else if (!StringUtils.checkPwd(passwordText)) {
            toast(R.string.warn_password_invalid);
        } else {
            result = true;
        }
        return result;
    }

	@Override
	public void onClick(View view, CustomEditText.DrawableClickListener.DrawablePosition target) {
		// Only the right-hand drawable toggles password visibility; taps on other drawables are
		// ignored.
		switch (target) {
		case RIGHT:
			edtPassword.toggleWatchOut(false);
			break;
		}

	}

	@Override
	public void onClick(View v) {
		if (R.id.btn_captcha == v.getId()) {
			getCaptcha();
		} else if (R.id.title_bar_text_action == v.getId()) {
			submission();
		}
	}

	private class InputTextChange implements TextWatcher {

		public InputTextChange() {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Rechecks every field on any edit, since the watcher does not know which field
			// changed.
			if (StringUtils.checkPhoneNo(edtMobile.getText().toString())) {
	            captchaButton.setEnabled(true);
	        } else {
	            captchaButton.setEnabled(false);
	        }
	        if (StringUtils.checkPhoneNo(edtMobile.getText().toString())
	                && StringUtils.checkCaptcha(edtCaptcha.getText().toString())
	                && StringUtils.checkPwd(edtPassword.getText().toString())) {
	            enableRightAction(true);
	        } else {
	            enableRightAction(false);
	        }
		}

	}

}
