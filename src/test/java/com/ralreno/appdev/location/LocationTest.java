/*
 * Robolectric tests of AmpGeoLocation and the Location bridge against a shadowed LocationManager
 * and geocoder. Each test starts with location and the GPS provider on, and the geocoder answering
 * one Beijing address. Fixes are fed through fix(), and every callback appends a string to one
 * answers list, which is compared in order. Several tests also check that no location listener is
 * left registered after a one-shot request.
 */
package com.ralreno.appdev.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.provider.Settings;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.ralreno.appdev.HostTest;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.callback.CommonDoubleDataChangeListener;
import com.ralreno.appdev.common.callback.CommonThreeDataChangeListener;
import com.ralreno.appdev.example.ExampleHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LocationTest extends HostTest {
    private static final String BEIJING = "北京市东城区东长安街";
    private final List<String> answers = new ArrayList<>();
    private LocationManager locationManager;
    /**
     * Grows by ten seconds with each simulated fix, so every fix looks newer than the last to
     * clients that filter by update interval.
     */
    private long fixNanos = 0;

    @Before
    public void device() {
        locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every geocoder query answers this place until a test replaces the list through places().
        places(place(BEIJING, 39.908, 116.397));
    }

    @Test
    public void authorizeAsksForThePermissionAndOpensTheSettingsWhenLocationIsOff() {
        AmpGeoLocation geo = new AmpGeoLocation();
        geo.authorize(host, booleans());
        // With location on, granting the permission answers true at once.
        answerPermissions(host, true);
        assertEquals("[true]", answers.toString());

        // location off: the settings open, the answer comes when the page's screen starts again
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // With both providers off, authorize must open the location settings page and hold its
        // answer.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        geo.authorize(controller.get(), booleans());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(controller.get()).getAction());
        assertEquals("[true]", answers.toString());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Restarting the activity stands in for returning from settings; the network provider is
        // now on, so the held answer arrives as true.
        controller.pause().stop().restart().start().resume();
        assertEquals("[true, true]", answers.toString());

        // the permission refused: the page hears so
        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        geo.authorize(host, booleans());
        answerPermissions(host, false);
        assertEquals("[true, true, false]", answers.toString());
    }

    @Test
    public void getReportsOneFixWithItsAddressAndStops() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new AmpGeoLocation().get(host, results());
        fix(39.908, 116.397);
        assertEquals("[39.908 116.397 " + BEIJING + "]", answers.toString());
        // After its single fix, get must remove its update listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void getReportsAFailedFixAsNoResult() {
        // without the location permission the SDK answers an error, not a fix
        new AmpGeoLocation().get(host, results());
        // Without the permission no fix is delivered; the result is reported as null.
        idle();
        assertEquals("[null]", answers.toString());
    }

    @Test
    public void getCurrentLocationByTimeReportsEachFixOnceEvenWhenAskedAgain() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AmpGeoLocation geo = new AmpGeoLocation();
        // Asked twice before any fix, yet each fix must be reported only once, not once per
        // request.
        geo.getCurrentLocationByTime(host, 5000, results());
        geo.getCurrentLocationByTime(host, 5000, results());
        fix(39.908, 116.397);
        // The geocoder is switched between fixes, so the second fix must resolve to the second
        // address.
        places(place("上海市黄浦区中山东一路", 31.23, 121.473));
        fix(31.23, 121.473);
        assertEquals("[39.908 116.397 " + BEIJING + ", 31.23 121.473 上海市黄浦区中山东一路]", answers.toString());
    }

    @Test
    public void getGdAddressAsksForLocationThenSendsThePageTheThreeValues() {
        Location bridge = bridge("Location");
        bridge.getGDAddress("onAddress", "onFail");
        answerPermissions(host, false);
        // A refusal runs the failure function with no arguments.
        assertEquals("onFail();", lastScript());
        bridge.getGDAddress("onAddress", "onFail");
        answerPermissions(host, true);
        fix(39.908, 116.397);
        // Success runs the success function with latitude, longitude and address as quoted
        // strings, then stops locating.
        assertEquals("onAddress(\"39.908\",\"116.397\",\"" + BEIJING + "\");", lastScript());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void getLatlonAnswersTheCoordinatesAndToastsAnUnknownPlace() {
        // The name is padded with spaces; the geocoder answers the same place whatever it is
        // asked.
        AmpGeoLocation.getLatlon(host, " 天安门 ", new CommonDoubleDataChangeListener<Double, Double>() {
            @Override
            public void onChange(Double latitude, Double longitude) {
                answers.add(latitude + " " + longitude);
            }
        });
        idle();
        assertEquals("[39.908 116.397]", answers.toString());
        // A found place must show no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        places();
        // With an empty geocoder list, an unknown name must show the toast even when the listener
        // is null.
        AmpGeoLocation.getLatlon(host, "没有的地方", null);
        idle();
        assertEquals("地名出错", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getAddressWithLatlngAnswersTheFormattedAddressOrNothing() {
        // Longitude comes before latitude in this call.
        AmpGeoLocation.getAddressWithLatlng(host, "116.397", "39.908", strings());
        idle();
        places();
        AmpGeoLocation.getAddressWithLatlng(host, "116.397", "39.908", strings());
        idle();
        // With no places the listener gets an empty string, not null.
        assertEquals("[" + BEIJING + ", ]", answers.toString());
    }

    @Test
    public void getDistanceWithGaodeGivesTheMetresBetweenTwoPlaces() {
        String metres = AmpGeoLocation.getDistanceWithGaode(host, 116.397, 39.908, 121.473, 31.23);
        float[] expected = new float[1];
        android.location.Location.distanceBetween(39.908, 116.397, 31.23, 121.473, expected);
        // Checked against the platform's own distance calculation, within 0.5 percent of it.
        assertEquals(expected[0], Double.parseDouble(metres), expected[0] * 0.005);
    }

    @Test
    public void getAddressLocatesOnceAnswersTheFixAndStops() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // its client is kept in a static field: start from none, as in a fresh app
        ReflectionHelpers.setStaticField(AmpGeoLocation.class, "mLocationClient", null);
        AmpGeoLocation.getAddress(host, new CommonThreeDataChangeListener<Double, Double, String>() {
            @Override
            public void onChange(Double latitude, Double longitude, String address) {
                answers.add(latitude + " " + longitude + " " + address);
            }
        });
        // Exactly one update listener is registered while waiting for the fix.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        fix(39.908, 116.397);
        assertEquals("[39.908 116.397 " + BEIJING + "]", answers.toString());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /** A GPS fix on the device; each comes 10 s after the last, past the clients' intervals */
    private void fix(double latitude, double longitude) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Ten seconds of elapsed time per fix, so no client drops a fix as coming too soon.
        fixNanos += TimeUnit.SECONDS.toNanos(10);
        location.setElapsedRealtimeNanos(fixNanos);
        shadowOf(locationManager).simulateLocation(location);
        // Runs the main looper so the location callbacks and geocoding finish before the caller
        // checks the answers.
        idle();
    }

    /** What the device's geocoder answers, for any place or coordinates */
    private void places(Address... addresses) {
        // Replaces the shadow geocoder's answer; an empty call makes every lookup find nothing.
        shadowOf(GeocodeSearch.geocoder(host)).setFromLocation(Arrays.asList(addresses));
    }

    private static Address place(String line, double latitude, double longitude) {
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    private CommonDataChangeListener<Boolean> booleans() {
        return new CommonDataChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean data) {
                answers.add(String.valueOf(data));
            }
        };
    }

    private CommonDataChangeListener<String> strings() {
        return new CommonDataChangeListener<String>() {
            @Override
            public void onChange(String data) {
                answers.add(data);
            }
        };
    }

    private CommonDataChangeListener<LocationResult> results() {
        return new CommonDataChangeListener<LocationResult>() {
            @Override
            public void onChange(LocationResult result) {
                // A null result is recorded as the word null; otherwise as latitude, longitude and
                // address separated by spaces.
                answers.add(result == null ? "null" : result.latitude + " " + result.longitude + " " + result.address);
            }
        };
    }
}
