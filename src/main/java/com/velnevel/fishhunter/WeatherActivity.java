/*
 * Shows the weather for one chosen location: today's low and high, five following days, and up to
 * eight time-of-day slots with icons. On resume the activity registers its broadcast receiver and,
 * if a location is stored in AppInstanceData and the device is online, starts a chain of three
 * service requests: temperatures, then today's weather, then the time zone. Each request is
 * started only after the previous one's broadcast reports success, and each success fills part of
 * the screen from AppInstanceData. Choosing a new location in WeatherLocationFragment arrives as a
 * broadcast that stores the location, clears the loaded-data flag and restarts the chain. Weather
 * icons are downloaded one per view by GetWeatherImageAsyncTask.
 */
package com.velnevel.fishhunter;

import com.velnevel.fishhunter.utils.Constants;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.WeatherInfo;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.fragments.WeatherLocationFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromExternalServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherActivity extends FragmentActivity {

    /**
     * Also passed as the calling entity to every alert this screen opens, and compared again in
     * ALERT_FRAGMENT_RESULT so that only results for this screen's alerts are handled.
     */
    public final String TAG = getClass().getName();
    /**
     * A new receiver is created in each registerReceiver call from onResume and removed in
     * onPause, so registration and unregistration must stay paired.
     */
    protected BroadcastReceiver mReceiver;

    private TextView headerTextView, locationNameTextView;
    private ImageView locationNameImageView, changeLocationImageView, moonCycleButtonImageView;


    private TextView todayTemperature;

    /**
     * The five day slots show entries 1 to 5 of AppInstanceData.weatherInfoArrayList; entry 0 goes
     * to todayTemperature and locationNameImageView.
     */
    private TextView dayOfWeekNameTextView1, dayOfWeekNameTextView2, dayOfWeekNameTextView3, dayOfWeekNameTextView4, dayOfWeekNameTextView5;
    private ImageView dayOfWeekImageView1, dayOfWeekImageView2, dayOfWeekImageView3, dayOfWeekImageView4, dayOfWeekImageView5;
    private TextView dayOfWeekTemperatureTextView1, dayOfWeekTemperatureTextView2, dayOfWeekTemperatureTextView3, dayOfWeekTemperatureTextView4, dayOfWeekTemperatureTextView5;

    /**
     * The eight time slots show the first eight entries of the "list" array in
     * AppInstanceData.todayWeatherJsonObject, in array order.
     */
    private TextView timeOfDayTextView1, timeOfDayTextView2, timeOfDayTextView3, timeOfDayTextView4, timeOfDayTextView5, timeOfDayTextView6, timeOfDayTextView7, timeOfDayTextView8;
    private ImageView timeOfDayImageView1, timeOfDayImageView2, timeOfDayImageView3, timeOfDayImageView4, timeOfDayImageView5, timeOfDayImageView6, timeOfDayImageView7, timeOfDayImageView8;
    private TextView timeOfDayTemperatureTextView1, timeOfDayTemperatureTextView2, timeOfDayTemperatureTextView3, timeOfDayTemperatureTextView4, timeOfDayTemperatureTextView5, timeOfDayTemperatureTextView6, timeOfDayTemperatureTextView7, timeOfDayTemperatureTextView8;
    private TextView todayDateTextView;

    /**
     * Non-null only while the location picker is on screen, which keeps didPressChangeLocation
     * from adding a second picker.
     */
    private WeatherLocationFragment weatherLocationFragment;
    /**
     * Set only by updateTodaysWeatherScreen; while true, checkForValidLocationAndUpdate returns at
     * once, so coming back to this screen does not fetch again. Cleared when a new location is
     * chosen.
     */
    private boolean didGetValidWeatherData = false;
    /**
     * Holds the one alert this screen tracks; every place that opens an alert dismisses the
     * current one first so the reference is never lost.
     */
    private AlertFloatingFragment alertFloatingFragment;

    private ProgressBar weatherProgressBar;

    /**
     * Stays null until a DID_GET_TIME_ZONE broadcast succeeds; updateTodaysWeatherScreen is only
     * reached after that assignment.
     */
    private String timeZoneString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        createControlReferences();
    }

    private void createControlReferences() {
        headerTextView = (TextView) findViewById(R.id.headerTextView);
        headerTextView.setText(getResources().getString(R.string.weather));

        locationNameTextView = (TextView) findViewById(R.id.locationNameTextView);

        locationNameImageView = (ImageView) findViewById(R.id.locationNameImageView);
        changeLocationImageView = (ImageView) findViewById(R.id.changeLocationImageView);
        // The change-location button opens the location picker, and only when a connection is
        // present.
        changeLocationImageView.setOnTouchListener(new TintImageViewOnTouchListener() {

            @Override
            public boolean onSuccessfulClick() {
                didPressChangeLocation();
                return false;
            }
        });

        moonCycleButtonImageView = (ImageView) findViewById(R.id.moonCycleButtonImageView);
        moonCycleButtonImageView = (ImageView) findViewById(R.id.moonCycleButtonImageView);
        moonCycleButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {

            @Override
            public boolean onSuccessfulClick() {
                // The moon cycle screen also needs a connection; without one the no-connection
                // alert is shown and nothing is started.
                if (checkForValidConnection(true)) {
                    Intent intent = CommonFunctions.getIntentWithNoTransitionAnimation(WeatherActivity.this, MoonCycleActivity.class);
                    startActivity(intent);
                }
                return false;
            }
        });


        todayTemperature = (TextView) findViewById(R.id.todayTemperature);


        dayOfWeekNameTextView1 = (TextView) findViewById(R.id.dayOfWeekNameTextView1);
        dayOfWeekNameTextView2 = (TextView) findViewById(R.id.dayOfWeekNameTextView2);
        dayOfWeekNameTextView3 = (TextView) findViewById(R.id.dayOfWeekNameTextView3);
        dayOfWeekNameTextView4 = (TextView) findViewById(R.id.dayOfWeekNameTextView4);
        dayOfWeekNameTextView5 = (TextView) findViewById(R.id.dayOfWeekNameTextView5);

        dayOfWeekImageView1 = (ImageView) findViewById(R.id.dayOfWeekImageView1);
        dayOfWeekImageView2 = (ImageView) findViewById(R.id.dayOfWeekImageView2);
        dayOfWeekImageView3 = (ImageView) findViewById(R.id.dayOfWeekImageView3);
        dayOfWeekImageView4 = (ImageView) findViewById(R.id.dayOfWeekImageView4);
        dayOfWeekImageView5 = (ImageView) findViewById(R.id.dayOfWeekImageView5);

        dayOfWeekTemperatureTextView1 = (TextView) findViewById(R.id.dayOfWeekTemperatureTextView1);
        dayOfWeekTemperatureTextView2 = (TextView) findViewById(R.id.dayOfWeekTemperatureTextView2);
        dayOfWeekTemperatureTextView3 = (TextView) findViewById(R.id.dayOfWeekTemperatureTextView3);
        dayOfWeekTemperatureTextView4 = (TextView) findViewById(R.id.dayOfWeekTemperatureTextView4);
        dayOfWeekTemperatureTextView5 = (TextView) findViewById(R.id.dayOfWeekTemperatureTextView5);

        timeOfDayTextView1 = (TextView) findViewById(R.id.timeOfDayTextView1);
        timeOfDayTextView2 = (TextView) findViewById(R.id.timeOfDayTextView2);
        timeOfDayTextView3 = (TextView) findViewById(R.id.timeOfDayTextView3);
        timeOfDayTextView4 = (TextView) findViewById(R.id.timeOfDayTextView4);
        timeOfDayTextView5 = (TextView) findViewById(R.id.timeOfDayTextView5);
        timeOfDayTextView6 = (TextView) findViewById(R.id.timeOfDayTextView6);
        timeOfDayTextView7 = (TextView) findViewById(R.id.timeOfDayTextView7);
        timeOfDayTextView8 = (TextView) findViewById(R.id.timeOfDayTextView8);

        timeOfDayImageView1 = (ImageView) findViewById(R.id.timeOfDayImageView1);
        timeOfDayImageView2 = (ImageView) findViewById(R.id.timeOfDayImageView2);
        timeOfDayImageView3 = (ImageView) findViewById(R.id.timeOfDayImageView3);
        timeOfDayImageView4 = (ImageView) findViewById(R.id.timeOfDayImageView4);
        timeOfDayImageView5 = (ImageView) findViewById(R.id.timeOfDayImageView5);
        timeOfDayImageView6 = (ImageView) findViewById(R.id.timeOfDayImageView6);
        timeOfDayImageView7 = (ImageView) findViewById(R.id.timeOfDayImageView7);
        timeOfDayImageView8 = (ImageView) findViewById(R.id.timeOfDayImageView8);

        timeOfDayTemperatureTextView1 = (TextView) findViewById(R.id.timeOfDayTemperatureTextView1);
        timeOfDayTemperatureTextView2 = (TextView) findViewById(R.id.timeOfDayTemperatureTextView2);
        timeOfDayTemperatureTextView3 = (TextView) findViewById(R.id.timeOfDayTemperatureTextView3);
        timeOfDayTemperatureTextView4 = (TextView) findViewById(R.id.timeOfDayTemperatureTextView4);
        timeOfDayTemperatureTextView5 = (TextView) findViewById(R.id.timeOfDayTemperatureTextView5);
        timeOfDayTemperatureTextView6 = (TextView) findViewById(R.id.timeOfDayTemperatureTextView6);
        timeOfDayTemperatureTextView7 = (TextView) findViewById(R.id.timeOfDayTemperatureTextView7);
        timeOfDayTemperatureTextView8 = (TextView) findViewById(R.id.timeOfDayTemperatureTextView8);

        todayDateTextView = (TextView) findViewById(R.id.todayDateTextView);


        weatherProgressBar = (ProgressBar) findViewById(R.id.weatherProgressBar);
    }

    /**
     * Returns false when IOUtils reports no connectivity, and shows the alert only when asked to,
     * so callers can check quietly.
     */
    private boolean checkForValidConnection(boolean shouldShowAlert) {
        if (!IOUtils.checkConnectivity(this)) {
            if (shouldShowAlert) {
                displayNoConnectionAlert();
            }
            return false;
        }
        return true;
    }


    /**
     * Closes only the alert; the location picker, if open, stays in place.
     */
    private void dismissAllFragments() {
        dismissAlertFloatingFragment();
    }

    /**
     * Any earlier alert is removed before the new one is created so alertFloatingFragment always
     * refers to the alert on screen.
     */
    private void displayNoConnectionAlert() {
        dismissAllFragments();
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view each time the activity becomes visible.
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Weather Screen");
    }

    @Override
    public void onResume() {
        // The receiver is registered before checkForValidLocationAndUpdate starts a request, so
        // the service's reply broadcast can reach performBroadcastAction.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.loadAnonymousFishhunterImage(this);
        registerReceiver();
        super.onResume();
        checkForValidLocationAndUpdate();
    }

    /**
     * The picker is added only when none is tracked; it is removed again through
     * dismissWeatherLocationFragment when a matching broadcast arrives.
     */
    private void didPressChangeLocation() {
        if (checkForValidConnection(true)) {
            dismissAllFragments();
            if (weatherLocationFragment == null) {
                weatherLocationFragment = new WeatherLocationFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.weatherActivityMainRelativeLayout, weatherLocationFragment);
                fragmentTransaction.commit();
            }
        }
    }


    /**
     * Starts the fetch chain when a location is stored and the device is online. If data was
     * already shown, it does nothing; with no stored location it labels the screen unknown and
     * asks the user to pick one.
     */
    private void checkForValidLocationAndUpdate() {
        if (didGetValidWeatherData) {
            return;

        }
        if (AppInstanceData.weatherLocation != null) {
            if (checkForValidConnection(true)) {
                locationNameTextView.setText(AppInstanceData.weatherLocationName);
                getWeatherDataFromServer(AppInstanceData.weatherLocation);
            }
        } else {
            locationNameTextView.setText(getResources().getString(R.string.unknown_location));
            NewCommonFunctions.showCenterToast(getApplicationContext(), getResources().getString(R.string.you_must_choose_a_valid_location_for_weather_data), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, broadcasts are not received. If the chain was still running,
        // didGetValidWeatherData is still false, so the next onResume starts the chain again.
        unregisterReceiver();
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;

    }

    /**
     * Fills the eight time slots and the five day names; runs last in the chain, after the time
     * zone is known. The flag is set before parsing, so even a missing "list" or a parse error
     * counts as loaded and stops refetching until a new location is chosen.
     */
    private void updateTodaysWeatherScreen() {
        if (AppInstanceData.todayWeatherJsonObject != null) {
            didGetValidWeatherData = true;
            // time Of Day
            ArrayList<TextView> timeTextViewList = new ArrayList<TextView>();
            timeTextViewList.add(timeOfDayTextView1);
            timeTextViewList.add(timeOfDayTextView2);
            timeTextViewList.add(timeOfDayTextView3);
            timeTextViewList.add(timeOfDayTextView4);
            timeTextViewList.add(timeOfDayTextView5);
            timeTextViewList.add(timeOfDayTextView6);
            timeTextViewList.add(timeOfDayTextView7);
            timeTextViewList.add(timeOfDayTextView8);
            ArrayList<ImageView> timeImageViewList = new ArrayList<ImageView>();
            timeImageViewList.add(timeOfDayImageView1);
            timeImageViewList.add(timeOfDayImageView2);
            timeImageViewList.add(timeOfDayImageView3);
            timeImageViewList.add(timeOfDayImageView4);
            timeImageViewList.add(timeOfDayImageView5);
            timeImageViewList.add(timeOfDayImageView6);
            timeImageViewList.add(timeOfDayImageView7);
            timeImageViewList.add(timeOfDayImageView8);
            ArrayList<TextView> timeTemperatureTextViewList = new ArrayList<TextView>();
            timeTemperatureTextViewList.add(timeOfDayTemperatureTextView1);
            timeTemperatureTextViewList.add(timeOfDayTemperatureTextView2);
            timeTemperatureTextViewList.add(timeOfDayTemperatureTextView3);
            timeTemperatureTextViewList.add(timeOfDayTemperatureTextView4);
            timeTemperatureTextViewList.add(timeOfDayTemperatureTextView5);
            timeTemperatureTextViewList.add(timeOfDayTemperatureTextView6);
            timeTemperatureTextViewList.add(timeOfDayTemperatureTextView7);
            timeTemperatureTextViewList.add(timeOfDayTemperatureTextView8);

            if (CommonFunctions.checkForExistanceOfJSONArray(AppInstanceData.todayWeatherJsonObject, "list")) {
                try {
                    JSONArray jsonArrayList = AppInstanceData.todayWeatherJsonObject.getJSONArray("list");
                    String todayDateString = getResources().getString(R.string.today_bullet_point) + " " + NewCommonFunctions.getTodaysDateForTimezone(timeZoneString);
                    todayDateTextView.setText(todayDateString);
                    int arrayLimit;
                    // Caps the loop at the eight available slots: forty entries fill all eight,
                    // while three entries fill slots 1 to 3 and leave slots 4 to 8 as they were.
                    if (jsonArrayList.length() > 8) {
                        arrayLimit = 8;
                    } else {
                        arrayLimit = jsonArrayList.length();
                    }
                    for (int i = 0; i < arrayLimit; i++) {
                        // Each entry starts with empty strings, so a missing field leaves that
                        // slot's text blank and an empty icon URL makes the image download fail
                        // and fall back.
                        String timeOfDayString = "";
                        String weatherIconUrlString = "";
                        String temperatureString = "";
                        JSONObject oneWeatherJson = (JSONObject) jsonArrayList.get(i);
                        if (oneWeatherJson.has("dt")) {
                            // "dt" is in seconds and is passed on as seconds, formatted as an hour
                            // in the location's time zone rather than the device's.
                            long dtInSeconds = (long) oneWeatherJson.getInt("dt");
                            timeOfDayString = NewCommonFunctions.getTimeHourForTimezone(dtInSeconds, timeZoneString);
                        }
                        if (CommonFunctions.checkForExistanceOfJSONArray(oneWeatherJson, "weather")) {
                            JSONArray weatherJsonArray = oneWeatherJson.getJSONArray("weather");
                            if (weatherJsonArray.length() > 0) {
                                JSONObject weatherJsonObject = (JSONObject) weatherJsonArray.get(0);
                                // Only the first object of the "weather" array is used, and its
                                // icon name becomes a PNG file name under
                                // Constants.WEATHER_ICON_URL.
                                if (CommonFunctions.checkForExistanceOfJsonStringObject(weatherJsonObject, "icon")) {
                                    String iconName = weatherJsonObject.getString("icon");
                                    weatherIconUrlString = Constants.WEATHER_ICON_URL + iconName + ".png";
                                }
                            }
                        }
                        if (CommonFunctions.checkForExistanceOfJsonObject(oneWeatherJson, "main")) {
                            JSONObject mainJsonObject = oneWeatherJson.getJSONObject("main");
                            // getDouble throws when "temp" is absent, which jumps to the catch
                            // below: later slots and all five day names are then left unset.
                            double temp = mainJsonObject.getDouble("temp");
                            // The value is rounded to whole degrees, so 12.6 becomes "13 C". For
                            // imperial units it is converted through convertCelsuisToFahrenheit
                            // and rounded the same way with an F suffix.
                            temperatureString = String.format(Locale.ENGLISH, "%.0f C", temp);
                            if (!AppInstanceData.isMetric) {
                                float fahrenTemp = NewCommonFunctions.convertCelsuisToFahrenheit((float) temp);
                                temperatureString = String.format(Locale.ENGLISH, "%.0f F", fahrenTemp);
                            }
                        }
                        TextView timeOfDayTextView = timeTextViewList.get(i);
                        ImageView timeOfDayImageView = timeImageViewList.get(i);
                        TextView timeOfDayTemperatureTextView = timeTemperatureTextViewList.get(i);
                        timeOfDayTemperatureTextView.setText(temperatureString);
                        timeOfDayTextView.setText(timeOfDayString);
                        // One download task per slot; each task sets its own image view when it
                        // finishes.
                        new GetWeatherImageAsyncTask(timeOfDayImageView, weatherIconUrlString).execute();
                    }
                    // Each day name comes from today's day number in the location's time zone plus
                    // an offset of 1 to 5, so slot 1 is tomorrow.
                    dayOfWeekNameTextView1.setText(NewCommonFunctions.getShortDayNameForInt(NewCommonFunctions.getTodaysDayOfWeekIntForTimezone(timeZoneString) + 1));
                    dayOfWeekNameTextView2.setText(NewCommonFunctions.getShortDayNameForInt(NewCommonFunctions.getTodaysDayOfWeekIntForTimezone(timeZoneString) + 2));
                    dayOfWeekNameTextView3.setText(NewCommonFunctions.getShortDayNameForInt(NewCommonFunctions.getTodaysDayOfWeekIntForTimezone(timeZoneString) + 3));
                    dayOfWeekNameTextView4.setText(NewCommonFunctions.getShortDayNameForInt(NewCommonFunctions.getTodaysDayOfWeekIntForTimezone(timeZoneString) + 4));
                    dayOfWeekNameTextView5.setText(NewCommonFunctions.getShortDayNameForInt(NewCommonFunctions.getTodaysDayOfWeekIntForTimezone(timeZoneString) + 5));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the summary and five day slots from AppInstanceData.weatherInfoArrayList, one size
     * check per index so a short list fills only the slots it has. Runs right after the
     * temperature request succeeds. Min and max are rounded with the default locale: a min of 4.4
     * and a max of 11.5 give "4/12C".
     */
    private void updateBottomScreen() {
        if (AppInstanceData.weatherInfoArrayList != null) {
            if (AppInstanceData.weatherInfoArrayList.size() > 0) {
                WeatherInfo todayWeatherInfo = AppInstanceData.weatherInfoArrayList.get(0);
                String todayTemperatureString = String.format("%.0f", todayWeatherInfo.minTemp) + "/" + String.format("%.0f", todayWeatherInfo.maxTemp) + "C";
                if (!AppInstanceData.isMetric) {
                    todayTemperatureString = String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.minTemp)) + "/" + String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.maxTemp)) + "F";
                }
                todayTemperature.setText(todayTemperatureString);
                new GetWeatherImageAsyncTask(locationNameImageView, todayWeatherInfo.dailyWeatherImageUrlString).execute();
            }
            // With a list of size 3, only the summary and day slots 1 and 2 are filled; slots 3 to
            // 5 keep their earlier content.
            if (AppInstanceData.weatherInfoArrayList.size() > 1) {
                WeatherInfo todayWeatherInfo = AppInstanceData.weatherInfoArrayList.get(1);
                String todayTemperatureString = String.format("%.0f", todayWeatherInfo.minTemp) + "/" + String.format("%.0f", todayWeatherInfo.maxTemp) + "C";
                if (!AppInstanceData.isMetric) {
                    todayTemperatureString = String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.minTemp)) + "/" + String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.maxTemp)) + "F";
                }
                dayOfWeekTemperatureTextView1.setText(todayTemperatureString);
                new GetWeatherImageAsyncTask(dayOfWeekImageView1, todayWeatherInfo.dailyWeatherImageUrlString).execute();
            }
            if (AppInstanceData.weatherInfoArrayList.size() > 2) {
                WeatherInfo todayWeatherInfo = AppInstanceData.weatherInfoArrayList.get(2);
                String todayTemperatureString = String.format("%.0f", todayWeatherInfo.minTemp) + "/" + String.format("%.0f", todayWeatherInfo.maxTemp) + "C";
                if (!AppInstanceData.isMetric) {
                    todayTemperatureString = String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.minTemp)) + "/" + String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.maxTemp)) + "F";
                }
                dayOfWeekTemperatureTextView2.setText(todayTemperatureString);
                new GetWeatherImageAsyncTask(dayOfWeekImageView2, todayWeatherInfo.dailyWeatherImageUrlString).execute();
            }
            if (AppInstanceData.weatherInfoArrayList.size() > 3) {
                WeatherInfo todayWeatherInfo = AppInstanceData.weatherInfoArrayList.get(3);
                String todayTemperatureString = String.format("%.0f", todayWeatherInfo.minTemp) + "/" + String.format("%.0f", todayWeatherInfo.maxTemp) + "C";
                if (!AppInstanceData.isMetric) {
                    todayTemperatureString = String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.minTemp)) + "/" + String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.maxTemp)) + "F";
                }
                dayOfWeekTemperatureTextView3.setText(todayTemperatureString);
                new GetWeatherImageAsyncTask(dayOfWeekImageView3, todayWeatherInfo.dailyWeatherImageUrlString).execute();
            }
            if (AppInstanceData.weatherInfoArrayList.size() > 4) {
                WeatherInfo todayWeatherInfo = AppInstanceData.weatherInfoArrayList.get(4);
                String todayTemperatureString = String.format("%.0f", todayWeatherInfo.minTemp) + "/" + String.format("%.0f", todayWeatherInfo.maxTemp) + "C";
                if (!AppInstanceData.isMetric) {
                    todayTemperatureString = String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.minTemp)) + "/" + String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.maxTemp)) + "F";
                }
                dayOfWeekTemperatureTextView4.setText(todayTemperatureString);
                new GetWeatherImageAsyncTask(dayOfWeekImageView4, todayWeatherInfo.dailyWeatherImageUrlString).execute();
            }
            if (AppInstanceData.weatherInfoArrayList.size() > 5) {
                WeatherInfo todayWeatherInfo = AppInstanceData.weatherInfoArrayList.get(5);
                String todayTemperatureString = String.format("%.0f", todayWeatherInfo.minTemp) + "/" + String.format("%.0f", todayWeatherInfo.maxTemp) + "C";
                if (!AppInstanceData.isMetric) {
                    todayTemperatureString = String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.minTemp)) + "/" + String.format("%.0f", NewCommonFunctions.convertCelsuisToFahrenheit((float) todayWeatherInfo.maxTemp)) + "F";
                }
                dayOfWeekTemperatureTextView5.setText(todayTemperatureString);
                new GetWeatherImageAsyncTask(dayOfWeekImageView5, todayWeatherInfo.dailyWeatherImageUrlString).execute();
            }
        }
    }

    /**
     * Downloads one image off the main thread and sets it on its view in onPostExecute, which runs
     * on the main thread.
     */
    private class GetWeatherImageAsyncTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private String imageUrl;

        public GetWeatherImageAsyncTask(ImageView imageView, String imageUrl) {
            this.imageView = imageView;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // A malformed or empty URL, a network error or running out of memory all end in
                // the catch blocks and return AppInstanceData.anonymousFishhunterImage, which
                // onResume loads.
                URL feedUrl = new URL(imageUrl);
                URLConnection urlConnection = feedUrl.openConnection();
                InputStream is = urlConnection.getInputStream();
                // decodeStream returns null when the bytes are not an image, and that null is
                // returned as-is, not replaced with the fallback.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            } catch (OutOfMemoryError e) {
                Log.e("FromServer", "OutofMemoryError occured");

                Log.e("getBitmapFromServer", "trying again with scaled down image");
            } catch (Exception e) {
                Log.e("getBitmapFromServer", "some error occured from getBitmapFromServer");
            }
            return AppInstanceData.anonymousFishhunterImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null result, from an undecodable image or a fallback image that was not loaded,
            // only logs and leaves the view's current image.
            if (result != null) {
                imageView.setImageBitmap(result);
            } else {
                Log.e(TAG, "couldn't get the image=" + imageUrl);
            }
        }
    }

    /**
     * First step of the fetch chain; its result comes back as DID_GET_WEATHER_TEMPERATURES.
     * Coordinates are narrowed to float before being put in the intent.
     */
    private void getWeatherDataFromServer(LatLng weatherLocation) {
        weatherProgressBar.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, GetDataFromExternalServices.GetTemperatureForLocationIntentService.class);
        intent.putExtra("LAT", (float) weatherLocation.latitude);
        intent.putExtra("LON", (float) weatherLocation.longitude);
        startService(intent);
    }

    /**
     * Second step, started only after temperatures succeed; its result comes back as
     * DID_GET_TODAY_WEATHER.
     */
    private void getTodayWeather(LatLng weatherLocation) {
        weatherProgressBar.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, GetDataFromExternalServices.GetTodayWeatherForLocationIntentService.class);
        intent.putExtra("LAT", (float) weatherLocation.latitude);
        intent.putExtra("LON", (float) weatherLocation.longitude);
        startService(intent);
    }

    /**
     * Third step, started only after today's weather succeeds; its result comes back as
     * DID_GET_TIME_ZONE with the zone in "TIME_ZONE".
     */
    private void getTimeZoneForLocation(LatLng weatherLocation) {
        weatherProgressBar.setVisibility(View.VISIBLE);
        Intent intent = new Intent(this, GetDataFromExternalServices.GetTimeZoneForLocationIntentService.class);
        intent.putExtra("LAT", (float) weatherLocation.latitude);
        intent.putExtra("LON", (float) weatherLocation.longitude);
        startService(intent);
    }

    /**
     * Handles every broadcast action for this screen. The first if-chain drives the three-step
     * fetch and the second handles alerts and the location picker; their action strings differ, so
     * each broadcast matches at most one branch. Every failure in the fetch chain stops the chain
     * and shows the same generic error alert.
     */
    public void performBroadcastAction(Context context, Intent intent, String broadcastAction) {
        Log.d(TAG, "broadcastAction " + broadcastAction);
        if (broadcastAction.equals("DID_GET_WEATHER_TEMPERATURES")) {
            // Each reply hides the progress bar; the next request in the chain shows it again.
            weatherProgressBar.setVisibility(View.INVISIBLE);
            boolean result = intent.getBooleanExtra("RESULT", false);
            if (result) {
                updateBottomScreen();
                // Uses the location stored in AppInstanceData, so a location changed mid-chain is
                // the one used for the later steps.
                getTodayWeather(AppInstanceData.weatherLocation);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_weather_data), this, TAG);
            }
        } else if (broadcastAction.equals("DID_GET_TODAY_WEATHER")) {
            weatherProgressBar.setVisibility(View.INVISIBLE);
            boolean result = intent.getBooleanExtra("RESULT", false);
            if (result) {
                getTimeZoneForLocation(AppInstanceData.weatherLocation);
            } else {
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_weather_data), this, TAG);
            }
        } else if (broadcastAction.equals("DID_GET_TIME_ZONE")) {
            weatherProgressBar.setVisibility(View.INVISIBLE);
            boolean result = intent.getBooleanExtra("RESULT", false);
            if (result) {
                // Stored before updateTodaysWeatherScreen, which formats times, today's date and
                // day names with it.
                timeZoneString = intent.getStringExtra("TIME_ZONE");
                Log.d(TAG, "timeZoneString " + timeZoneString);
                updateTodaysWeatherScreen();
            } else {
                Log.e(TAG, "ErrorDialog while getting time zone");
                dismissAlertFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_weather_data), this, TAG);
            }
        }
        if (broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            dismissAlertFloatingFragment();
            // The alert text is taken from the broadcast's "message" extra.
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        } else if (broadcastAction.equals("ALERT_FRAGMENT_RESULT")) {
            String callingEntity = intent.getStringExtra("CALLING_ENTITY");
            // Only results for alerts this screen opened are handled; both "OK" and a dismiss
            // request simply close the alert.
            if (callingEntity.equals(TAG)) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }
        } else if (broadcastAction.equals("WEATHER_LOCATION_FRAGMENT")) {
            // Both known error sources show the same generic alert; any other error string closes
            // the current alert without opening a new one.
            if (intent.hasExtra("error")) {
                dismissAlertFloatingFragment();
                if (intent.getStringExtra("error").equals("GetNameForLocationIntentService")) {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_weather_data), this, TAG);
                } else if (intent.getStringExtra("error").equals("GetLocationForNameIntentService")) {
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.weatherActivityMainRelativeLayout, 50, getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_weather_data), this, TAG);
                }
            } else if (intent.hasExtra("DISMISS_WEATHER_LOCATION_FRAGMENT")) {
                dismissWeatherLocationFragment();
            }
        } else if (broadcastAction.equals("WEATHER_LOCATION_VALID_LOCATION_FOUND")) {
            // The picker is closed before the new location is applied; the name is upper-cased
            // with the device's locale.
            dismissWeatherLocationFragment();
            if (intent.hasExtra("WEATHER_LOCATION_NAME")) {
                Log.d(TAG, "WEATHER_LOCATION_NAME " + intent.getStringExtra("WEATHER_LOCATION_NAME"));
                AppInstanceData.weatherLocationName = intent.getStringExtra("WEATHER_LOCATION_NAME").toUpperCase(Locale.getDefault());
            }
            // A missing latitude or longitude stays 0, so a broadcast without coordinates still
            // stores (0, 0) as the location and fetches weather for it.
            float latitude = 0;
            if (intent.hasExtra("WEATHER_LOCATION_LAT")) {
                Log.d(TAG, "WEATHER_LOCATION_LAT " + intent.getFloatExtra("WEATHER_LOCATION_LAT", 0));
                latitude = intent.getFloatExtra("WEATHER_LOCATION_LAT", 0);
            }
            float longitude = 0;
            if (intent.hasExtra("WEATHER_LOCATION_LON")) {
                Log.d(TAG, "WEATHER_LOCATION_LON " + intent.getFloatExtra("WEATHER_LOCATION_LON", 0));
                longitude = intent.getFloatExtra("WEATHER_LOCATION_LON", 0);
            }
            AppInstanceData.weatherLocation = new LatLng(latitude, longitude);
            // Cleared so checkForValidLocationAndUpdate does not return early and the fetch chain
            // runs for the new location.
            didGetValidWeatherData = false;
            checkForValidLocationAndUpdate();
        }
    }

    /**
     * Listens on the app's shared broadcast action and routes by the "broadcastAction" extra;
     * broadcasts without that extra are ignored. Registered as not exported, so other apps cannot
     * deliver to it.
     */
    protected void registerReceiver() {
        IntentFilter mIntentFilter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadcastAction = intent.getStringExtra("broadcastAction");
                if (broadcastAction != null) {
                    performBroadcastAction(context, intent, broadcastAction);
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    protected void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }


    /**
     * Safe to call when no alert is shown; clearing the reference lets the next alert be created
     * without removing a stale one.
     */
    private void dismissAlertFloatingFragment() {
        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }

    /**
     * Location updates are stopped before the picker is removed, and the reference is cleared so
     * didPressChangeLocation can add a new picker later.
     */
    private void dismissWeatherLocationFragment() {
        if (weatherLocationFragment != null) {
            weatherLocationFragment.stopUpdatingLocation();
            weatherLocationFragment.removeFragment();
            weatherLocationFragment = null;
        }
    }
}
