// Stand-in for the maker's licence service ("组件鉴权"), which can't be had here.
// It grants no licence: every app is refused, so the library's gate stays closed.
package com.ralreno.appdev.licence;

public final class LicenceService {

    /**
     * Whether the app with this package name holds a licence: never, here.
     */
    public static boolean isLicensed(String packageName) {
        return false;
    }
}
