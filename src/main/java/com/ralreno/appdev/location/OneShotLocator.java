/*
 * Gets a single AMap fix, hands it to a LocationCallback, then shuts its client down. Locating
 * starts from the constructor, in high-accuracy mode with address lookup. The first callback from
 * the SDK ends the run: a good fix is passed on, an error is passed on as null, and a null
 * location stops the client without any callback.
 */
package com.ralreno.appdev.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class OneShotLocator implements AMapLocationListener {

    private AMapLocationClient client;

    public AMapLocationClientOption clientOption = null;

    private Context context;

    private LocationCallback callback;

    public OneShotLocator(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        this.init();
    }

    private void init() {
        client = new AMapLocationClient(context);
        clientOption = new AMapLocationClientOption();
        client.setLocationListener(this);

        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The 2000 interval only matters until the first callback, because onLocationChanged stops
        // the client then.
        clientOption.setInterval(2000);//可选，设置定位间隔
        clientOption.setNeedAddress(true);
        client.setLocationOption(clientOption);
        client.startLocation();
    }

    /**
     * Stops and destroys the client. init is private and runs only from the constructor, so the
     * locator cannot be restarted.
     */
    public void stopLocation() {
        client.stopLocation();
        client.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                callback.onLocated(aMapLocation);
            } else {
                callback.onLocated(null);
                // The error path stops here and returns; a success falls through to the stop
                // below.
                stopLocation();
                return;
            }
        }
        stopLocation();
    }

    public interface LocationCallback {
        void onLocated(AMapLocation location);
    }
}
