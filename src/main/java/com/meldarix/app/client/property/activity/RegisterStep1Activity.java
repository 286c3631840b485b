/*
 * Drives the first registration screen, where the user enters a mobile number, a password and a
 * captcha. One shared text watcher enables the captcha button only for a valid number, and enables
 * the title-bar submit action only when all three fields pass the StringUtils checks. The captcha
 * button sends the number to Urls.REGISTER_CAPTCHA and, on success, locks itself for a 60-second
 * countdown. Submitting posts the three fields to Urls.USER_REGISTER. A successful reply stores
 * the credentials, token, user id and register step, then opens RegisterStep2Activity.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.command.LoginCommand;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.CustomEditText;
import com.meldarix.app.client.property.ui.value.Input;
import com.meldarix.app.client.property.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RegisterStep1Activity extends BaseActivity implements View.OnClickListener {

	private EditText edtMobile;
	private CustomEditText edtPassword;
	private EditText edtCaptcha;
	private TextView captchaButton;
	/**
	 * Pairs each field with its request parameter name. register sends these as the form values,
	 * so adding a field here adds it to the request.
	 */
	private List<Input> inputs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step1);
		setTitleBar(false, R.string.activity_title_register,
				BaseActivity.RightAction.TEXT, R.string.btn_submit, this);
		// Submit starts disabled, and only InputTextChange turns it on once every field validates.
		enableRightAction(false);

		edtMobile = (EditText) findViewById(R.id.edt_mobile);
		edtPassword = (CustomEditText) findViewById(R.id.edt_password);
		edtPassword.setPasswordShown(false, false);
		edtCaptcha = (EditText) findViewById(R.id.edt_captcha);
		captchaButton = (TextView) findViewById(R.id.btn_captcha);
		captchaButton.setOnClickListener(this);
		initInputs();

		final InputTextChange inputTextChange = new InputTextChange();
		// The watcher is attached to the mobile field before the saved number is filled in. The
		// prefilled text therefore runs afterTextChanged and can enable the captcha button right
		// away.
		edtMobile.addTextChangedListener(inputTextChange);
		// This is the number getCaptcha stores, so a returning user sees the last number a captcha
		// was requested for.
		String savedMobile = getPreferences().getString(
				Constant.Pref.MOBILE, "");
		if (StringUtils.hasText(savedMobile))
			edtMobile.setText(savedMobile);
		edtPassword.addTextChangedListener(inputTextChange);
		edtCaptcha.addTextChangedListener(inputTextChange);

		edtPassword.setDrawableClickListener(new CustomEditText.DrawableClickListener() {
			@Override
			public void onClick(View v, CustomEditText.DrawableClickListener.DrawablePosition target) {
				setPasswordVisible(target);
			}
		});
		TextView userAgreement = (TextView) findViewById(R.id.user_agreement);
		userAgreement.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only a tap on the right-hand drawable toggles password visibility; other positions are
	 * ignored.
	 */
	private void setPasswordVisible(CustomEditText.DrawableClickListener.DrawablePosition target) {
		switch (target) {
		case RIGHT:
			edtPassword.toggleWatchOut(false);
			break;
		default:
			break;
		}
	}

	private void register() {
		final String mobileText = edtMobile.getText().toString();
		final String passwordText = edtPassword.getText().toString();
		String captchaText = edtCaptcha.getText().toString();

		// checkInput has already shown a toast for the first failing field, so returning here just
		// stops without a request.
		if (!checkInput(mobileText, captchaText, passwordText)) {
			return;
		}
		progressDialog.show();

		SubmissionTask<LoginCommand.ItemResult> task = new SubmissionTask<LoginCommand.ItemResult>(
				this, Urls.USER_REGISTER, LoginCommand.ItemResult.class,
				Input.getPairs(inputs), null,
				new SubmissionTask.OnResponse<LoginCommand.ItemResult>() {

					@Override
					public void handle(LoginCommand.ItemResult result) {
						progressDialog.dismiss();
						if (result.isOK()) {
							toast(R.string.toast_register_success);
							// Mobile and password are saved before handleLoginResult runs, and it
							// saves the authentication a second time once the token is set.
							PropertyApplication.authentication
									.setMobile(mobileText);
							PropertyApplication.authentication
									.setPassword(passwordText);
							getPropertyApplication().saveAuthentication();
							handleLoginResult(result);
						} else {
							toast(result.getMessage());
						}
					}
				}, false);
		task.execute();
	}

	private void handleLoginResult(LoginCommand.ItemResult result) {
		LoginCommand command = result.getData();
		PropertyApplication.authentication.setToken(command.getToken());
		getPropertyApplication().saveAuthentication();
		PropertyApplication.currentUser.setId(command.getUser().getId());
		getPropertyApplication().saveCurrentUser();
		// Records that step one is done. commit writes synchronously, before the next screen
		// starts.
		getPreferences().edit().putInt(Constant.Pref.REGISTER_STEP, Constant.REGISTER_STEP_ONE).commit();
		goActivity(RegisterStep2Activity.class);
	}

	private void getCaptcha() {
		// The number is stored before the request is made, so it is kept even if the request
		// fails, and onCreate reloads it.
		getPreferences().edit()
				.putString(Constant.Pref.MOBILE, edtMobile.getText().toString())
				.commit();
		BasicNameValuePair mobile = new BasicNameValuePair("mobile", edtMobile
				.getText().toString());
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(mobile);
		progressDialog.show();

		SubmissionTask<HttpModel> captchaTask = new SubmissionTask<HttpModel>(
				this, Urls.REGISTER_CAPTCHA, HttpModel.class, nameValuePairs, null,
				new SubmissionTask.OnResponse<HttpModel>() {
					@Override
					public void handle(HttpModel result) {
						progressDialog.dismiss();
						if (!result.isOK()) {
							toast(result.getMessage());
						} else {
							timer();
						}
					}
				}, false);
		captchaTask.execute();
	}

	private void timer() {
		// The timer runs 60000 ms with 1000 ms ticks. The label shows whole seconds left, so 59400
		// ms remaining shows as 59.
		CountDownTimer timer = new CountDownTimer(60000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Clickability is separate from the enabled flag the text watcher sets, so editing
				// the number during the countdown does not make the button respond again.
				captchaButton.setClickable(false);
				captchaButton.setText("("+millisUntilFinished / 1000 + ")秒后获取");
			}

			@Override
			public void onFinish() {
				captchaButton.setClickable(true);
				captchaButton.setText(R.string.btn_captcha);
			}

		};
		timer.start();
	}

	private void initInputs() {
		inputs = new ArrayList<Input>();
		inputs.add(new Input(edtMobile, "mobile"));
		inputs.add(new Input(edtPassword, "password"));
		inputs.add(new Input(edtCaptcha, "captcha"));
	}

	private boolean checkInput(String mobileText, String captchaText,
			String passwordText) {
		boolean result = false;
		// The checks run in order phone, captcha, password, and only the first failure is
		// reported.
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
	public void onClick(View v) {
		// The title-bar text action is the submit button that setTitleBar registered with this
		// listener.
		if (R.id.btn_captcha == v.getId()) {
			getCaptcha();
		} else if (R.id.user_agreement == v.getId()) {
			goActivity(UserAgreementActivity.class);
		} else if (R.id.title_bar_text_action == v.getId()) {
			register();
		}
	}

	private class InputTextChange implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Both checks read all three fields directly instead of the edited text s, so one
			// watcher instance serves every field.
			if (!StringUtils.checkPhoneNo(edtMobile.getText().toString())) {
				captchaButton.setEnabled(false);
			} else {
				captchaButton.setEnabled(true);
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
