/*
 * Shows the fragment_weahter layout and has no other behavior.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;

import com.meldarix.app.client.property.R;

@SuppressWarnings("unused")
public class WeatherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_weahter);
    }

}
