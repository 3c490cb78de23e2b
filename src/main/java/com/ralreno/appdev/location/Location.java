/*
 * Exposes location features to JavaScript running in a WebView. Each @JavascriptInterface method
 * takes the names of page functions, runs a native lookup, and answers by invoking those functions
 * with the result. Every method except getGDAddress first runs a validity check on context; if it
 * fails, the method shows a notice and returns without calling any page function. Permission and
 * fix work goes to an AmpGeoLocation instance or, for getGDAddress, to requestLocation and
 * OneShotLocator. Fixes reach the page either as JSON from toJson or as separate string arguments.
 */
package com.ralreno.appdev.location;

import android.Manifest;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.amap.api.location.AMapLocation;
import com.ralreno.appdev.common.Ralreno;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.callback.CommonDoubleDataChangeListener;
import com.ralreno.appdev.common.utils.JsObject;
import com.ralreno.appdev.common.utils.JsUtils;
import com.ralreno.appdev.common.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: js 接口
 */
public class Location extends JsObject {
    public Location(WebView webView) {
        super(webView);
    }

    /**
     * One AmpGeoLocation per bridge, so its running-client check in getCurrentLocationByTime
     * covers every call made through this bridge.
     */
    private final AmpGeoLocation geoLocation = new AmpGeoLocation();

    @JavascriptInterface
    public void authorize(final String successCallback, final String failCallback) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        System.out.println("开启定位");
        // true picks successCallback and false picks failCallback.
        geoLocation.authorize(webView.getContext(), new CommonDataChangeListener<Boolean>() {
            @Override
            public final void onChange(Boolean value) {
                JsUtils.result(webView, value ? successCallback
                        : failCallback);
            }
        });
    }

    @JavascriptInterface
    public void get(final String successCallback, final String failCallback) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        System.out.println("定位一次");

        // The WebView's context must be an Activity because of this cast. A null result, meaning
        // an SDK error, goes to failCallback; a fix goes to successCallback as JSON.
        geoLocation.get((Activity) webView.getContext(), new CommonDataChangeListener<LocationResult>() {
            @Override
            public final void onChange(LocationResult result) {
                if (null != result) {
                    JsUtils.resultWithParams(webView, successCallback, toJson(result));
                } else {
                    JsUtils.fail(webView, failCallback);
                }
            }
        });
    }

    @JavascriptInterface
    public void getCurrentLocationByTime(final String callback) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        System.out.println("持续定位");
        // Uses a fixed 5000 ms interval. Failed fixes are skipped silently, so the page only ever
        // hears about successes.
        geoLocation.getCurrentLocationByTime((Activity) webView.getContext(), 5000, new CommonDataChangeListener<LocationResult>() {
            @Override
            public final void onChange(LocationResult value) {
                if (null == value) {
                    // 定位失败：这次没有结果给页面
                    return;
                }
                System.out.println(value.address);
                JsUtils.resultWithParams(webView, callback, toJson(value));
            }
        });

    }

    /**
     * 定位结果转为页面所用的 JSON
     */
    private static String toJson(LocationResult result) {
        // For latitude 30.5, longitude 114.3 and address "X", this gives
        // {"Latitude":30.5,"Longitude":114.3,"LocationDesc":"X"}. A null address leaves out the
        // LocationDesc key, because JSONObject.put with null removes the mapping.
        JSONObject object = new JSONObject();
        try {
            object.put("Latitude", result.latitude);
            object.put("Longitude", result.longitude);
            object.put("LocationDesc", result.address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * 获取高德地图相关信息
     *
     * @param callback
     */
    @JavascriptInterface
    public void getGDAddress(final String callback, final String failCallback) {
        // Goes straight to requestLocation without the validity check. A fix is passed to the page
        // as three separate string arguments, latitude first, rather than as JSON.
        requestLocation(webView, new CommonDataChangeListener<LocationResult>() {
            @Override
            public final void onChange(LocationResult result) {
                if (null == result) {
                    JsUtils.result(webView, failCallback);
                    return;
                }
                JsUtils.resultWithMultipleParams(webView, callback, String.valueOf(result.latitude)
                        , String.valueOf(result.longitude), result.address);
            }
        });
    }

    @JavascriptInterface
    public void getLatlngByAddress(final String address, final String latlng) {
        if (Ralreno.isUnValid(context)) {
            Ralreno.notice(context);
            return;
        }
        // Only a found place reaches the page; a failed search or an unmatched name never calls
        // latlng.
        AmpGeoLocation.getLatlon(context, address, new CommonDoubleDataChangeListener<Double, Double>() {

            @Override
    public final void onChange(final Double latitude, final Double longitude) {
                // The call is posted to the WebView's thread because WebView methods such as
                // loadUrl must run there. For example, latlng "onPos" with latitude 30.5 and
                // longitude 114.3 builds javascript:onPos('30.5','114.3').
                webView.post(new Runnable() {
                    @Override
                    public final void run() {
                        webView.loadUrl("javascript:"
                                + latlng
                                + "('" + String.valueOf(latitude) + "','"
                                + String.valueOf(longitude) + "')");
                    }
                });
            }
        });
    }

    /**
     * When hasPermission does not confirm both coarse and fine permission, it asks for them. On a
     * grant it calls itself again, so the check passes and a locator starts; a denial reports
     * null. The OneShotLocator is not kept, since it stops its own client after its first
     * callback.
     */
    public static void requestLocation(final WebView webView, final CommonDataChangeListener<LocationResult> callback) {
        if (PermissionUtils.hasPermission(webView.getContext(),
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION})) {
            new OneShotLocator(webView.getContext(), new OneShotLocator.LocationCallback() {
                @Override
                public final void onLocated(AMapLocation aMapLocation) {
                    // A null location means the SDK reported an error code, and it is passed on as
                    // a null result.
                    if (aMapLocation != null) {
                        callback.onChange(new LocationResult(aMapLocation.getLatitude(), aMapLocation.getLongitude(), aMapLocation.getAddress()));
                    } else {
                        callback.onChange(null);
                    }
                }
            });
        } else {
            PermissionUtils.applyPermission(webView.getContext(),
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, new CommonDataChangeListener() {
                        @Override
                        public final void onChange(Object value) {
                            if ((Boolean) value) {
                                requestLocation(webView, callback);
                            } else {
                                callback.onChange(null);
                            }
                        }
                    });
        }
    }
}
