/*
 * Shows a monthly moon-phase calendar: the arrows step the month, each step re-requests that
 * month's data, and the seek bar picks a day whose phase image and moonrise and moonset times are
 * shown. getMoonCyclesFromServer first redraws the grid with plain day numbers, then checks the
 * location and the connection and starts GetMoonCyclesIntentService for the new month.
 * performBroadcastAction accepts DID_GET_MOON_CYCLES data only when its first entry matches
 * currentMonth and currentYear, then calls updateScreen again with the phase data. The grid cells
 * live in dayDataList, which getDayDataList hands out, and the calendarSurfaceView flags
 * hideCalendar and allowScreenUpdate are set after every grid or dialog change.
 */
package com.velnevel.fishhunter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnevel.fishhunter.customViews.CalendarSurfaceView;
import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.data.CalendarData;
import com.velnevel.fishhunter.data.DayData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.floatingFragments.LoginFloatingFragment;
import com.velnevel.fishhunter.interfaces.BroadcastFragmentActivity;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.GetDataFromServerServices;
import com.velnevel.fishhunter.utils.IOUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity behind the moon-cycle screen; it handles broadcast actions through
 * performBroadcastAction from BroadcastFragmentActivity.
 */
public class MoonCycleActivity extends BroadcastFragmentActivity {
    /**
     * Used as the log tag and as the calling-entity name for the OK alerts it creates, so that
     * ALERT_FRAGMENT_RESULT replies carrying this value are matched to this screen.
     */
    private final String TAG = getClass().getSimpleName();

    private ImageView leftArrowImageView;
    private ImageView rightArrowImageView;

    private Calendar calendar;
    /**
     * One-based month (1 to 12), unlike Calendar.MONTH; calls into Calendar subtract 1.
     */
    private int currentMonth;
    private int currentYear;

    /**
     * Today's date, taken once in createControlReferences and later compared with currentMonth and
     * currentYear to decide which day the surface view marks as today.
     */
    private int todayDay;
    private int todayMonth;
    private int todayYear;

    /**
     * Fifty cells: seven weekday headers, then 43 day cells that updateScreen rewrites in place
     * for each month.
     */
    private List<DayData> dayDataList;

    private CalendarSurfaceView calendarSurfaceView;


    private AlertFloatingFragment alertFloatingFragment;
    private LoginFloatingFragment loginFloatingFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;

    private LinearLayout calendarSurfaceViewLinearLayout;

    /**
     * Per-day data for the shown month, looked up by day minus one; it is the same list object
     * held in AppInstanceData, not a copy.
     */
    private ArrayList<CalendarData> calendarDataArrayList;
    /**
     * True only after a DID_GET_MOON_CYCLES reply matched the shown month; getMoonCyclesFromServer
     * clears it before each request, so the grid and the day view fall back to plain numbers.
     */
    private boolean hasMoonCycleDataForCurrentMonth = false;

    private ImageView moonCycleImageView;
    private TextView selectedDateTextView;
    private TextView moonRiseTimeTextView;
    private TextView moonSetTimeTextView;


    private TextView calendarMonthAndYearTextView;
    private SeekBar dateSeekBar;


    private TextView titleTextView;
    private ProgressBar busyIndicatorProgressBar;


    private Calendar getTodaysDate() {
        Calendar today = Calendar.getInstance();
        // The value from getUnixTimestamp is cast to long and applied with setTimeInMillis.
        long ts = (long) CommonFunctions.getUnixTimestamp();
        today.setTimeInMillis(ts);
        return today;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moon_cycles_new);
        // Runs before the surface view exists; the listeners it installs reach calendarSurfaceView
        // only when they fire later.
        createControlReferences();

        // The calendar view is built in code and added to the layout's container, not inflated
        // from XML.
        calendarSurfaceView = new CalendarSurfaceView(this);
        calendarSurfaceViewLinearLayout = (LinearLayout) findViewById(R.id.calendarSurfaceViewLinearLayout);
        calendarSurfaceViewLinearLayout.addView(calendarSurfaceView);
    }

    private void createControlReferences() {

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.moon_cycles);

        busyIndicatorProgressBar = (ProgressBar) findViewById(R.id.busyIndicatorProgressBar);

        moonCycleImageView = (ImageView) findViewById(R.id.moonCycleImageView);


        calendarMonthAndYearTextView = (TextView) findViewById(R.id.calendarMonthAndYearTextView);


        selectedDateTextView = (TextView) findViewById(R.id.selectedDateTextView);
        moonSetTimeTextView = (TextView) findViewById(R.id.moonSetTimeTextView);
        moonRiseTimeTextView = (TextView) findViewById(R.id.moonRiseTimeTextView);


        leftArrowImageView = (ImageView) findViewById(R.id.leftArrowImageView);


        dateSeekBar = (SeekBar) findViewById(R.id.dateSeekBar);
        // Dragging the bar selects a day and slides the date label so that it follows the thumb.
        dateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // Progress is zero-based, so progress 0 is day 1.
                onChangeSelectedDay(String.valueOf(progress + 1));


                // get the center for the thumb
                if (dateSeekBar.getMeasuredWidth() > 0) {
                    float extraPadding = CommonFunctions.convertDpsToPixel(MoonCycleActivity.this, 28);


                    // Estimates the thumb offset from the progress fraction; with width 1000,
                    // progress 14 and max 30 this gives 980 * 14 / 35 = 392 pixels.
                    float thumbX = (dateSeekBar.getWidth() - 20) * ((float) progress / ((float) seekBar.getMax() + 5));
                    float textWidth = (float) selectedDateTextView.getMeasuredWidth();


                    // Centres the label on the thumb, then shifts it by 28 dp and by the bar's own
                    // x position on screen.
                    float selectedDateNewX = thumbX - textWidth / 2.0f + extraPadding + dateSeekBar.getX();

                    // Keeps the label's left edge no further left than the bar; past the right
                    // bound it is pinned so the label ends at the bar's right edge.
                    if (selectedDateNewX < dateSeekBar.getX())
                        selectedDateNewX = dateSeekBar.getX();
                    else if (selectedDateNewX > dateSeekBar.getX() + dateSeekBar.getMeasuredWidth() - textWidth / 2.0f)
                        selectedDateNewX = dateSeekBar.getX() + dateSeekBar.getMeasuredWidth() - textWidth;


                    // A zero-duration animation moves the label to the new x at once.
                    selectedDateTextView.animate().x(selectedDateNewX).setDuration(0);


                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });


        leftArrowImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressLeftArrow();


                return false;
            }

            @Override
            public void onClearTint(ImageView imageView) {
                super.onClearTint(imageView);
                leftArrowImageView.setBackgroundColor(Color.TRANSPARENT);

            }

            @Override
            public void onTint(ImageView imageView) {
                super.onTint(imageView);
                // The color works out to 0x80000000, black at half opacity, shown while the arrow
                // is touched.
                leftArrowImageView.setBackgroundColor(0x80000000 & Integer.MIN_VALUE);
            }
        });

        rightArrowImageView = (ImageView) findViewById(R.id.rightArrowImageView);
        rightArrowImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRightArrow();
                rightArrowImageView.setBackgroundColor(Color.TRANSPARENT);
                return false;
            }

            @Override
            public void onClearTint(ImageView imageView) {
                super.onClearTint(imageView);
                rightArrowImageView.setBackgroundColor(Color.TRANSPARENT);

            }

            @Override
            public void onTint(ImageView imageView) {
                super.onTint(imageView);
                rightArrowImageView.setBackgroundColor(0x80000000 & Integer.MIN_VALUE);
            }
        });


        dayDataList = new ArrayList<>();
        // The first seven cells hold the weekday names, starting from Sunday, matching the
        // startingDayOfWeekIndex values used in updateScreen.
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_sun), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_mon), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_tue), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_wed), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_thu), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_fri), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_sat), false));

        // 7 headers plus 43 blanks gives 50 cells, enough for the worst case: a month starting on
        // Saturday (offset 6) with 31 days ends at index 43.
        for (int i = 0; i < 43; i++) {
            dayDataList.add(new DayData("", false));
        }


        // The calendar is reused by updateScreen, which moves it to the first day of the shown
        // month.
        calendar = getTodaysDate();
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentYear = calendar.get(Calendar.YEAR);


        todayMonth = currentMonth;
        todayYear = currentYear;

        todayDay = calendar.get(Calendar.DATE);


    }

    private void didPressRightArrow() {
        // Going past December wraps to January of the next year, e.g. 12 becomes 1 and the year
        // goes up by one.
        currentMonth++;
        if (currentMonth > 12) {
            currentMonth = 1;
            currentYear += 1;
        }

        // Each month change resets and redraws the grid, then asks for that month's data.
        getMoonCyclesFromServer();


    }

    private void didPressLeftArrow() {
        // Going back from January wraps to December of the previous year.
        currentMonth--;
        if (currentMonth < 1) {
            currentMonth = 12;
            currentYear -= 1;
        }


        getMoonCyclesFromServer();

    }


    /**
     * Accepts any text Double.parseDouble accepts; the caller then parses it as an int.
     */
    public static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Selects a day of the shown month (day text "1" upward): moves the seek bar, shows that day's
     * phase and rise and set times when data is present, and writes the date label.
     */
    public void onChangeSelectedDay(String day) {


        if (!CommonFunctions.checkForNonEmptyAndNonNullString(day)) return;
        if (!isNumeric(day)) return;

        int i = Integer.parseInt(day);

        // Also called from the seek bar listener; setting a progress equal to the current one does
        // not fire onProgressChanged again, so the round trip ends after one pass.
        dateSeekBar.setProgress(i - 1);

        if (hasMoonCycleDataForCurrentMonth) {
            // Expects the list ordered by day, so day 5 is entry 4, and at least as many entries
            // as the day being selected.
            CalendarData calendarData = calendarDataArrayList.get(i - 1);


            // Phase names from the data map one to one onto drawables of the same name; any other
            // value clears the image and logs an error.
            if (calendarData.moonCycle.equals("newmoon")) {

                moonCycleImageView.setImageResource(R.drawable.newmoon);

            } else if (calendarData.moonCycle.equals("waningcrescent")) {
                moonCycleImageView.setImageResource(R.drawable.waningcrescent);
            } else if (calendarData.moonCycle.equals("thirdquarter")) {
                moonCycleImageView.setImageResource(R.drawable.thirdquarter);
            } else if (calendarData.moonCycle.equals("waninggibbous")) {
                moonCycleImageView.setImageResource(R.drawable.waninggibbous);

            } else if (calendarData.moonCycle.equals("full")) {
                moonCycleImageView.setImageResource(R.drawable.full);
            } else if (calendarData.moonCycle.equals("waxinggibbous")) {
                moonCycleImageView.setImageResource(R.drawable.waxinggibbous);
            } else if (calendarData.moonCycle.equals("firstquarter")) {
                moonCycleImageView.setImageResource(R.drawable.firstquarter);

            } else if (calendarData.moonCycle.equals("waxingcrescent")) {
                moonCycleImageView.setImageResource(R.drawable.waxingcrescent);

            } else {
                moonCycleImageView.setImageBitmap(null);
                Log.e(TAG, "unknown moon cycle");
            }


            String moonRiseTimeTextViewText = getString(R.string.na);
            // A negative hour marks a day without a moonrise and leaves the N/A text; otherwise
            // hour 5 and minute 7 give "05:07".
            if (calendarData.moonRiseHour >= 0) {
                moonRiseTimeTextViewText = String.format("%02d", calendarData.moonRiseHour) + ":" + String.format("%02d", calendarData.moonRiseMinute);
            }
            moonRiseTimeTextView.setText(moonRiseTimeTextViewText);


            String moonSetTimeTextViewText = getString(R.string.na);
            // Same rule for moonset: a negative hour shows N/A.
            if (calendarData.moonSetHour >= 0) {
                moonSetTimeTextViewText = String.format("%02d", calendarData.moonSetHour) + ":" + String.format("%02d", calendarData.moonSetMinute);
            }
            moonSetTimeTextView.setText(moonSetTimeTextViewText);

        }


        // Stays empty if currentMonth falls outside 1 to 12.
        String monthString = "";
        switch (currentMonth) {
            case 1:
                monthString = getString(R.string.jan);
                break;
            case 2:
                monthString = getString(R.string.feb);
                break;
            case 3:
                monthString = getString(R.string.mar);
                break;
            case 4:
                monthString = getString(R.string.apr);
                break;
            case 5:
                monthString = getString(R.string.may);
                break;
            case 6:
                monthString = getString(R.string.jun);
                break;
            case 7:
                monthString = getString(R.string.jul);
                break;
            case 8:
                monthString = getString(R.string.aug);
                break;
            case 9:
                monthString = getString(R.string.sep);
                break;
            case 10:
                monthString = getString(R.string.oct);
                break;
            case 11:
                monthString = getString(R.string.nov);
                break;
            case 12:
                monthString = getString(R.string.dec);
                break;
        }


        // The day is zero-padded, so day 5 shows as "05"; a four-digit year is unchanged by %02d.
        selectedDateTextView.setText(monthString + " " + String.format("%02d", i) + ", " + String.format("%02d", currentYear));

    }


    /**
     * Rebuilds the 43 day cells for currentMonth and currentYear, picks the selected day and sets
     * the today marker, then flags the surface view for redraw.
     */
    private void updateScreen() {
        // 1. determine the starting day for current month
        // 2. determine max number of days for current month
        // 3. pass that info to the surface view
        // 4. populate good fishing day if data exists

        // 1. determine the starting day for current month
        calendar.set(currentYear, currentMonth - 1, 1);


        // 2. determine max number of Days for current month
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);


        Calendar today = Calendar.getInstance();

        // The max is set before a day is selected so setProgress is not clamped to the old month's
        // range, e.g. day 31 after a 29-day month needs max 30 first.
        dateSeekBar.setMax(maxDays - 1);

        // Opens on today's day when the shown month is the current one, else on day 1.
        if ((today.get(Calendar.MONTH) == (currentMonth - 1)) && (today.get(Calendar.YEAR) == currentYear)) {
            onChangeSelectedDay(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
        } else {
            onChangeSelectedDay("1");
        }


        // 3. pass that info to the surface view
        // get the name of the month
        String calendarMonthAndYearTextViewString = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase(Locale.getDefault());

        calendarMonthAndYearTextView.setText(calendarMonthAndYearTextViewString + " - " + currentYear);


        int startingDayOfWeekIndex = 0;
        // determine the start index for the day
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                startingDayOfWeekIndex = 1;
                break;
            case Calendar.TUESDAY:
                startingDayOfWeekIndex = 2;

                break;
            case Calendar.WEDNESDAY:
                startingDayOfWeekIndex = 3;

                break;
            case Calendar.THURSDAY:
                startingDayOfWeekIndex = 4;

                break;

            case Calendar.FRIDAY:
                startingDayOfWeekIndex = 5;

                break;
            case Calendar.SATURDAY:
                startingDayOfWeekIndex = 6;

                break;

            case Calendar.SUNDAY:
                startingDayOfWeekIndex = 0;

                break;
            default:
                Log.e(TAG, "error getting name of day in a week");
                break;
        }

        // based on the index of the day of week fill days that don't belong to the month
        int dayDataListIndex = 7;
        // Blanks the leading cells before day 1; with Sunday (offset 0) the loop does not run.
        for (int actualArrayIndex = 7; actualArrayIndex < (startingDayOfWeekIndex + 7); actualArrayIndex++) {
            DayData dayData = dayDataList.get(dayDataListIndex);
            dayData.dayNumber = "";
            dayData.goodFishingDay = false;
            dayDataListIndex++;
        }


        if (hasMoonCycleDataForCurrentMonth) {

            // fill the days that belong to the month
            for (int i = 0; i < maxDays; i++) {
                // Day numbers and best-fishing flags come from the downloaded entries, read by
                // position from 0 to maxDays - 1.
                CalendarData calendarData = calendarDataArrayList.get(i);
                DayData dayData = dayDataList.get(dayDataListIndex);
                dayData.dayNumber = String.valueOf(calendarData.day);
                dayData.goodFishingDay = calendarData.isBestFishingDay;

                dayDataListIndex++;
            }

        } else {
            // Without data the cells show 1 to maxDays and no fishing marks.
            for (int i = 0; i < maxDays; i++) {
                DayData dayData = dayDataList.get(dayDataListIndex);
                dayData.dayNumber = String.valueOf(i + 1);
                dayData.goodFishingDay = false;
                dayDataListIndex++;
            }

        }


        // fill the days that don't belong to the month until the end of the grid
        for (int actualArrayIndex = dayDataListIndex; actualArrayIndex < 50; actualArrayIndex++) {
            DayData dayData = dayDataList.get(dayDataListIndex);
            dayData.dayNumber = "";
            dayData.goodFishingDay = false;
            dayDataListIndex++;
        }


        // The today marker appears only when the shown month is the month recorded at creation.
        if ((currentYear == todayYear) && (currentMonth == todayMonth)) {

            calendarSurfaceView.todayDay = String.valueOf(todayDay);
        } else {
            calendarSurfaceView.todayDay = "";
        }


        // Raised last, after all cells are written, so the view is flagged only once the list is
        // complete.
        calendarSurfaceView.allowScreenUpdate = true;

    }


    /**
     * Requests moon data for the shown month after redrawing the grid without data, or shows an
     * alert and hides the calendar when there is no location or no connection.
     */
    private void getMoonCyclesFromServer() {

        // Cleared first so the grid redraw below, and any reply for another month, do not use the
        // previous month's list.
        hasMoonCycleDataForCurrentMonth = false;

        moonRiseTimeTextView.setVisibility(View.INVISIBLE);
        moonSetTimeTextView.setVisibility(View.INVISIBLE);
        moonCycleImageView.setVisibility(View.INVISIBLE);
        updateScreen();

        // Each dismiss call also sets hideCalendar to false, so this unhides the calendar before
        // the checks below may hide it again.
        dismissAllFragments();

        if (AppInstanceData.weatherLocation == null) {
            // Because this dismiss sets hideCalendar to false, the lines after the alert must set
            // it back to true, so their order matters.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mainMoonCycleRelativeLayout,
                    50,
                    getResources().getString(R.string.sorry),
                    getResources().getString(R.string.a_valid_location_is_required_to_get_moon_cycles),
                    MoonCycleActivity.this,
                    TAG

            );

            calendarSurfaceView.hideCalendar = true;
            calendarSurfaceView.allowScreenUpdate = true;
            return;
        }


        // check for valid network connection and display a message if there is no connection
        if (!checkForValidConnection(true)) {
            return;
        }


        // The busy indicator is hidden again only in the DID_GET_MOON_CYCLES branch of
        // performBroadcastAction.
        busyIndicatorProgressBar.setVisibility(View.VISIBLE);
        Intent mServiceIntent = new Intent(MoonCycleActivity.this, GetDataFromServerServices.GetMoonCyclesIntentService.class);
        // Always asks from the first of the month, with the month zero-padded, e.g. month 3 gives
        // "-03-01".
        String dateString = currentYear + "-" + String.format("%02d", currentMonth) + "-" + "01";
        mServiceIntent.putExtra("DATE", dateString);
        // Coordinates come from the shared weatherLocation, checked for null above, and are sent
        // as floats.
        mServiceIntent.putExtra("LAT", (float) AppInstanceData.weatherLocation.latitude);
        mServiceIntent.putExtra("LON", (float) AppInstanceData.weatherLocation.longitude);
        // The TIMEZONE extra is the device zone's offset on the first of that month, e.g. -0400.
        mServiceIntent.putExtra("TIMEZONE", new SimpleDateFormat("Z", Locale.US).format(calendar.getTime()));


        startService(mServiceIntent);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Saves the shared app data and marks the app as in the background; the null check guards
        // pause before the view exists.
        NewCommonFunctions.saveAppInstanceData(MoonCycleActivity.this);
        AppInstanceData.isAppInForeground = false;

        if (calendarSurfaceView != null) calendarSurfaceView.pause();

    }


    @Override
    public void onStart() {
        super.onStart();
        NewCommonFunctions.sendGoogleAnalyticsData(MoonCycleActivity.this, "Moon Cycles Screen");


    }


    @Override
    public void onResume() {
        // Checks the shared app data before super.onResume and marks the app as in the foreground.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(MoonCycleActivity.this);

        AppInstanceData.isAppInForeground = true;
        super.onResume();


        // Every resume requests the shown month again, so returning to the screen refreshes its
        // data.
        getMoonCyclesFromServer();

        calendarSurfaceView.resume();
    }


    /**
     * Returns the live list that updateScreen rewrites, not a copy.
     */
    public List<DayData> getDayDataList() {
        return dayDataList;
    }

    /**
     * Returns false when IOUtils reports no connectivity, optionally after showing the
     * no-connection alert.
     */
    private boolean checkForValidConnection(boolean displayAlertIfNoConnection) {
        // check network

        if (!IOUtils.checkConnectivity(MoonCycleActivity.this)) {

            if (displayAlertIfNoConnection) displayNoConnectionAlert();

            return false;
        }

        return true;
    }

    private void displayNoConnectionAlert() {

        // The two dismiss calls set hideCalendar to false, so hiding the calendar has to come
        // after them.
        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();

        calendarSurfaceView.hideCalendar = true;
        calendarSurfaceView.allowScreenUpdate = true;


        alertFloatingFragment = DialogUtils.okFloatingFragment(
                R.id.mainMoonCycleRelativeLayout,
                50,
                getResources().getString(R.string.sorry),
                getResources().getString(R.string.you_need_a_valid_internet_connection),
                MoonCycleActivity.this,
                TAG

        );

    }


    /**
     * Removes the current OK alert if any and, even when there is none, unhides the calendar and
     * flags a redraw.
     */
    private void dismissAlertFloatingFragment() {

        calendarSurfaceView.hideCalendar = false;
        calendarSurfaceView.allowScreenUpdate = true;


        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }


    private void dismissLoginFloatingFragment() {

        calendarSurfaceView.hideCalendar = false;
        calendarSurfaceView.allowScreenUpdate = true;


        if (loginFloatingFragment != null) {
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
        }
    }

    private void dismissNotLoggedInFloatingFragment() {

        calendarSurfaceView.hideCalendar = false;
        calendarSurfaceView.allowScreenUpdate = true;


        if (notLoggedInAlertFloatingFragment != null) {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
        }
    }


    /**
     * Clears all three dialogs; the calendar ends up visible even when no dialog was open.
     */
    private void dismissAllFragments() {
        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();
        dismissLoginFloatingFragment();
    }


    /**
     * Handles broadcast results: moon data for the shown month, replies from alert and login
     * dialogs, and new notifications.
     */
    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {

        if (action.equals("DID_GET_MOON_CYCLES")) {

            // The previous list is dropped before the reply is checked; a reply for another month
            // leaves it null and the busy indicator visible.
            calendarDataArrayList = null;

            if (intent.hasExtra("RESULT")) {
                if (intent.getBooleanExtra("RESULT", false)) {
                    if ((AppInstanceData.calendarDataArrayList != null) && (AppInstanceData.calendarDataArrayList.size() > 0)) {
                        CalendarData calendarData = AppInstanceData.calendarDataArrayList.get(0);

                        // Replies for a month other than the shown one are ignored, e.g. when the
                        // arrows are pressed again before the last request returns.
                        if ((calendarData.month == currentMonth) && (calendarData.year == currentYear)) {

                            calendarDataArrayList = AppInstanceData.calendarDataArrayList;
                            hasMoonCycleDataForCurrentMonth = calendarDataArrayList != null;


                            // Matching data shows the phase views that getMoonCyclesFromServer hid
                            // and redraws the grid with fishing days and phase details.
                            moonRiseTimeTextView.setVisibility(View.VISIBLE);
                            moonSetTimeTextView.setVisibility(View.VISIBLE);
                            moonCycleImageView.setVisibility(View.VISIBLE);
                            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);


                            updateScreen();
                        }

                    } else {// something happened in data downloading process

                        // An empty or missing list counts as a failure: an error alert is shown
                        // and the calendar is hidden.
                        dismissNotLoggedInFloatingFragment();
                        alertFloatingFragment = DialogUtils.okFloatingFragment(
                                R.id.mainMoonCycleRelativeLayout,
                                50,
                                getResources().getString(R.string.sorry),
                                getResources().getString(R.string.an_error_occurred_while_trying_to_get_moon_cycle_data),
                                MoonCycleActivity.this,
                                TAG

                        );


                        busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                        calendarSurfaceView.hideCalendar = true;
                        calendarSurfaceView.allowScreenUpdate = true;

                    }
                } else {// something happened in data downloading process


                    // A RESULT of false is handled the same way as an empty list.
                    dismissNotLoggedInFloatingFragment();
                    alertFloatingFragment = DialogUtils.okFloatingFragment(
                            R.id.mainMoonCycleRelativeLayout,
                            50,
                            getResources().getString(R.string.sorry),
                            getResources().getString(R.string.an_error_occurred_while_trying_to_get_moon_cycle_data),
                            MoonCycleActivity.this,
                            TAG

                    );
                    busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                    calendarSurfaceView.hideCalendar = true;
                    calendarSurfaceView.allowScreenUpdate = true;
                }

            } else {// something happened in data downloading process
                // A reply without any RESULT extra is handled as a failure too.
                dismissNotLoggedInFloatingFragment();
                alertFloatingFragment = DialogUtils.okFloatingFragment(
                        R.id.mainMoonCycleRelativeLayout,
                        50,
                        getResources().getString(R.string.sorry),
                        getResources().getString(R.string.an_error_occurred_while_trying_to_get_moon_cycle_data),
                        MoonCycleActivity.this,
                        TAG

                );
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);

                calendarSurfaceView.hideCalendar = true;
                calendarSurfaceView.allowScreenUpdate = true;


            }


        } else if (action.equals("ALERT_FRAGMENT_RESULT")) {

            String resultString = intent.getStringExtra("RESULT");

            // Replies from the login prompt: YES opens the login dialog if there is a connection,
            // NO closes the prompt, and a dismiss closes the alert first, else the prompt.
            if (intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT")) {
                if (resultString.equals("YES")) {

                    if (checkForValidConnection(true)) {
                        dismissNotLoggedInFloatingFragment();
                        loginFloatingFragment = DialogUtils.LoginFragment(
                                R.id.mainMoonCycleRelativeLayout,
                                50,
                                MoonCycleActivity.this,
                                TAG + "_LOGIN_FLOATING_FRAGMENT"

                        );

                    }


                } else if (resultString.equals("NO")) {

                    dismissNotLoggedInFloatingFragment();

                } else if (resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {

                    if (alertFloatingFragment != null) {
                        dismissAlertFloatingFragment();
                    } else {
                        if (notLoggedInAlertFloatingFragment != null) {
                            dismissNotLoggedInFloatingFragment();
                        }
                    }

                }

            } else if (intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                // Replies from this screen's own OK alerts close the alert on OK or on dismissal.
                if (resultString.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if (resultString.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }

            }


        } else if (action.equals("LOGIN_FLOATING_FRAGMENT")) {


            // Only replies tagged with this screen's login tag are handled; success and dismissal
            // both close the login dialog.
            if (intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
                String resultString = intent.getStringExtra("RESULT");

                if (resultString.equals("SUCCESS")) {
                    dismissLoginFloatingFragment();


                } else if (resultString.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")) {
                    dismissLoginFloatingFragment();

                }
            }


        } else if (action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {

            // Any open alert is closed first so that alertFloatingFragment refers only to the new
            // notification alert, which shows the broadcast's message text.
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(
                    R.id.mainMoonCycleRelativeLayout,
                    50,
                    getResources().getString(R.string.new_notification),

                    intent.getExtras().getString("message"),
                    MoonCycleActivity.this,
                    TAG
            );


        }
    }
}
