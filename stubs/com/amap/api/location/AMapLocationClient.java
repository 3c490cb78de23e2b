// Stand-in for the AMap location SDK (not available here): AMap locates only through AMap's
// servers with a key that can't be had here, so this one uses Android's LocationManager and Geocoder.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.List;

/**
 * 定位客户端：向 LocationManager 要定位点（GPS；GPS 关闭而网络定位开着时用网络），
 * 按选项的间隔持续定位，单次定位时拿到第一个点就停。需要地址时先经 Geocoder 反查地址，
 * 结果在主线程交给 AMapLocationListener。应用没有定位权限时不定位，交出一个错误码 12 的结果。
 */
public class AMapLocationClient {
    private static final int ERROR_NO_PERMISSION = 12;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started = false;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            deliver(new AMapLocation(ERROR_NO_PERMISSION));
            return;
        }
        // Whatever location mode is set, this stub asks a single LocationManager provider. AMap's
        // Hight_Accuracy mode uses GPS and network positioning together and returns the more
        // accurate fix.
        String provider = LocationManager.GPS_PROVIDER;
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        locationManager.requestLocationUpdates(provider, option.getInterval(), 0, fixListener,
                Looper.getMainLooper());
        started = true;
    }

    public void stopLocation() {
        locationManager.removeUpdates(fixListener);
        started = false;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    public boolean isStarted() {
        return started;
    }

    private void onFix(Location location) {
        if (option.isOnceLocation()) {
            stopLocation();
        }
        // The coordinates are the provider's WGS-84 values, unchanged. Inside mainland China,
        // AMap's SDK reports GCJ-02 coordinates, so the two can differ by hundreds of metres.
        final AMapLocation aMapLocation = new AMapLocation(location.getLatitude(), location.getLongitude());
        if (!option.isNeedAddress()) {
            deliver(aMapLocation);
            return;
        }
        GeocodeSearch.geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        if (!addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                            aMapLocation.setAddress(addresses.get(0).getAddressLine(0));
                        }
                        deliver(aMapLocation);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        deliver(aMapLocation);
                    }
                });
    }

    private void deliver(final AMapLocation aMapLocation) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(aMapLocation);
                }
            }
        });
    }
}
