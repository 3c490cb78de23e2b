/*
 * Wraps the AMap location and geocoding SDK behind callbacks: one-off and repeating position
 * fixes, an address from coordinates, coordinates from a place name, and a straight-line distance.
 * The static methods either share one lazily created client (getAddress) or build a new
 * GeocodeSearch for each query. The instance methods tie each client to a BaseView handed to
 * Controller, and the client is destroyed in that view's onDestroyView. authorize first secures
 * fine location permission, then checks that a GPS or network provider is on, sending the user to
 * settings if not. Fixes from get and getCurrentLocationByTime both pass through locResult, which
 * turns an SDK error into a null result.
 */
package com.ralreno.appdev.location;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.callback.CommonDoubleDataChangeListener;
import com.ralreno.appdev.common.callback.CommonThreeDataChangeListener;
import com.ralreno.appdev.common.life.BaseView;
import com.ralreno.appdev.common.life.Controller;
import com.ralreno.appdev.common.utils.PermissionUtils;

/**
 * @Description: 定位控件
 */
public class AmpGeoLocation {

    /**
     * Shared by every getAddress call and created only once, on the application context. Each call
     * sets a fresh option and listener on it before starting.
     */
    private static AMapLocationClient mLocationClient;
    /**
     * 获取地址
     *
     * @param context
     * @param callback
     */
    public static void getAddress(Context context, final CommonThreeDataChangeListener<Double, Double, String> callback) {
        // Only an error-free fix (error code 0) is reported; a null or failed fix is dropped
        // without calling callback. The client is stopped before reporting, so the shared client
        // does not keep locating after the first good fix.
        AMapLocationListener mLocationListener = new AMapLocationListener() {
            @Override
    public final void onLocationChanged(AMapLocation aMapLocation) {
                if (null != aMapLocation && aMapLocation.getErrorCode() == 0) {
                    System.out.println("定位成功");
                    mLocationClient.stopLocation();
                    callback.onChange(aMapLocation.getLatitude(), aMapLocation.getLongitude(), aMapLocation.getAddress());
                }
            }
        };
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // Asks the SDK for a single fix rather than continuous updates.
        mLocationOption.setOnceLocation(true);
        if (mLocationClient == null) {
            //初始化定位
            mLocationClient = new AMapLocationClient(context.getApplicationContext());
        }
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(mLocationListener);
        mLocationClient.startLocation();
    }

    /**
     * 通过经纬度获取地址
     *
     * @param longitude
     * @param latitude
     * @param callback
     */
    public static void getAddressWithLatlng(Context context, String longitude, String latitude, final CommonDataChangeListener<String> callback) {
        GeocodeSearch geocoderSearch = new GeocodeSearch(context);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public final void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // The result code i is not checked. A missing result, missing address or missing
                // formatted text each report an empty string instead.
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                        && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                    callback.onChange(regeocodeResult.getRegeocodeAddress().getFormatAddress());
                } else {
                    callback.onChange("");
                }
            }

            @Override
            public final void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
        // The method takes longitude first but LatLonPoint wants latitude first, so the arguments
        // "114.3","30.5" become the point (30.5, 114.3). A non-numeric string throws
        // NumberFormatException before any search starts.
        LatLonPoint point = new LatLonPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));
        // Reverse-geocode query around the point, with a search radius of 200 and the coordinate
        // type given as the string shown. getFromLocationAsyn returns at once and the listener
        // above fires later.
        RegeocodeQuery regeocodeQuery = new RegeocodeQuery(point, 200, "autonavi");
        geocoderSearch.getFromLocationAsyn(regeocodeQuery);
    }


    /**
     * Returns the straight-line distance between the two points as a decimal string, for example
     * "1234.5". The points are built latitude first, so callers pass longitude before latitude for
     * each end.
     */
    public static String getDistanceWithGaode(Context context, double longitudeStart, double latitudeStart, double longitudeEnd, double latitudeEnd) {
        CoordinateConverter converter = new CoordinateConverter(context);
        double distance = CoordinateConverter.calculateLineDistance(new DPoint(latitudeStart, longitudeStart), new DPoint(latitudeEnd, longitudeEnd));
        return String.valueOf(distance);
    }


    /**
     * 通过地址获取经纬度
     *
     * @param context
     * @param name
     * @param callback
     */
    public static void getLatlon(final Context context, final String name, final CommonDoubleDataChangeListener<Double, Double> callback) {
        GeocodeSearch geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public final void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

            }

            @Override
            public final void onGeocodeSearched(GeocodeResult result, int rCode) {
                // Only result code 1000 is handled; for any other code neither the callback nor
                // the toast happens. When several places match, the first entry of the list is
                // used.
                if (rCode == 1000) {
                    if (result != null && result.getGeocodeAddressList() != null
                            && result.getGeocodeAddressList().size() > 0) {
                        GeocodeAddress address = result.getGeocodeAddressList().get(0);
                        double latitude = address.getLatLonPoint().getLatitude();
                        double longitude = address.getLatLonPoint().getLongitude();
                        String id = address.getAdcode();
                        Log.e("lgq地理编码", id + "");
                        Log.e("lgq纬度latitude", String.valueOf(latitude));
                        Log.e("lgq经度longititude", String.valueOf(longitude));
                        Log.i("lgq", "dddwww====" + longitude);
                        callback.onChange(latitude, longitude);
                    } else {
                        // An empty match list shows a short toast instead of calling callback, so
                        // the caller gets no answer in that case.
                        Toast.makeText(context, "地名出错", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The name is trimmed before querying, and a null name throws NullPointerException here.
        // The second argument is the city restriction passed to GeocodeQuery.
        GeocodeQuery geocodeQuery = new GeocodeQuery(name.trim(), "29");
        geocodeSearch.getFromLocationNameAsyn(geocodeQuery);
    }

    /**
     * 判断GPS或WIFI定位是否可用
     */
    private boolean isOPen(Context context) {
        // True when either the GPS or the network provider is switched on. It checks only the
        // switches, not whether permission is held or a fix can actually be had.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean GPS_network =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean WIFI_network =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return GPS_network || WIFI_network;
    }

    /**
     * 申请定位权限
     *
     * @param context
     * @param callback
     */
    public void authorize(final Context context, final CommonDataChangeListener<Boolean> callback) {

        // Step one: without fine location permission, request it through a BaseView given to
        // Controller and return. The rest of authorize only runs again once the answer arrives.
        if (!PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Request code used to pick out this request's answer in onRequestPermissionsResult.
            final int AUTHORIZE_LOCATION = 300;
            // context must be an Activity here; any other Context throws ClassCastException at
            // this cast.
            Controller.getInstance().operate((Activity) context, new BaseView() {

                @Override
                public final void operate(Activity activity, Fragment mFragment) {
                    mFragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, AUTHORIZE_LOCATION);

                }

                @Override
                public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
                    super.onRequestPermissionsResult(requestCode, permissions, results);
                    // On a granted answer, authorize runs again from the top, passes the
                    // permission check and moves on to the provider check. A denial reports false,
                    // and answers with other request codes are ignored.
                    if (requestCode == AUTHORIZE_LOCATION
                            && PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

                        authorize(context, callback);
                    } else if (requestCode == AUTHORIZE_LOCATION && null != callback) {
                        callback.onChange(false);
                    }
                }
            });
            return;
        }
        // Step two: permission is held but neither provider is on, so the user is sent to the
        // system location settings.
        if (!isOPen(context)) {

            final Context gpsContext = context;
            Controller.getInstance().operate((Activity) context, new BaseView() {
                boolean pendingOpen = false;

                @Override
                public final void onActivityResult(int requestCode, int resultCode, Intent data) {
                    super.onActivityResult(requestCode, resultCode, data);
                }

                @Override
                public final void operate(Activity activity, Fragment mFragment) {
                    openGPS(gpsContext);
                    // Marks that settings were opened, so the next onStart, expected on return
                    // from settings, reports the provider state exactly once.
                    pendingOpen = true;
                }

                @Override
                public final void onStart() {
                    super.onStart();
                    if (pendingOpen && null != callback) {
                        // Rechecks the providers rather than assuming the user turned one on, so
                        // it reports false if they came back without enabling any.
                        callback.onChange(isOPen(gpsContext));
                        pendingOpen = false;
                    }
                }
            });
        } else if (null != callback) {
            // Permission is held and a provider is on, so success is reported at once.
            callback.onChange(true);
        }
    }

    /**
     * 开启定位
     */
    private void openGPS(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets startActivity work when context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                intent.setAction(Settings.ACTION_SETTINGS);
                try {
                    context.startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * GPS 单次 定位
     *
     * @param callback
     */
    public void get(final Activity activity, final CommonDataChangeListener<LocationResult> callback) {
        // A new client for each call, built on the application context; it lives until the
        // BaseView's onDestroyView destroys it.
        final AMapLocationClient client = new AMapLocationClient(activity.getApplicationContext());
        final AMapLocationClientOption option = new AMapLocationClientOption();
        final AMapLocationListener locationListener = new AMapLocationListener() {
            @Override
            public final void onLocationChanged(AMapLocation aMapLocation) {
                locResult(aMapLocation, callback);
            }
        };
        // The client is only configured and started inside operate, so no locating begins until
        // Controller invokes it.
        Controller.getInstance().operate(activity, new BaseView() {
            @Override
            public final void onDestroyView() {
                super.onDestroyView();
                client.onDestroy();
            }

            @Override
            public final void operate(Activity activity, Fragment mFragment) {
                client.setLocationListener(locationListener);
                option.setOnceLocation(true);
                client.setLocationOption(option);
                //启动定位
                client.startLocation();
            }
        });
    }


    /**
     * Keep the repeating client between calls so getCurrentLocationByTime can tell that a run is
     * already active; a new start replaces both.
     */
    AMapLocationClient locationClient = null;
    AMapLocationClientOption locationOption = null;

    /**
     * 持续定位
     *
     * @param activity
     * @param interval
     * @param callback
     */
    public void getCurrentLocationByTime(Activity activity, final int interval, final CommonDataChangeListener<LocationResult> callback) {
        // A second call while the client is running is ignored, even with a different interval or
        // callback. Only the first run's callback keeps receiving fixes.
        if (locationClient != null && locationClient.isStarted()) {
            return;
        }
        locationClient = new AMapLocationClient(activity.getApplicationContext());
        locationOption = new AMapLocationClientOption();
        final AMapLocationListener locationListener = new AMapLocationListener() {
            @Override
            public final void onLocationChanged(AMapLocation aMapLocation) {
                locResult(aMapLocation, callback);
            }
        };
        Controller.getInstance().operate(activity, new BaseView() {
            @Override
            public final void onDestroyView() {
                super.onDestroyView();
                // Ends repeated locating when the view goes away; otherwise the client would keep
                // delivering a fix every interval.
                locationClient.onDestroy();
            }

            @Override
            public final void operate(Activity activity, Fragment mFragment) {
                //设置定位回调监听
                locationClient.setLocationListener(locationListener);
                if (locationClient != null) {
                    locationOption.setOnceLocation(false);//获取一次定位结果：该方法默认为false。
                    // For example, the JS bridge passes 5000, which gives about one fix every five
                    // seconds.
                    locationOption.setInterval(interval);//设置定位间隔,单位毫秒
                    locationClient.setLocationOption(locationOption);
                }
                // Stopping first means the run restarts cleanly under the option just set.
                locationClient.stopLocation();
                locationClient.startLocation();
            }
        });


    }

    /**
     * Shared fix handler for get and getCurrentLocationByTime. A nonzero error code becomes a null
     * result, so callers must treat null as failure. A success copies latitude, longitude and
     * address into a new LocationResult.
     */
    private void locResult(AMapLocation aMapLocation, CommonDataChangeListener<LocationResult> callback) {
        if (aMapLocation.getErrorCode() != 0) {
            // 定位失败
            if (null != callback) {
                callback.onChange(null);
            }
            return;
        }
        double latitude = aMapLocation.getLatitude();
        double longitude = aMapLocation.getLongitude();
        LocationResult result = new LocationResult();
        result.latitude = latitude;
        result.longitude = longitude;
        result.address = aMapLocation.getAddress();
        if (null != callback) {
            callback.onChange(result);
        }
    }
}
