/*
 * Reverse-geocodes a latitude and longitude through the platform Geocoder, asking for at most one
 * address; the list may be empty, and any IOException from the lookup reaches the caller.
 */
package com.velnevel.fishhunter.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

public class GeoUtil {
    public static List<Address> getAddress(Context context, double lat, double lng) throws IOException {
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
        return addresses;
    }
}
