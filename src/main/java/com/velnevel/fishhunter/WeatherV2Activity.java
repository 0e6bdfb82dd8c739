/*
 * Shows today's weather and a five-day forecast for a location kept in the shared static
 * AppInstanceData, and lets the user choose that location by search or GPS. Work is handed to
 * intent services and LocationServices, whose answers come back as app-wide broadcasts; one
 * receiver, registered in onResume and removed in onPause, routes them through
 * performBroadcastAction. A chosen point first gets a name lookup, then a
 * WEATHER_LOCATION_VALID_LOCATION_FOUND broadcast that this activity also receives itself, which
 * stores the location and starts the weather request. The DID_GET_WEATHER_TEMPERATURES reply
 * redraws the screen from AppInstanceData.weatherInfoArrayList, loading each day's icon on an
 * AsyncTask.
 */
package com.velnevel.fishhunter;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.WeatherInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.SearchOnWeatherFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.map.LocationServices;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WeatherV2Activity extends FragmentActivity {

    /**
     * Doubles as the log tag and as the CALLING_ENTITY id sent with name lookups and alert
     * dialogs, so replies on the shared broadcast can be matched to this activity by comparing
     * against it.
     */
    private final String TAG = this.getClass().getSimpleName();
    private boolean isDeviceTablet;

    private SearchOnWeatherFragment weatherLocationFragment;
    private LocationServices locationServices;
    /**
     * Set only after a GPS request is actually started; cleared on a location update, a timeout,
     * or stopUpdatingLocation. While set, another tap on the current-location button only shows a
     * toast.
     */
    private boolean isBusyGettingLocation;
    /**
     * Coordinates of the pending name lookup; getLocationName sends them and the
     * NAME_FOR_LOCATION_FOUND handler reads them again to relay the point, so they must not change
     * between those two steps.
     */
    private float currentLat;
    private float currentLon;
    private AlertFloatingFragment alertFloatingFragment;
    /**
     * Becomes true once updateScreenValue sees a non-null forecast list;
     * checkForValidLocationAndUpdate then only redraws from the cached list instead of calling the
     * server. Reset to false when a new location is accepted, so the next update fetches.
     */
    private boolean didGetValidWeatherData = false;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the location permission reply.
     */
    private final static int LOCATION_PERMISSION_REQUEST = 2000;

    /**
     * Replaced by a new instance on every registerReceiver call; unregisterReceiver passes
     * whichever instance was created last.
     */
    protected BroadcastReceiver mReceiver;

    private TextView titleTextView;
    private TextView subTitleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    private RelativeLayout moonCycleButtonRelativeLayout;
    private ImageView moonCycleImageView;
    private ImageView weatherActivityTodayWeatherImageView;
    private TextView weatherActivityTodayDateTextView;
    private TextView weatherActivityTodayResultTemperatureTextView;
    private TextView weatherActivityTodayResultWindSpeedInfoTextView;
    private TextView weatherActivityTodayResultCompassInfoTextView;
    private TextView weatherActivityTodayResultHumidityInfoTextView;

    private TextView weatherActivityDayOneTitleTextView;
    private TextView weatherActivityDayTwoTitleTextView;
    private TextView weatherActivityDayThreeTitleTextView;
    private TextView weatherActivityDayFourTitleTextView;
    private TextView weatherActivityDayFiveTitleTextView;

    private ImageView weatherActivityDayOneWeatherImageView;
    private ImageView weatherActivityDayTwoWeatherImageView;
    private ImageView weatherActivityDayThreeWeatherImageView;
    private ImageView weatherActivityDayFourWeatherImageView;
    private ImageView weatherActivityDayFiveWeatherImageView;

    private TextView weatherActivityDayOneTemperatureTextView;
    private TextView weatherActivityDayTwoTemperatureTextView;
    private TextView weatherActivityDayThreeTemperatureTextView;
    private TextView weatherActivityDayFourTemperatureTextView;
    private TextView weatherActivityDayFiveTemperatureTextView;

    private ProgressBar weatherV2ProgressBar;
    private RelativeLayout weatherActivityChangeLocationButtonRelativeLayout;
    private RelativeLayout weatherActivityCurrentLocationButtonRelativeLayout;

    /**
     * Picks one of four layouts from device type and orientation, then binds the views; weather
     * data is not loaded here but in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        int orientation = getResources().getConfiguration().orientation;

        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(getApplicationContext());

        // Only portrait and landscape select a layout; any other orientation value sets no content
        // view before the views are looked up.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {

            if(isDeviceTablet) {
                setContentView(R.layout.activity_weather_tablet_v2);
            }
            else {
                setContentView(R.layout.activity_weather_v2);
            }
        }
        else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if(isDeviceTablet) {
                setContentView(R.layout.activity_weather_tablet_v2_land);
            }
            else {
                setContentView(R.layout.activity_weather_v2_land);
            }
        }

        createControlReferences();
    }

    /**
     * Looks up every view and wires the listeners. It is called again after setContentView in
     * onConfigurationChanged because the fields would otherwise still point at views of the
     * replaced layout.
     */
    private void createControlReferences() {

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(getResources().getString(R.string.weather));

        subTitleTextView = (TextView) findViewById(R.id.subTitleTextView);
        // Placeholder subtitle; checkForValidLocationAndUpdate or a later update replaces it with
        // the location name.
        subTitleTextView.setText(getResources().getString(R.string.unknown));

        backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);

        backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        moonCycleButtonRelativeLayout = (RelativeLayout) findViewById(R.id.moonCycleButtonRelativeLayout);
        moonCycleButtonRelativeLayout.setVisibility(View.VISIBLE);

        moonCycleImageView = (ImageView) findViewById(R.id.moonCycleImageView);
        // Serves two purposes: while the search fragment is open a tap only closes it; otherwise
        // GPS updates are stopped and the moon cycle screen is opened.
        moonCycleImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {

                if (weatherLocationFragment!=null){
                    dismissSearchOnWeatherFragment();
                }
                else{
                    stopUpdatingLocation();
                    Intent intent = new Intent(WeatherV2Activity.this, MoonCycleActivityV2.class);
                    startActivity(intent);
                }
                return false;
            }
        });

        weatherActivityTodayWeatherImageView = (ImageView) findViewById(R.id.weatherActivityTodayWeatherImageView);
        weatherActivityTodayDateTextView = (TextView) findViewById(R.id.weatherActivityTodayDateTextView);
        weatherActivityTodayResultTemperatureTextView = (TextView) findViewById(R.id.weatherActivityTodayResultTemperatureTextView);
        weatherActivityTodayResultWindSpeedInfoTextView = (TextView) findViewById(R.id.weatherActivityTodayResultWindSpeedInfoTextView);
        weatherActivityTodayResultCompassInfoTextView = (TextView) findViewById(R.id.weatherActivityTodayResultCompassInfoTextView);
        weatherActivityTodayResultHumidityInfoTextView = (TextView) findViewById(R.id.weatherActivityTodayResultHumidityInfoTextView);

        weatherActivityDayOneTitleTextView = (TextView) findViewById(R.id.weatherActivityDayOneTitleTextView);
        weatherActivityDayTwoTitleTextView = (TextView) findViewById(R.id.weatherActivityDayTwoTitleTextView);
        weatherActivityDayThreeTitleTextView = (TextView) findViewById(R.id.weatherActivityDayThreeTitleTextView);
        weatherActivityDayFourTitleTextView = (TextView) findViewById(R.id.weatherActivityDayFourTitleTextView);
        weatherActivityDayFiveTitleTextView = (TextView) findViewById(R.id.weatherActivityDayFiveTitleTextView);

        weatherActivityDayOneWeatherImageView = (ImageView) findViewById(R.id.weatherActivityDayOneWeatherImageView);
        weatherActivityDayTwoWeatherImageView = (ImageView) findViewById(R.id.weatherActivityDayTwoWeatherImageView);
        weatherActivityDayThreeWeatherImageView = (ImageView) findViewById(R.id.weatherActivityDayThreeWeatherImageView);
        weatherActivityDayFourWeatherImageView = (ImageView) findViewById(R.id.weatherActivityDayFourWeatherImageView);
        weatherActivityDayFiveWeatherImageView = (ImageView) findViewById(R.id.weatherActivityDayFiveWeatherImageView);

        weatherActivityDayOneTemperatureTextView = (TextView) findViewById(R.id.weatherActivityDayOneTemperatureTextView);
        weatherActivityDayTwoTemperatureTextView = (TextView) findViewById(R.id.weatherActivityDayTwoTemperatureTextView);
        weatherActivityDayThreeTemperatureTextView = (TextView) findViewById(R.id.weatherActivityDayThreeTemperatureTextView);
        weatherActivityDayFourTemperatureTextView = (TextView) findViewById(R.id.weatherActivityDayFourTemperatureTextView);
        weatherActivityDayFiveTemperatureTextView = (TextView) findViewById(R.id.weatherActivityDayFiveTemperatureTextView);

        // Opens the location search fragment; the current-location button below starts a GPS fix
        // instead.
        weatherActivityChangeLocationButtonRelativeLayout = (RelativeLayout) findViewById(R.id.weatherActivityChangeLocationButtonRelativeLayout);
        weatherActivityChangeLocationButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressSearchButton();
            }
        });

        weatherActivityCurrentLocationButtonRelativeLayout = (RelativeLayout) findViewById(R.id.weatherActivityCurrentLocationButtonRelativeLayout);
        weatherActivityCurrentLocationButtonRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                didPressCurrentLocation();
            }
        });

        weatherV2ProgressBar = (ProgressBar) findViewById(R.id.weatherV2ProgressBar);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // DID PRESS
    /////////////////////////////////////////////////////////////////////////////////

    private void didPressSearchButton() {

        // Without a connection this shows the no-connection alert and opens nothing.
        if (checkForValidConnection(true)){

            // Removes any open alert so it cannot sit over the search fragment.
            dismissAllFragments();

            // Adds the fragment only if none is tracked, so repeated taps never stack copies;
            // dismissSearchOnWeatherFragment nulls the field to allow reopening.
            if (weatherLocationFragment==null){
                weatherLocationFragment = new SearchOnWeatherFragment();

                FragmentManager fragmentManager = this.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.weatherActivityMainRelativeLayout, weatherLocationFragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Starts a one-shot GPS fix, and is re-entered from onRequestPermissionsResult once permission
     * is granted. Its result arrives later as a LOCATION_SERVICES broadcast with the mapType
     * "MY_CURRENT_LOCATION", handled in performBroadcastAction.
     */
    private void didPressCurrentLocation(){

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // we don't have enough permissions, need to ask system for permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
        else{

            // we have enough permissions, can call the LocationServices

            if (isBusyGettingLocation){
                NewCommonFunctions.showCenterToast(this, getResources().getString(R.string.busy_getting_location), Toast.LENGTH_LONG);
            }
            else{

                // Created once and reused; the "MY_CURRENT_LOCATION" tag is the mapType the
                // location broadcasts carry and the receiver filters on.
                if (locationServices==null){
                    locationServices = new LocationServices(this, "MY_CURRENT_LOCATION");
                }

                if (checkForValidConnection(true)){

                    if (locationServices.checkIfLocationEnabled(this)){

                        // Marked busy even when the manager is already updating, in which case no
                        // new request starts and the progress bar is not shown again.
                        isBusyGettingLocation = true;

                        if (!locationServices.checkIfLocationManagerIsUpdating()){
                            // A fix that does not arrive within 20 * 1000 ms is answered with a
                            // LOCATION_UPDATE_TIMEOUT result instead of a location.
                            locationServices.toggleLocationUpdates(true, 20*1000); // 20 seconds
                            weatherV2ProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the location request code is handled. A denial, or an empty result array when the
     * request is cancelled, does nothing, so the user must tap the button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        switch (requestCode){

            case LOCATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                    // retry what the user wanted now that the location permission was granted
                    didPressCurrentLocation();
                }
                break;
            }
        }
    }

    /**
     * Public so other parts of the flow can stop GPS work; it always clears the busy flag and
     * hides the progress bar, even when no LocationServices exists or no updates are running.
     */
    public void stopUpdatingLocation(){

        isBusyGettingLocation = false;

        if (locationServices!=null){
            if (locationServices.checkIfLocationEnabled(this)){
                if (locationServices.checkIfLocationManagerIsUpdating()){
                    locationServices.toggleLocationUpdates(false, 50);
                }
            }
        }

        weatherV2ProgressBar.setVisibility(View.INVISIBLE);
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // UPDATE SCREEN VALUES
    /////////////////////////////////////////////////////////////////////////////////
    
    private String convertDegToString(int deg){

        // The meteorological degrees  are used to define the wind direction, and mean:
        // 0° (360°) = North (N)
        // 90° = East (E)
        // 180° = South (S)
        // 270° = West (W)

        if (deg>45 && deg<135){
            // Maps a wind bearing in degrees onto four sectors: above 45 and below 135 is east,
            // 135 up to 224 south, 225 up to 314 west, and everything else north. For example 45
            // and 315 both fall to north, 135 gives south and 270 gives west; negative values or
            // values above 360 also end in north.
            return getResources().getString(R.string.weather_east);
        }
        else if (deg>=135 && deg<225){
            return getResources().getString(R.string.weather_south);
        }
        else if (deg>=225 && deg<315){
            return getResources().getString(R.string.weather_west);
        }
        else{
            return getResources().getString(R.string.weather_north);
        }
    }

    /**
     * Turns the English short day name produced by the "E" pattern into a localized string
     * resource; it only works because that formatter is fixed to Locale.ENGLISH.
     */
    private String getDayOfWeekString(String abbreviationString){

        // Any abbreviation outside the seven English ones leaves this empty string as the result.
        String dayOfWeekString = "";

        if (abbreviationString.equals("Sun")){
            dayOfWeekString = getResources().getString(R.string.day_of_week_sun);
        }
        else if(abbreviationString.equals("Mon")){
            dayOfWeekString = getResources().getString(R.string.day_of_week_mon);
        }
        else if(abbreviationString.equals("Tue")){
            dayOfWeekString = getResources().getString(R.string.day_of_week_tue);
        }
        else if(abbreviationString.equals("Wed")){
            dayOfWeekString = getResources().getString(R.string.day_of_week_wed);
        }
        else if(abbreviationString.equals("Thu")){
            dayOfWeekString = getResources().getString(R.string.day_of_week_thu);
        }
        else if(abbreviationString.equals("Fri")){
            dayOfWeekString = getResources().getString(R.string.day_of_week_fri);
        }
        else if(abbreviationString.equals("Sat")){
            dayOfWeekString = getResources().getString(R.string.day_of_week_sat);
        }

        return dayOfWeekString;
    }
    
    /**
     * Fills the date and five day titles, then the values from
     * AppInstanceData.weatherInfoArrayList: entry 0 fills today's panel and entries 1 to 5 fill
     * day one to day five. Each filled slot also starts its own image download.
     */
    private void updateScreenValue() {
        
        // Uses English month and weekday names whatever the device locale, e.g. "Tuesday, Mar 05".
        SimpleDateFormat postFormatter = new SimpleDateFormat("EEEE, MMM dd", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        String todayString = postFormatter.format(calendar.getTime());
        weatherActivityTodayDateTextView.setText(todayString);

        SimpleDateFormat weekdayFormatter = new SimpleDateFormat("E", Locale.ENGLISH);
        ArrayList<TextView> dailyTitleTextViewArrayList = new ArrayList<>();
        dailyTitleTextViewArrayList.add(weatherActivityDayOneTitleTextView);
        dailyTitleTextViewArrayList.add(weatherActivityDayTwoTitleTextView);
        dailyTitleTextViewArrayList.add(weatherActivityDayThreeTitleTextView);
        dailyTitleTextViewArrayList.add(weatherActivityDayFourTitleTextView);
        dailyTitleTextViewArrayList.add(weatherActivityDayFiveTitleTextView);

        // The calendar is moved forward one day before each format, so the titles show tomorrow
        // through five days ahead while today stays on the date line above.
        for (int i=0; i<5; i++){

            TextView dailyTitleTextView = dailyTitleTextViewArrayList.get(i);
            calendar.add(Calendar.DAY_OF_WEEK, 1);
            String dayOfWeek = weekdayFormatter.format(calendar.getTime());
            dailyTitleTextView.setText(getDayOfWeekString(dayOfWeek));
        }

        // A null list means no forecast yet and leaves the value views untouched; an empty list
        // still counts as valid data but fills nothing.
        if (AppInstanceData.weatherInfoArrayList != null){

            didGetValidWeatherData = true;

            if (AppInstanceData.weatherInfoArrayList.size() > 0){
                
                WeatherInfo weatherInfo = AppInstanceData.weatherInfoArrayList.get(0);

                // Temperatures are kept in Celsius and rounded to whole degrees, e.g. minTemp 12.4
                // and maxTemp 18.6 give "12/19℃".
                String minMaxTempString = String.format("%.0f", (weatherInfo.minTemp)) + "/" +
                        String.format("%.0f", weatherInfo.maxTemp) + "\u2103";

                // Speed is shown as a whole number with a " KM" suffix in metric mode.
                String windSpeedString = String.format("%.0f", (weatherInfo.speed)) + " KM";

                weatherActivityTodayResultCompassInfoTextView.setText(convertDegToString(weatherInfo.deg));
                // The cloud value is what this percentage view shows.
                weatherActivityTodayResultHumidityInfoTextView.setText(String.format("%.0f", (weatherInfo.clouds)) + " %");

                // In imperial mode both temperatures and the speed are converted and replace the
                // metric strings; the speed keeps one decimal and a " MILE" suffix.
                if (!AppInstanceData.isMetric){

                    float minFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.minTemp);
                    float maxFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.maxTemp);

                    minMaxTempString = String.format("%.0f", (minFahrenheitTemp)) + "/" +
                            String.format("%.0f", maxFahrenheitTemp) + "\u2109";

                    float milesPerHourSpeed = NewCommonFunctions.convertKilometersToMiles((float) weatherInfo.speed);
                    windSpeedString = String.format("%.1f", milesPerHourSpeed) + " MILE";
                }

                weatherActivityTodayResultTemperatureTextView.setText(minMaxTempString);
                weatherActivityTodayResultWindSpeedInfoTextView.setText(windSpeedString);

                // The download finishes later on the main thread through onPostExecute, so the
                // icon may appear after the text.
                new GetWeatherImageAsyncTask(weatherActivityTodayWeatherImageView, weatherInfo.dailyWeatherImageUrlString).execute();
            }

            // The same pattern repeats for each forecast slot; each block runs only if the list is
            // long enough, so a short list leaves later days with their old or empty values.
            if (AppInstanceData.weatherInfoArrayList.size() > 1){

                WeatherInfo weatherInfo = AppInstanceData.weatherInfoArrayList.get(1);

                String minMaxTempString = String.format("%.0f", (weatherInfo.minTemp)) + "/" +
                        String.format("%.0f", weatherInfo.maxTemp) + "\u2103";

                if (!AppInstanceData.isMetric){

                    float minFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.minTemp);
                    float maxFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.maxTemp);

                    minMaxTempString = String.format("%.0f", (minFahrenheitTemp)) + "/" +
                            String.format("%.0f", maxFahrenheitTemp) + "\u2109";
                }

                weatherActivityDayOneTemperatureTextView.setText(minMaxTempString);

                new GetWeatherImageAsyncTask(weatherActivityDayOneWeatherImageView, weatherInfo.dailyWeatherImageUrlString).execute();
            }

            if (AppInstanceData.weatherInfoArrayList.size() > 2){

                WeatherInfo weatherInfo = AppInstanceData.weatherInfoArrayList.get(2);

                String minMaxTempString = String.format("%.0f", (weatherInfo.minTemp)) + "/" +
                        String.format("%.0f", weatherInfo.maxTemp) + "\u2103";

                if (!AppInstanceData.isMetric){

                    float minFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.minTemp);
                    float maxFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.maxTemp);

                    minMaxTempString = String.format("%.0f", (minFahrenheitTemp)) + "/" +
                            String.format("%.0f", maxFahrenheitTemp) + "\u2109";
                }

                weatherActivityDayTwoTemperatureTextView.setText(minMaxTempString);

                new GetWeatherImageAsyncTask(weatherActivityDayTwoWeatherImageView, weatherInfo.dailyWeatherImageUrlString).execute();
            }
            
            if (AppInstanceData.weatherInfoArrayList.size() > 3){

                WeatherInfo weatherInfo = AppInstanceData.weatherInfoArrayList.get(3);

                String minMaxTempString = String.format("%.0f", (weatherInfo.minTemp)) + "/" +
                        String.format("%.0f", weatherInfo.maxTemp) + "\u2103";

                if (!AppInstanceData.isMetric){

                    float minFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.minTemp);
                    float maxFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.maxTemp);

                    minMaxTempString = String.format("%.0f", (minFahrenheitTemp)) + "/" +
                            String.format("%.0f", maxFahrenheitTemp) + "\u2109";
                }

                weatherActivityDayThreeTemperatureTextView.setText(minMaxTempString);

                new GetWeatherImageAsyncTask(weatherActivityDayThreeWeatherImageView, weatherInfo.dailyWeatherImageUrlString).execute();
            }

            if (AppInstanceData.weatherInfoArrayList.size() > 4){

                WeatherInfo weatherInfo = AppInstanceData.weatherInfoArrayList.get(4);

                String minMaxTempString = String.format("%.0f", (weatherInfo.minTemp)) + "/" +
                        String.format("%.0f", weatherInfo.maxTemp) + "\u2103";

                if (!AppInstanceData.isMetric){

                    float minFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.minTemp);
                    float maxFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.maxTemp);

                    minMaxTempString = String.format("%.0f", (minFahrenheitTemp)) + "/" +
                            String.format("%.0f", maxFahrenheitTemp) + "\u2109";
                }

                weatherActivityDayFourTemperatureTextView.setText(minMaxTempString);

                new GetWeatherImageAsyncTask(weatherActivityDayFourWeatherImageView, weatherInfo.dailyWeatherImageUrlString).execute();
            }

            // Index 5 feeds the fifth forecast day, so a list needs six entries to fill every
            // slot.
            if (AppInstanceData.weatherInfoArrayList.size() > 5){

                WeatherInfo weatherInfo = AppInstanceData.weatherInfoArrayList.get(5);

                String minMaxTempString = String.format("%.0f", (weatherInfo.minTemp)) + "/" +
                        String.format("%.0f", weatherInfo.maxTemp) + "\u2103";

                if (!AppInstanceData.isMetric){

                    float minFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.minTemp);
                    float maxFahrenheitTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float)weatherInfo.maxTemp);

                    minMaxTempString = String.format("%.0f", (minFahrenheitTemp)) + "/" +
                            String.format("%.0f", maxFahrenheitTemp) + "\u2109";
                }

                weatherActivityDayFiveTemperatureTextView.setText(minMaxTempString);

                new GetWeatherImageAsyncTask(weatherActivityDayFiveWeatherImageView, weatherInfo.dailyWeatherImageUrlString).execute();
            }
        }
    }

    /**
     * Shows the progress bar and asks the temperature service for data at this point; the
     * coordinates are narrowed to float for the "LAT" and "LON" extras. The bar is hidden again
     * when DID_GET_WEATHER_TEMPERATURES arrives.
     */
    private void getWeatherDataFromServer(LatLng location) {

        weatherV2ProgressBar.setVisibility(View.VISIBLE);

        Intent intent = new Intent(this, GetDataFromExternalServices.GetTemperatureForLocationIntentService.class);
        intent.putExtra("LAT", (float) location.latitude);
        intent.putExtra("LON", (float) location.longitude);
        startService(intent);
    }

    /**
     * Decides between redrawing cached data and requesting new data. With valid data it sets the
     * subtitle and redraws; otherwise it fetches for AppInstanceData.weatherLocation when there is
     * a connection, or asks the user to choose a location when none is set.
     */
    private void checkForValidLocationAndUpdate(){

        if (didGetValidWeatherData) {

            if (AppInstanceData.weatherLocation != null) {

                subTitleTextView.setText(AppInstanceData.weatherLocationName);
            } else {
                subTitleTextView.setText(getResources().getString(R.string.unknown_location));
            }

            updateScreenValue();
        }
        else{

            // No request is made without a connection; checkForValidConnection then shows the
            // alert and the subtitle keeps its previous text.
            if (AppInstanceData.weatherLocation != null) {

                if (checkForValidConnection(true)) {
                    subTitleTextView.setText(AppInstanceData.weatherLocationName);
                    getWeatherDataFromServer(AppInstanceData.weatherLocation);
                }
            } else {
                subTitleTextView.setText(getResources().getString(R.string.unknown_location));
                NewCommonFunctions.showCenterToast(this.getApplicationContext(),getResources().getString(R.string.you_must_choose_a_valid_location_for_weather_data), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Hides the keyboard before removing the fragment, then drops the reference so
     * didPressSearchButton and the back and moon handlers see it as closed.
     */
    private void dismissSearchOnWeatherFragment() {

        if (weatherLocationFragment!=null){
            weatherLocationFragment.dismissKeyboard();
            weatherLocationFragment.removeFragment();
            weatherLocationFragment = null;
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////
    // APP LIFECYCLE
    /////////////////////////////////////////////////////////////////////////////////

    private void didPressBackButton(){

        // Back first closes the search fragment if one is open; only a second press stops GPS
        // updates and leaves the screen.
        if (weatherLocationFragment !=null){
            dismissSearchOnWeatherFragment();
        }
        else{
            // let's close the location updates
            stopUpdatingLocation();
            super.onBackPressed();
        }
    }

    /**
     * Routes the system back key through the same logic as the on-screen back button.
     */
    @Override
    public void onBackPressed() {

        didPressBackButton();
    }

    @Override
    public void onStart(){

        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Weather Screen");
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Stops receiving broadcasts while paused, so replies from services that arrive in this gap
     * are missed; the shared data is saved and the foreground flag cleared.
     */
    @Override
    protected void onPause() {

        super.onPause();

        unregisterReceiver();
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;
    }

    /**
     * Resets or restores AppInstanceData before reading any of its fields, then registers the
     * receiver before any request that could broadcast back.
     */
    @Override
    protected void onResume(){

        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.loadAnonymousFishhunterImage(this);

        registerReceiver();

        super.onResume();

        // With no stored location, the device's last local coordinates become the weather location
        // and a name lookup starts; the lookup reply leads on to the weather request through the
        // broadcast flow.
        if (AppInstanceData.weatherLocation==null){

            AppInstanceData.weatherLocation = new LatLng(AppInstanceData.localLatitude, AppInstanceData.localLongtitude);

            // Stored so the NAME_FOR_LOCATION_FOUND handler can relay the same point it asked
            // about.
            currentLat = AppInstanceData.localLatitude;
            currentLon = AppInstanceData.localLongtitude;
            getLocationName();
        }
        else{
            checkForValidLocationAndUpdate();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // CONFIGURATION
    /////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Remembers whether a visible search fragment was open so it can be closed before the new
        // layout replaces its container and reopened afterwards.
        boolean didAlreadyHaveSearchBox = false;

        if (weatherLocationFragment != null){

            if (!weatherLocationFragment.isHidden()){

                dismissSearchOnWeatherFragment();
                didAlreadyHaveSearchBox = true;
            }
        }

        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

            if(isDeviceTablet) {
                setContentView(R.layout.activity_weather_tablet_v2);
            }
            else{
                setContentView(R.layout.activity_weather_v2);
            }
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if(isDeviceTablet) {
                setContentView(R.layout.activity_weather_tablet_v2_land);
            }
            else{
                setContentView(R.layout.activity_weather_v2_land);
            }
        }

        // The new layout has fresh views, so the references and listeners are rebuilt and the
        // subtitle returns to its placeholder until the next call fills it again.
        createControlReferences();

        // Reopening goes through didPressSearchButton, so it still needs a connection and any
        // alert is dismissed.
        if (didAlreadyHaveSearchBox){
            didPressSearchButton();
        }

        // With data already received this only redraws from the cached list rather than fetching
        // again.
        checkForValidLocationAndUpdate();
    }

    /////////////////////////////////////////////////////////////////////////////////
    // BROADCAST RECEIVER
    /////////////////////////////////////////////////////////////////////////////////

    protected void registerReceiver(){

        // Listens on the app's shared broadcast action; intents without a "broadcastAction" extra
        // are ignored.
        IntentFilter intentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String broadcastAction = intent.getStringExtra("broadcastAction");

                if (broadcastAction != null){

                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };

        // Registered as not exported, so only broadcasts from this app reach it, including those
        // this activity sends itself in performBroadcastAction.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Must be paired with registerReceiver; it is called from onPause, which always follows the
     * onResume that registered the receiver.
     */
    protected void unregisterReceiver(){

        unregisterReceiver(mReceiver);
    }

    /**
     * Returns the result of IOUtils.checkConnectivity and, when asked, shows the no-connection
     * alert on failure.
     */
    private boolean checkForValidConnection(boolean shouldAlertUserOfFailure){

        boolean isConnectionValid;

        if (!IOUtils.checkConnectivity(this)) {

            isConnectionValid = false;

            if (shouldAlertUserOfFailure) {

                displayNoConnectionAlert();
            }
        } else {
            isConnectionValid = true;
        }

        return isConnectionValid;
    }

    /**
     * Currently only removes the alert fragment; didPressSearchButton and displayNoConnectionAlert
     * call it to clear overlays.
     */
    private void dismissAllFragments(){

        dismissAlertFloatingFragment();
    }

    private void displayNoConnectionAlert(){

        dismissAllFragments();

        // The alert is tagged with TAG, so its button result comes back as ALERT_FRAGMENT_RESULT
        // with this CALLING_ENTITY.
        alertFloatingFragment =
                DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.you_need_a_valid_internet_connection),
                        this,
                        TAG);
    }

    /**
     * Nulls the field after removal so a later call does nothing and a new alert can be stored.
     */
    private void dismissAlertFloatingFragment(){

        if (alertFloatingFragment != null){
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Dispatches every broadcast action this screen reacts to. Several handlers answer by sending
     * new broadcasts that loop back here, so one user action can pass through this method several
     * times.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction){

        Log.d(TAG, "broadcastAction " + broadcastAction);

        // Checked as its own if, apart from the else-if chain below, so this action is matched
        // first and then also run through the rest of the chain.
        if (broadcastAction.equals("DID_GET_WEATHER_TEMPERATURES")){

            weatherV2ProgressBar.setVisibility(View.INVISIBLE);

            // A missing RESULT extra counts as failure and shows the error alert instead of
            // redrawing.
            boolean result = intent.getBooleanExtra("RESULT", false);

            if (result){

                updateScreenValue();
            }
            else{
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_weather_data), this, TAG);
            }
        }

        // Any new notification replaces the current alert with one showing the "message" extra.
        if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {

            dismissAlertFloatingFragment();
            alertFloatingFragment =
                    DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout,
                            50,
                            getResources().getString(R.string.new_notification),
                            intent.getExtras().getString("message"),
                            this,
                            TAG);
        }
        else if(broadcastAction.equals("ALERT_FRAGMENT_RESULT")){

            String callingEntity = intent.getStringExtra("CALLING_ENTITY");

            // Results of alerts opened by other screens carry a different CALLING_ENTITY and are
            // ignored; both "OK" and the dismiss result close this screen's alert.
            if (callingEntity.equals(TAG)){

                String result = intent.getStringExtra("RESULT");

                if (result.equals("OK")){
                    dismissAlertFloatingFragment();
                }
                else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")){
                    dismissAlertFloatingFragment();
                }
            }
        }
        else if(broadcastAction.equals("LOCATION_SERVICES")){

            String mapType = intent.getStringExtra("mapType");

            // Only updates for the "MY_CURRENT_LOCATION" requester are handled here.
            if (mapType.equals("MY_CURRENT_LOCATION")){

                String result = intent.getStringExtra("RESULT");

                // On timeout the busy state ends and the GPS message goes out as a
                // WEATHER_LOCATION_FRAGMENT error; that handler below only opens an alert for the
                // two service names, so this text shows no alert in this activity.
                if (result.equals("LOCATION_UPDATE_TIMEOUT")){
                    isBusyGettingLocation = false;
                    weatherV2ProgressBar.setVisibility(View.INVISIBLE);

                    Intent sendIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    sendIntent.putExtra("broadcastAction", "WEATHER_LOCATION_FRAGMENT");
                    sendIntent.putExtra("error", getResources().getString(R.string.the_gps_timed_out_while_searching_for_you));
                    sendBroadcast(sendIntent);
                }
                else if (result.equals("LOCATION_UPDATE")){


                    isBusyGettingLocation = false;

                    // The coordinates arrive as strings and are parsed into the fields that
                    // getLocationName then sends for naming.
                    currentLat = Float.parseFloat(intent.getStringExtra("lat"));
                    currentLon = Float.parseFloat(intent.getStringExtra("lon"));
                    getLocationName();
                }
            }
        }
        else if(broadcastAction.equals("NAME_FOR_LOCATION_FOUND")){

            // need to check the calling entity first
            // callingEntity is equal to TAG (the current open Activity)
            // this method was calling the GetNameForLocationIntentService
            // and that in turn broadcasted back to all receivers and we caught it.

            String callingEntity = intent.getStringExtra("CALLING_ENTITY");

            // Name lookups started by other screens reply on the same broadcast; only those
            // carrying this TAG are handled.
            if (callingEntity.equals(TAG)){

                weatherV2ProgressBar.setVisibility(View.INVISIBLE);

                // A lookup error is forwarded to the WEATHER_LOCATION_FRAGMENT handling rather
                // than shown directly.
                if (intent.hasExtra("error")){

                    Intent sendIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    sendIntent.putExtra("broadcastAction", "WEATHER_LOCATION_FRAGMENT");
                    sendIntent.putExtra("error", intent.getStringExtra("error"));
                    sendBroadcast(sendIntent);
                }
                else {

                    // On success the stored coordinates, plus the name when one was found, are
                    // rebroadcast as a valid location; this activity's own receiver picks that up
                    // and starts the weather request.
                    Intent sendIntent = new Intent("com.velnevel.fishhunter.broadcast");
                    sendIntent.putExtra("broadcastAction", "WEATHER_LOCATION_VALID_LOCATION_FOUND");
                    sendIntent.putExtra("WEATHER_LOCATION_LAT", currentLat);
                    sendIntent.putExtra("WEATHER_LOCATION_LON", currentLon);

                    if(intent.hasExtra("LOCATION_NAME")){
                        sendIntent.putExtra("WEATHER_LOCATION_NAME", intent.getStringExtra("LOCATION_NAME"));
                    }

                    sendBroadcast(sendIntent);
                }
            }
        }
        else if(broadcastAction.equals("WEATHER_LOCATION_FRAGMENT")){

            // Any error first removes the current alert; only errors naming the name-lookup or
            // location-lookup service open a new one, both with the same weather error text.
            if (intent.hasExtra("error")){

                dismissAlertFloatingFragment();

                if (intent.getStringExtra("error").equals("GetNameForLocationIntentService")){
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_weather_data), this, TAG);
                }
                else if (intent.getStringExtra("error").equals("GetLocationForNameIntentService")){

                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_weather_data), this, TAG);
                }
            }
            else if (intent.hasExtra("DISMISS_WEATHER_LOCATION_FRAGMENT")){
                // Lets a broadcast close the search fragment without a user tap.
                dismissSearchOnWeatherFragment();
            }
        }
        else if(broadcastAction.equals("WEATHER_LOCATION_VALID_LOCATION_FOUND")){

            // An error here is passed on to the WEATHER_LOCATION_FRAGMENT handling as well.
            if (intent.hasExtra("error")){

                Intent sendIntent = new Intent("com.velnevel.fishhunter.broadcast");
                sendIntent.putExtra("broadcastAction", "WEATHER_LOCATION_FRAGMENT");
                sendIntent.putExtra("error", intent.getStringExtra("error"));
                sendBroadcast(sendIntent);
            }
            else{

                // hide the search fragment
                dismissSearchOnWeatherFragment();

                // The name is stored in upper case using the device locale, and it stays unchanged
                // when the extra is absent.
                if (intent.hasExtra("WEATHER_LOCATION_NAME")){
                    Log.d(TAG, "WEATHER_LOCATION_NAME " + intent.getStringExtra("WEATHER_LOCATION_NAME"));
                    AppInstanceData.weatherLocationName = intent.getStringExtra("WEATHER_LOCATION_NAME").toUpperCase(Locale.getDefault());
                }

                // A missing coordinate extra leaves 0 for that axis.
                float myLatWeather = 0, myLonWeather = 0;

                if (intent.hasExtra("WEATHER_LOCATION_LAT")){
                    Log.d(TAG, "WEATHER_LOCATION_LAT " + intent.getFloatExtra("WEATHER_LOCATION_LAT" , myLatWeather));
                    myLatWeather = intent.getFloatExtra("WEATHER_LOCATION_LAT" , myLatWeather);
                }

                if (intent.hasExtra("WEATHER_LOCATION_LON")){
                    Log.d(TAG, "WEATHER_LOCATION_LON " + intent.getFloatExtra("WEATHER_LOCATION_LON" , myLonWeather));
                    myLonWeather = intent.getFloatExtra("WEATHER_LOCATION_LON" , myLonWeather);
                }

                // Replaces the shared location that onResume and checkForValidLocationAndUpdate
                // read.
                AppInstanceData.weatherLocation = new LatLng(myLatWeather, myLonWeather);

                // Cleared so checkForValidLocationAndUpdate fetches for the new point instead of
                // redrawing the old forecast.
                didGetValidWeatherData = false;

                // check if we're updating our current location, if we are then stop
                stopUpdatingLocation();

                // With a connection this sets the subtitle and starts getWeatherDataFromServer for
                // the new location.
                checkForValidLocationAndUpdate();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // BACKGROUND THREAD
    /////////////////////////////////////////////////////////////////////////////////

    public void getLocationName(){

        // Asks the name service for the point in currentLat and currentLon; the reply returns as
        // NAME_FOR_LOCATION_FOUND carrying this TAG. The floats are widened to double for the
        // "LOCATION_LAT" and "LOCATION_LON" extras.
        Intent intent = new Intent(this, GetDataFromExternalServices.GetNameForLocationIntentService.class);
        intent.putExtra("LOCATION_LAT", (double) currentLat);
        intent.putExtra("LOCATION_LON", (double) currentLon);
        intent.putExtra("CALLING_ENTITY", TAG);
        startService(intent);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // ASYNCH TASK CLASSES
    /////////////////////////////////////////////////////////////////////////////////

    private class GetWeatherImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Each task fetches one icon for the one view it was given; updateScreenValue starts a
         * separate task for each filled slot.
         */
        private ImageView imageView;
        private String imageUrl;

        public GetWeatherImageAsyncTask(ImageView imageView, String imageUrl){

            this.imageView = imageView;
            this.imageUrl = imageUrl;
        }

        /**
         * Opens the URL and decodes the stream into a bitmap, closing the stream in the finally
         * block whether decoding succeeds or throws. Any exception or out-of-memory error,
         * including a malformed or null URL, falls through to the shared fallback image.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {

            try {
                URL url = new URL(imageUrl);                                   // Create URL
                URLConnection connection = url.openConnection();
                InputStream inputStream = connection.getInputStream();

                try {
                    // Decode the response into a bitmap for later use
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                    // A stream that cannot be decoded returns null here rather than the fallback,
                    // so onPostExecute only logs it.
                    return bitmap;
                } finally {
                    inputStream.close();
                }

            }catch(OutOfMemoryError err){

                Log.e("FromServer", "OutofMemoryError occured");
                Log.e("getBitmapFromServer", "trying again with scaled down image");

            }catch(Exception e){

                Log.e("getBitmapFromServer", "some error occured from getBitmapFromServer");
            }

            // The fallback is the image loaded by loadAnonymousFishhunterImage in onResume; if
            // that is null, onPostExecute only logs.
            return AppInstanceData.anonymousFishhunterImage;
        }

        /**
         * Runs on the main thread; a non-null bitmap replaces the view's image, and a null one
         * leaves the previous image in place.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap){
            super.onPostExecute(bitmap);

            if (bitmap!=null){
                imageView.setImageBitmap(bitmap);
            }
            else {
                Log.e(TAG, "couldn't get the image=" + imageUrl);
            }
        }
    }
}
