/*
 * Lets the user pick which payment items to pay, shows their total and passes that total on to
 * PayMethodActivity. The list comes from PaymentAdapter over mocked data. This activity is the
 * click listener for the row check views, the points toggle in the list footer, the title bar
 * action and the pay button. Each selection or points change reruns sum(), which rebuilds the
 * total and writes it into the footer. pay() then hands over the last computed sum.
 */
package com.meldarix.app.client.property.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.PaymentAdapter;
import com.meldarix.app.client.property.command.PropertyPaymentCommand;
import com.meldarix.app.client.property.https.CustomHttpClient;

import java.util.List;

public class PayActivity extends BaseActivity implements View.OnClickListener {

	private ExpandableListView expandableListView;
	private View footerView;
	private PaymentAdapter paymentAdapter;
	/**
	 * Starts false; setPoint() flips it to true through a simulated click, so points are applied
	 * from the first total onward.
	 */
	private boolean usePoint;
	private int point;
	private double sum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		setTitleBar(false, R.string.activity_title_pay, RightAction.TEXT, R.string.action_pay_history, this);
		((TextView) findViewById(R.id.community)).setText("示例花园2栋3单元0808");

		expandableListView = (ExpandableListView) findViewById(R.id.list_view_pay);
		expandableListView.setGroupIndicator(null);
		footerView = getLayoutInflater().inflate(R.layout.footer_payment_sum, null);
		footerView.findViewById(R.id.check_point).setOnClickListener(this);
		// Added as a non-selectable footer, so it scrolls below the groups but does not act as a
		// list item.
		expandableListView.addFooterView(footerView, null, false);
		PropertyPaymentCommand.ListResult result = CustomHttpClient.mock(PropertyPaymentCommand.ListResult.class, "payment.txt");
		paymentAdapter = new PaymentAdapter(this, result.getData(), this);
		expandableListView.setAdapter(paymentAdapter);

		findViewById(R.id.pay).setOnClickListener(this);
		setPoint();
	}

	private void setPoint() {
		point = 23;
		// The label_pay_point resource must use an integer specifier because point is an int. The
		// text goes through Html.fromHtml, so the resource may hold markup.
		String s = String.format(getString(R.string.label_pay_point), point);
		((TextView) footerView.findViewById(R.id.item)).setText(Html.fromHtml(s));
		((TextView) footerView.findViewById(R.id.value)).setText(String.valueOf((double) point));
		// Goes through onClick, which turns usePoint on and runs the first sum().
		findViewById(R.id.check_point).performClick();
	}

	private void sum() {
		// Reset on every call because the total is rebuilt from every item, not adjusted.
		sum = 0;
		List<PropertyPaymentCommand> data = paymentAdapter.getData();
		for (PropertyPaymentCommand command : data) {
			sum += command.isSelected() ? command.getTotalValue() : 0;
		}
		// Points are subtracted after the item totals, e.g. selected items 100.0 with 23 points
		// give 77.0; they take the total down to zero at most.
		sum -= usePoint ? Math.min(point, sum) : 0;
		((TextView) footerView.findViewById(R.id.value_sum)).setText(String.valueOf(sum));
	}

	@Override
	public void onClick(View v) {
		if (R.id.title_bar_text_action == v.getId()) {
			startActivity(new Intent(this, PayHistoryActivity.class));
		} else if (R.id.check == v.getId()) {
			// The row view carries its PropertyPaymentCommand as its tag. Only its selection flag
			// is flipped before the total is recomputed.
			PropertyPaymentCommand item = (PropertyPaymentCommand) v.getTag();
			item.setSelected(!item.isSelected());
			paymentAdapter.update(item);
			sum();
		} else if (R.id.check_point == v.getId()) {
			usePoint = !usePoint;
			v.setSelected(usePoint);
			sum();
		} else if (R.id.pay == v.getId()) {
			pay();
		}
	}

	private void pay() {
		Intent intent = new Intent(this, PayMethodActivity.class);
		// The key is the Double class name; PayMethodActivity reads the same key and falls back to
		// 0.
		intent.putExtra(Double.class.getName(), sum);
		startActivity(intent);
	}
}
