/*
 * Model filled by Gson from a geocoding response, mapping the "address_components" key to a map of
 * component objects. Each of the three public getters scans the map's values in iteration order
 * and returns a name from the first component whose types map holds "locality" or "country". If no
 * component matches, the getter returns null.
 */
package com.velnevel.fishhunter.data;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class GoogleGeoMapObject {
    @SerializedName("address_components")
    private HashMap<String, AddressComponentObject> addressComponentMap;

    public GoogleGeoMapObject() {
    }

    public String getLocality() {
        // Requires addressComponentMap to be non-null. Iteration order of HashMap values is
        // unspecified, so when several components match, which one is returned is not fixed.
        for (AddressComponentObject addressComponentObject : addressComponentMap.values()) {
            if (addressComponentObject.getLocality() != null) {
                return addressComponentObject.getLocality();
            }
        }
        return null;
    }

    public String getCountry() {
        for (AddressComponentObject addressComponentObject : addressComponentMap.values()) {
            if (addressComponentObject.getCountry() != null) {
                return addressComponentObject.getCountry();
            }
        }
        return null;
    }

    public String getCountryShortName() {
        for (AddressComponentObject addressComponentObject : addressComponentMap.values()) {
            // The match test uses getCountry, so this returns the short name of the first
            // component typed "country".
            if (addressComponentObject.getCountry() != null) {
                return addressComponentObject.getCountryShortName();
            }
        }
        return null;
    }

    private class AddressComponentObject {
        @SerializedName("long_name")
        private String longName;

        @SerializedName("short_name")
        private String shortName;

        @SerializedName("types")
        private HashMap<String, String> typesMap;

        String getLocality() {
            // containsValue searches the map's values, not its keys, for the type string.
            if (typesMap.containsValue("locality")) {
                return longName;
            }
            return null;
        }

        String getCountry() {
            if (typesMap.containsValue("country")) {
                return longName;
            }
            return null;
        }

        String getCountryShortName() {
            if (typesMap.containsValue("country")) {
                return shortName;
            }
            return null;
        }
    }
}
