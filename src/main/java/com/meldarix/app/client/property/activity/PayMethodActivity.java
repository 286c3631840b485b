/*
 * Shows the amount handed over from PayActivity, lets the user choose between two payment methods,
 * and opens a payment detail dialog on the next step. The two method views act as a single choice:
 * each click selects one, clears the other and records payMethod.
 */
package com.meldarix.app.client.property.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.widget.dialog.PaymentDetailDialog;

public class PayMethodActivity extends BaseActivity implements View.OnClickListener {

	private PayMethod payMethod;
	private double value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_method);
		setTitleBar(getString(R.string.activity_title_pay_method));

		// Reads the key that PayActivity writes; if the extra is absent, the amount is 0.
		value = getIntent().getDoubleExtra(Double.class.getName(), 0);
		((TextView) findViewById(R.id.item)).setText("9月到11月费用");
		((TextView) findViewById(R.id.value)).setText(String.valueOf(value));
		((TextView) findViewById(R.id.property)).setText("示例管理中心");

		findViewById(R.id.alipay).setOnClickListener(this);
		findViewById(R.id.qqpay).setOnClickListener(this);
		findViewById(R.id.next_step).setOnClickListener(this);

		// Makes alipay the initial choice, so payMethod is set before next_step can be pressed.
		findViewById(R.id.alipay).performClick();
	}

	@Override
	public void onClick(View v) {
		if (R.id.alipay == v.getId()) {
			findViewById(R.id.alipay).setSelected(true);
			findViewById(R.id.qqpay).setSelected(false);
			payMethod = PayMethod.alipay;
		} else if (R.id.qqpay == v.getId()) {
			findViewById(R.id.alipay).setSelected(false);
			findViewById(R.id.qqpay).setSelected(true);
			payMethod = PayMethod.qqpay;
		} else if (R.id.next_step == v.getId()) {
			pay();
		}
	}

	private void pay() {
		// label_pay_value must use a floating-point specifier and label_pay_point_dialog an
		// integer one, to match the double and int passed to String.format.
		String valueString = String.format(getString(R.string.label_pay_value), value);
		int point = 3;
		String pointString = String.format(getString(R.string.label_pay_point_dialog), point);
		final PaymentDetailDialog dialog = new PaymentDetailDialog.Builder(context)
				.setTitle(R.string.dialog_title_payment_detail)
				.setValue(valueString)
				.setPoint(pointString)
				.setPositiveButton("分享", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						share();
					}
				})
				.setNegativeButton("返回",null)
				.create();
		// Posting defers show() to a later pass of the UI thread's message queue instead of
		// calling it inside the click handler.
		getWindow().getDecorView().post(new Runnable() {
			@Override public void run() {
				dialog.show();
			}
		});
	}

	private void share() {

	}

	public enum PayMethod {
		alipay, qqpay
	}
}
