/*
 * Reuses DriverActivity's web page screen, changing only the title.
 */
package com.meldarix.app.client.property.activity;

import com.meldarix.app.client.property.R;

public class DoctorActivity extends DriverActivity {

    @Override
    protected int titleRid() {
        return R.string.activity_title_doctor;
    }
}
