/*
 * Sends analytics events through the AppsFlyer SDK. Each track method builds a fresh HashMap of
 * attributes keyed by the private constants. It passes that map, an event name and the caller's
 * Context to AppsFlyerLib.getInstance().trackEvent. The public constants are the values callers
 * are meant to pass as sonar type, sonar function, pin type or login method, though the methods
 * accept any string without checking it.
 */
package com.velnevel.fishhunter.utils;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerUtils {

    //sonar
    public static final String AF_SONAR_FUNCTION_FISHING = "fishing";
    public static final String AF_SONAR_FUNCTION_ICE_FISHING = "ice_fishing";
    public static final String AF_SONAR_FUNCTION_BATHYMETRIC_MAPS = "bathymetric_maps";
    public static final String AF_SONAR_FUNCTION_3D_FISHING = "3d_fishing";
    public static final String AF_SONAR_FUNCTION_3D_STRUCTURE_MAPS = "3d_structure_maps";
    public static final String AF_SONAR_FUNCTION_DIRECTIONAL_CASTING = "directional_casting";

    public static final String AF_SONAR_TYPE_MILITARY = "military";
    public static final String AF_SONAR_TYPE_3D = "3d";
    public static final String AF_SONAR_TYPE_PRO = "pro";

    //pin
    public static final String AF_PIN_TYPE_CATCH = "catch";
    public static final String AF_PIN_TYPE_PIN = "pin";

    //full event
    private static final String AF_SONAR_TYPE = "sonar_type";
    private static final String AF_SONAR_FUNCTION = "sonar_function";
    private static final String AF_PIN_TYPE = "pin_type";
    private static final String AF_LONGITUDE = "longitude";
    private static final String AF_LATITUDE = "latitude";

    //event names
    private static final String AF_SONAR_USAGE = "fishhunter_sonar_usage";
    private static final String AF_MAP_USAGE = "fishhunter_map_usage";
    private static final String AF_UPLOAD = "fishhunter_upload";
    private static final String AF_LOGIN = "fishhunter_login";
    private static final String AF_SIGNUP = "fishhunter_signup";
    private static final String AF_MAIN_MAP_SWITCH_EVENT = "map_switch_event";
    private static final String AF_MAIN_MAP_TYPE = "Map Type";
    private static final String AF_MAIN_MAP_TYPE_STREET_VIEW = "Maps street view";
    private static final String AF_MAIN_MAP_TYPE_SATELLITE_VIEW = "Maps satellite view";
    private static final String AF_MAIN_MAP_TYPE_BATHYMETRU_VIEW = "Maps bathymetry view";

    //detailed events
    private static final String AF_LOGIN_METHOD = "login_method";
    private static final String AF_SIGNUP_METHOD = "signup_method";

    //login and signup methods
    public static final String AF_FACEBOOK = "facebook";
    public static final String AF_EMAIL = "email";

    /**
     * Sends the map-usage event with an empty attribute map, so only the event name and context
     * are reported.
     */
    public static void trackMapUsageEvent(Context c){
        Map<String, Object> eventMap = new HashMap<String, Object>();

        AppsFlyerLib.getInstance().trackEvent(c,AF_MAP_USAGE, eventMap);
    }

    /**
     * Both values go into the map as given, including null, which HashMap accepts. Passing the
     * public AF_SONAR_TYPE_* and AF_SONAR_FUNCTION_* constants keeps the reported values
     * consistent.
     */
    public static void trackSonarUsageEvent(Context c, String sonarType, String sonarFunction){
        Map<String, Object> eventMap = new HashMap<String, Object>();

        eventMap.put(AF_SONAR_TYPE, sonarType);
        eventMap.put(AF_SONAR_FUNCTION, sonarFunction);
        AppsFlyerLib.getInstance().trackEvent(c,AF_SONAR_USAGE, eventMap);
    }

    /**
     * Latitude and longitude are autoboxed to Double in the map. The type is expected to be
     * AF_PIN_TYPE_CATCH or AF_PIN_TYPE_PIN.
     */
    public static void trackUploadEvent(Context c, String type, double latitude, double longitude){
        Map<String, Object> eventMap = new HashMap<String, Object>();

        eventMap.put(AF_PIN_TYPE, type);
        eventMap.put(AF_LATITUDE, latitude);
        eventMap.put(AF_LONGITUDE, longitude);
        AppsFlyerLib.getInstance().trackEvent(c,AF_UPLOAD, eventMap);
    }

    /**
     * The method is expected to be AF_FACEBOOK or AF_EMAIL; login and signup use separate
     * attribute keys and event names even though they take the same values.
     */
    public static void trackLoginEvent(Context c, String method){
        Map<String, Object> eventMap = new HashMap<String, Object>();

        eventMap.put(AF_LOGIN_METHOD, method);
        AppsFlyerLib.getInstance().trackEvent(c,AF_LOGIN, eventMap);
    }

    public static void trackSignupEvent(Context c, String method){
        Map<String, Object> eventMap = new HashMap<String, Object>();

        eventMap.put(AF_SIGNUP_METHOD, method);
        AppsFlyerLib.getInstance().trackEvent(c,AF_SIGNUP, eventMap);
    }

    /**
     * Maps the selected index 0, 1 or 2 to the street, satellite or bathymetry label under the Map
     * Type key. Any other index matches no case, so the event is still sent but with an empty map.
     */
    public static void trackMainMapSwitchEvent(Context c, int itemSelected){
        Map<String, Object> eventMap = new HashMap<String, Object>();

        switch (itemSelected) {
            case 0:
                eventMap.put(AF_MAIN_MAP_TYPE, AF_MAIN_MAP_TYPE_STREET_VIEW);
                break;
            case 1:
                eventMap.put(AF_MAIN_MAP_TYPE, AF_MAIN_MAP_TYPE_SATELLITE_VIEW);
                break;
            case 2:
                eventMap.put(AF_MAIN_MAP_TYPE, AF_MAIN_MAP_TYPE_BATHYMETRU_VIEW);
                break;
        }

        AppsFlyerLib.getInstance().trackEvent(c,AF_MAIN_MAP_SWITCH_EVENT, eventMap);
    }
}
