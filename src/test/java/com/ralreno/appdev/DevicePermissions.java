package com.ralreno.appdev;

import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * As on a device, PackageManager.checkPermission answers the app's runtime grants (Robolectric
 * otherwise grants the app every permission its manifest asks for there). Set in
 * robolectric.properties, so every test runs in the same sandbox.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePermissions extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected int checkPermission(String permission, String packageName) {
        return RuntimeEnvironment.getApplication().checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
