/*
 * Shows the payment list read-only. It uses the same mocked payment.txt data and PaymentAdapter as
 * PayActivity, but has no footer, no pay button and no title bar action.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.adapter.PaymentAdapter;
import com.meldarix.app.client.property.command.PropertyPaymentCommand;
import com.meldarix.app.client.property.https.CustomHttpClient;

public class PayHistoryActivity extends BaseActivity {

	private ExpandableListView expandableListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_history);
		setTitleBar(false, R.string.action_pay_history, RightAction.NONE, -1, null);
		((TextView) findViewById(R.id.community)).setText("示例花园2栋3单元0808");

		expandableListView = (ExpandableListView) findViewById(R.id.list_view_pay);
		expandableListView.setGroupIndicator(null);
		PropertyPaymentCommand.ListResult result = CustomHttpClient.mock(PropertyPaymentCommand.ListResult.class, "payment.txt");
		// The listener argument is null here, where PayActivity passes itself to receive row check
		// clicks.
		expandableListView.setAdapter(new PaymentAdapter(this, result.getData(), null));
	}
}
