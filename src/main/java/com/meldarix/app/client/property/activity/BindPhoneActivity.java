/*
 * Binds a mobile number to the current user through a captcha flow. The captcha button is enabled
 * only while the typed number passes the phone check. A tap on it posts the number to the
 * bind-captcha endpoint and, on success, locks the button in a 60-second countdown. The title-bar
 * submit action validates both fields and asks for confirmation when the user already has a bound
 * phone. It then posts the mobile and captcha pairs collected from inputs and finishes with
 * RESULT_OK on success.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.https.Urls;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.https.task.SubmissionTask;
import com.meldarix.app.client.property.ui.value.Input;
import com.meldarix.app.client.property.utils.StringUtils;
import com.meldarix.app.client.property.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {

    private EditText edtMobile;
    private EditText edtCaptcha;

    private TextView captchaButton;
    /**
     * Pairs each field with its request key, and Input.getPairs builds the submission parameters
     * from this list. For that reason initInputs must run after the EditTexts are found.
     */
    private List<Input> inputs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        setTitleBar(false, R.string.activity_title_bind_phone,
                RightAction.TEXT, R.string.btn_submit, this);

        edtMobile = (EditText) findViewById(R.id.edt_mobile);
        edtCaptcha =  (EditText) findViewById(R.id.edt_captcha);
        captchaButton = (TextView) findViewById(R.id.btn_captcha);
        captchaButton.setOnClickListener(this);
        InputTextChange inputTextChange = new InputTextChange();
        edtMobile.addTextChangedListener(inputTextChange);
        edtCaptcha.addTextChangedListener(inputTextChange);

        initInputs();
        String phone = getIntent().getStringExtra(Constant.Send.PHONE);
        // Setting a prefilled number here fires the text watcher added above, which enables the
        // captcha button if the number is valid.
        if(StringUtils.hasText(phone)) edtMobile.setText(phone);
    }

    private void getCaptcha() {

        String mobileText = edtMobile.getText().toString();
        // An invalid number stops here with a toast, and no request is sent.
        if (!StringUtils.checkPhoneNo(mobileText)) {
            toast(R.string.warn_phone_invalid);
            return;
        }

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mobile", edtMobile.getText().toString()));

        SubmissionTask<HttpModel> captchaTask = new SubmissionTask<>(this,
                Urls.BIND_CAPTCHA, HttpModel.class, params, null,
                new SubmissionTask.OnResponse<HttpModel>() {
                    @Override
                    public void handle(HttpModel command) {
                        // The countdown starts only after the server accepts the request. On
                        // failure the server's message is shown and the button stays usable.
                        if(!command.isOK())toast(command.getMessage());
                        else BindPhoneActivity.this.timer();
                    }
                },
                true);
        captchaTask.execute();

    }
    private void timer(){
        // Runs for 60 seconds with a tick every second, and the label shows whole seconds left;
        // for example, 59500 ms remaining shows (59). Clickable is turned off on each tick and
        // back on in onFinish, separately from the enabled state that the text watcher controls.
        CountDownTimer timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                BindPhoneActivity.this.captchaButton.setClickable(false);
                BindPhoneActivity.this.captchaButton.setText("(" + millisUntilFinished / 1000 + ")秒后获取");
            }
            @Override
            public void onFinish() {
                BindPhoneActivity.this.captchaButton.setClickable(true);
                BindPhoneActivity.this.captchaButton.setText(R.string.btn_captcha);
            }
        };
        timer.start();
    }

    private void warn(){
        // Shown only when the user already has a bound phone. The positive button runs
        // submissionData, and the negative button just closes the dialog.
        final MessageDialog dialog = new MessageDialog.Builder(this)
                .setTitle(R.string.label_mine_phone)
                .setText(R.string.warn_bind_new_phone)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submissionData();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        // Posting to the decor view defers showing the dialog until the UI thread's queue runs the
        // runnable, rather than showing it during the current click.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    private void submission() {

        String mobileText = edtMobile.getText().toString();
        String captchaText = edtCaptcha.getText().toString();

        if (!checkInput(mobileText, captchaText)) return;
        // currentUser is read statically from the application and must be non-null here.
        if (PropertyApplication.currentUser.isBoundPhone())
            warn();
        else
            submissionData();
    }

    private void submissionData(){
        SubmissionTask<HttpModel> task = new SubmissionTask<>(this,
                Urls.BIND_PHONE, HttpModel.class, Input.getPairs(inputs),
                null, new SubmissionTask.OnResponse<HttpModel>() {
            @Override
            public void handle(HttpModel command) {
                if(command.isOK()){
                    toast(R.string.toast_bind_success);
                    setResult(RESULT_OK);
                    finish();
                }
                else toast(command.getMessage());
            }
        },
                true);
        task.execute(Input.getPairs(inputs));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initInputs(){
        inputs = new ArrayList<>();
        inputs.add(new Input(edtMobile,"mobile"));
        inputs.add(new Input(edtCaptcha, "captcha"));
    }


    /**
     * Validates in order and reports only the first failure, so an invalid phone hides any captcha
     * problem. Returns true only when both checks pass.
     */
    private boolean checkInput(String mobileText, String captchaText) {
        boolean checkResult = false;
        if (!StringUtils.checkPhoneNo(mobileText))
            toast(R.string.warn_phone_invalid);
        else if (!StringUtils.checkCaptcha(captchaText))
            toast(R.string.warn_captcha_invalid);
        else
            checkResult = true;
        return checkResult;
    }

    @Override
    public void onClick(View v) {
        if(R.id.btn_captcha ==v.getId()){
            getCaptcha();
        }else if (R.id.title_bar_text_action == v.getId()) {
            submission();
        }
    }

    /**
     * Shared by both fields. Whichever field changes, only the mobile number decides whether the
     * captcha button is enabled.
     */
    private class InputTextChange implements TextWatcher{

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if(StringUtils.checkPhoneNo(edtMobile.getText().toString()))
                captchaButton.setEnabled(true);
            else
                captchaButton.setEnabled(false);
        }
    }
}
