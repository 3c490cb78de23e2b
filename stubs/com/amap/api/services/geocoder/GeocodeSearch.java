// Stand-in for the AMap search SDK (not available here): AMap geocodes only through AMap's
// servers with a key that can't be had here, so this one uses Android's Geocoder.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 地理编码 / 逆地理编码，经 android.location.Geocoder，结果在主线程回调。
 * 返回码 1000 为成功，其他为失败（Geocoder 报错）。
 */
public class GeocodeSearch {
    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_FAILED = 1900;
    private static final int MAX_RESULTS = 10;

    private static Geocoder sGeocoder;
    private static Context sGeocoderContext;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    /**
     * 这些替身（含定位的地址反查）共用的 Geocoder，每个应用 Context 一个。
     * 运行方可经它给出地址，例如在 Robolectric 下：
     * shadowOf(GeocodeSearch.geocoder(context)).setFromLocation(addresses)
     */
    public static synchronized Geocoder geocoder(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sGeocoder == null || sGeocoderContext != app) {
            sGeocoder = new Geocoder(app);
            sGeocoderContext = app;
        }
        return sGeocoder;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * 逆地理编码：坐标 -> 地址（第一个结果的第 0 行）
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        // This stub drops the query's coordinate type and hands the point to Geocoder as given.
        // AMap converts GPS-type points before the lookup.
        LatLonPoint point = query.getPoint();
        geocoder(context).getFromLocation(point.getLatitude(), point.getLongitude(), 1,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        String formatAddress = addresses.isEmpty() ? null : addresses.get(0).getAddressLine(0);
                        postRegeocode(new RegeocodeResult(new RegeocodeAddress(formatAddress)), CODE_SUCCESS);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        postRegeocode(null, CODE_FAILED);
                    }
                });
    }

    /**
     * 地理编码：地名 -> 坐标列表
     */
    public void getFromLocationNameAsyn(GeocodeQuery query) {
        geocoder(context).getFromLocationName(query.getLocationName(), MAX_RESULTS,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
                        for (Address address : addresses) {
                            LatLonPoint point = new LatLonPoint(address.getLatitude(), address.getLongitude());
                            // The postal code stands in for adcode here, whereas AMap's adcode is
                            // an administrative-division code, so the values differ in kind.
                            String adcode = address.getPostalCode() != null ? address.getPostalCode() : "";
                            list.add(new GeocodeAddress(point, adcode));
                        }
                        postGeocode(new GeocodeResult(list), CODE_SUCCESS);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        postGeocode(null, CODE_FAILED);
                    }
                });
    }

    private void postRegeocode(final RegeocodeResult result, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, code);
                }
            }
        });
    }

    private void postGeocode(final GeocodeResult result, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGeocodeSearched(result, code);
                }
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode);

        void onGeocodeSearched(GeocodeResult geocodeResult, int rCode);
    }
}
