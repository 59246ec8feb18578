/*
 * Reports whether location is enabled, as the given LocationManager reports it.
 */
package com.opera.max.web;

import android.location.LocationManager;

public abstract class LocationUtils {
    public static boolean isLocationOn(LocationManager manager) {
        return manager.isLocationEnabled();
    }
}
