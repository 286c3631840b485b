/*
 * Starts one location request in onCreate and arms a 15-second timer. Whichever comes first, the
 * fix or the timer, stops the client and ends the attempt. A GPS or network fix is stored in
 * bdLocation before onLocated runs; any other fix type, or the timer, leads to onLocateFailure.
 * onDestroy cancels the timer and stops the client, so neither callback fires after the screen is
 * gone.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Locates once on create: onLocated gets the fix, onLocateFailure runs on a failed fix or when
 * none came within the timeout.
 */
public abstract class LocationActivity extends BaseActivity implements BDLocationListener {
    /**
     * Milliseconds before a missing fix counts as a failure.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Set only for a GPS or network fix, so it stays null until onLocated first runs.
     */
    protected BDLocation bdLocation;
    private LocationClient locationClient;
    private final Handler handler = new Handler();
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            locationClient.stop();
            onLocateFailure();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Coordinates come in the bd09ll system, and the fix carries an address.
        option.setCoorType("bd09ll");
        option.setIsNeedAddress(true);
        locationClient = new LocationClient(getApplicationContext());
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(this);
        locationClient.start();
        handler.postDelayed(timeout, TIMEOUT);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // Removing the timer first keeps onLocateFailure from also firing after a fix has been
        // handled.
        handler.removeCallbacks(timeout);
        locationClient.stop();
        if (location.getLocType() == BDLocation.TypeGpsLocation
                || location.getLocType() == BDLocation.TypeNetWorkLocation) {
            bdLocation = location;
            onLocated();
        } else {
            onLocateFailure();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeout);
        locationClient.stop();
        super.onDestroy();
    }

    protected abstract void onLocated();

    protected abstract void onLocateFailure();
}
