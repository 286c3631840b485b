/*
 * Shows the user agreement text, read from the agreement.txt asset through FileUtils.getAssetText,
 * in a TextView that scrolls by itself.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.utils.FileUtils;

@SuppressWarnings("unused")
public class UserAgreementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_agreement_activity);
        setTitleBar(R.string.activity_title_user_agreement);

        TextView agreementContent = (TextView) findViewById(R.id.user_agreement);
        // ScrollingMovementMethod lets the TextView scroll text longer than its height without a
        // surrounding ScrollView.
        agreementContent.setMovementMethod(new ScrollingMovementMethod());
        String assetText = FileUtils.getAssetText(this, "agreement.txt");
        agreementContent.setText(assetText);
    }

}
