/*
 * Answers the three checks a BLE scan needs: whether this Android level needs location at all,
 * whether either location permission is granted, and whether a GPS or network provider is on.
 * Every call reads the current state, and nothing is cached, so a permission granted or a provider
 * switched on is seen at the next call.
 */
package com.evnelor.app.blemulti.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/**
 * From Android 6 until Android 12, a BLE scan finds nothing without the location permission and
 * the location service turned on.
 */
public class LocationServicesStatus {
    private final Context context;
    private final LocationManager locationManager;

    public LocationServicesStatus(Context context, LocationManager locationManager) {
        this.context = context;
        this.locationManager = locationManager;
    }

    /**
     * M is API 23 and S is API 31, so levels 23 to 30 give true.
     */
    public boolean isLocationProviderRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    public boolean isLocationPermissionApproved() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLocationProviderEnabled() {
        // A null manager counts as disabled.
        return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
