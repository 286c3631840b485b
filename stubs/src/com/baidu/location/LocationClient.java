// Stand-in for the Baidu location SDK client: reports the position given by System properties
// "baidu.location.lat/lng/province/city/district/street" on the main thread; no lat/lng means failure.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            BDLocation location = locate();
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(location);
            }
        }
    };

    /**
     * The context is ignored and no GPS or network positioning happens, unlike Baidu's client,
     * which locates the device itself.
     */
    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(locate);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }

    private BDLocation locate() {
        BDLocation location = new BDLocation();
        String lat = System.getProperty("baidu.location.lat");
        String lng = System.getProperty("baidu.location.lng");
        if (lat == null || lng == null) {
            location.locType = BDLocation.TypeCriteriaException;
            return location;
        }
        location.locType = option.openGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        location.latitude = Double.parseDouble(lat);
        location.longitude = Double.parseDouble(lng);
        if (option.isNeedAddress) {
            location.province = System.getProperty("baidu.location.province");
            location.city = System.getProperty("baidu.location.city");
            location.district = System.getProperty("baidu.location.district");
            location.street = System.getProperty("baidu.location.street");
        }
        return location;
    }
}
