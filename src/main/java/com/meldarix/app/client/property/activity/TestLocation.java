/*
 * Test screen that prints the result of a location request from LocationActivity. On success it
 * shows latitude, longitude, province, city and district on separate lines; a null bdLocation
 * shows a failure text, and onLocateFailure shows a timeout text.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.meldarix.app.client.property.R;

@SuppressWarnings("unused")
public class TestLocation extends LocationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_location);
    }

    @Override
    protected void onLocated() {
        // bdLocation is the inherited location field; null means locating finished without a fix.
        if(bdLocation == null){
            showLocation("定位fail");
        }else {
            StringBuilder sb = new StringBuilder();
            sb.append("定位success").append("\n")
                    .append(bdLocation.getLatitude()).append("\n")
                    .append(bdLocation.getLongitude()).append("\n");

            sb.append(bdLocation.getProvince()).append("\n")
                    .append(bdLocation.getCity()).append("\n")
                    .append(bdLocation.getDistrict());

            showLocation(sb.toString());
        }
    }

    private void showLocation(String text){
        ((TextView)findViewById(R.id.content)).setText(text);
    }

    @Override
    protected void onLocateFailure() {
        showLocation("定位超时");
    }
}
