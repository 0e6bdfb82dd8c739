/*
 * Shows one month of moon data: a seek bar picks a day of the displayed month, and that day's
 * phase picture, moonrise and moonset times and date label are filled from per-day data, while a
 * custom surface view draws the month grid from a shared list of day cells. Each resume or arrow
 * press first resets the month to plain day numbers. It then starts an intent service with the
 * month's first date, the saved weather location and the device zone offset.
 * performBroadcastAction receives the reply and accepts it only when its first entry matches the
 * displayed month and year, then redraws with best-fishing marks. Floating alert and login
 * fragments sit over the calendar, and showing or hiding them sets the surface view's hideCalendar
 * and allowScreenUpdate fields directly. currentMonth (1-based) and currentYear hold the displayed
 * month, and updateScreen must run after they change so the seek bar range, grid and labels agree.
 */
package com.velnevel.fishhunter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velnevel.fishhunter.customViews.CalendarSurfaceViewV2;
import com.velnevel.fishhunter.customViews.MoonCycleSeekBar;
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
 * Overrides performBroadcastAction, which handles the moon cycle service reply and the results
 * posted by its floating alert and login fragments.
 */
public class MoonCycleActivityV2 extends BroadcastFragmentActivity  {

    /**
     * Passed to the DialogUtils fragments and compared with the CALLING_ENTITY of their replies,
     * so each reply is matched to this screen.
     */
    private final String TAG = this.getClass().getSimpleName();

    private boolean isDeviceTablet;
    /**
     * Offset in dp (40 on tablets, 30 on phones) added when placing the date label over the seek
     * bar; animatedTextView converts it to pixels.
     */
    private int padding;

    /**
     * Displayed month, 1-based (January is 1), unlike Calendar.MONTH; it wraps together with
     * currentYear in the arrow handlers.
     */
    private int currentMonth;
    /**
     * True only after a matching server reply. While it is false, onChangeSelectedDay leaves the
     * phase image and times alone, and updateScreen fills the grid with plain day numbers and no
     * best-day marks.
     */
    private boolean hasMoonCycleDataForCurrentMonth = false;
    private int currentYear;
    /**
     * One Calendar that first holds today's date and is later moved by updateScreen to the first
     * day of the displayed month; getMoonCyclesFromServer formats its time to get the zone offset.
     */
    private Calendar calendar;
    /**
     * Today's date, captured once in createControlReferences and used to mark today in the grid
     * only when the displayed month and year match.
     */
    private int todayYear;
    private int todayMonth;
    private int todayDay;

    private TextView titleTextView;

    private AlertFloatingFragment alertFloatingFragment;
    private AlertFloatingFragment notLoggedInAlertFloatingFragment;
    private LoginFloatingFragment loginFloatingFragment;

    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;

    private ProgressBar busyIndicatorProgressBar;

    private ImageView moonCycleImageView;
    private TextView selectedDateTextView;
    private TextView moonSetTimeTextView;
    private TextView moonRiseTimeTextView;

    private TextView calendarMonthAndYearTextView;
    private CalendarSurfaceViewV2 calendarSurfaceView;
    private LinearLayout calendarSurfaceViewLinearLayout;
    private MoonCycleSeekBar dateSeekBar;

    private ImageView leftArrowImageView;
    private ImageView rightArrowImageView;

    /**
     * Holds 50 cells: 7 weekday headers at indices 0-6 and 43 day slots at 7-49. updateScreen
     * edits the entries in place and never replaces them.
     */
    private List<DayData> dayDataList;

    /**
     * Per-day moon data for the displayed month, indexed by day minus 1; it is cleared at the
     * start of each reply and set only when the reply matches the month.
     */
    private ArrayList<CalendarData> calendarDataArrayList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablet layouts get a larger label offset; both layouts must contain every view id looked
        // up in createControlReferences.
        isDeviceTablet = NewCommonFunctions.checkIfDeviceIsTablet(this.getApplicationContext());

        if(isDeviceTablet) {
            setContentView(R.layout.activity_moon_cycle_tablet);
            padding = 40;
        } else {
            setContentView(R.layout.activity_moon_cycle);
            padding = 30;
        }

        // Assigns dateSeekBar and the other views used below, fills the day cell list and sets the
        // displayed month to today's.
        createControlReferences();

        // The calendar grid is built in code rather than inflated, then added to its placeholder
        // layout.
        calendarSurfaceView = new CalendarSurfaceViewV2(this);
        calendarSurfaceViewLinearLayout = findViewById(R.id.calendarSurfaceViewLinearLayout);

        // add calendarSurfaceView to the linear layout
        calendarSurfaceViewLinearLayout.addView(calendarSurfaceView);

        // animatedTextView is done once the layout is created
        ViewTreeObserver vto = dateSeekBar.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The seek bar has no width until the first layout pass, so the label can only be
                // placed then; the listener removes itself so this runs once and not on every
                // later layout.
                NewCommonFunctions.removeGlobalLayoutListener(dateSeekBar, this);
                animatedTextView();
            }
        });
    }


    private void createControlReferences() {
        titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.moon_cycles);

        backButtonRelativeLayout = findViewById(R.id.backButtonRelativeLayout);
        backButtonRelativeLayout.setVisibility(View.VISIBLE);
        backButtonImageView = findViewById(R.id.backButtonImageView);
        // Back closes the activity through finish.
        backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressBackButton();
                return false;
            }
        });

        busyIndicatorProgressBar = findViewById(R.id.busyIndicatorProgressBar);
        moonCycleImageView = findViewById(R.id.moonCycleImageView);
        selectedDateTextView = findViewById(R.id.selectedDateTextView);
        moonSetTimeTextView = findViewById(R.id.moonSetTimeTextView);
        moonRiseTimeTextView = findViewById(R.id.moonRiseTimeTextView);
        calendarMonthAndYearTextView = findViewById(R.id.calendarMonthAndYearTextView);
        dateSeekBar = findViewById(R.id.dateSeekBar);
        // Progress is 0-based, so progress 0 is day 1, and the maximum, set in updateScreen, is
        // the month's day count minus 1.
        dateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Runs for user drags and also for programmatic setProgress calls that change the
                // value, so the labels and phase image follow either.
                onChangeSelectedDay(String.valueOf(progress + 1));


                // Skipped before the first layout, when the seek bar has no width yet; the global
                // layout listener in onCreate places the label then.
                if(dateSeekBar.getMeasuredWidth() > 0){
                    animatedTextView();

                    // Hands the chosen day to the grid view and resets its pressed cell to {0,0};
                    // allowScreenUpdate is raised only after those fields are set.
                    calendarSurfaceView.pressedRowCol = new int[] {0,0};
                    calendarSurfaceView.seekBarDay = String.valueOf(progress + 1);
                    calendarSurfaceView.allowScreenUpdate = true;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /* not used */ }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /* not used */ }
        });

        leftArrowImageView = findViewById(R.id.leftArrowImageView);
        // The left arrow shows the previous month; onTint and onClearTint set and reset a
        // background colour while it is pressed.
        leftArrowImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressLeftArrow();
                return false;
            }
            @Override
            public void onClearTint(ImageView imageView) {
                super.onClearTint(imageView);
                leftArrowImageView.setBackgroundColor(0);
            }
            @Override
            public void onTint(ImageView imageView) {
                super.onTint(imageView);
                leftArrowImageView.setBackgroundColor(0x80000000);
            }
        });

        rightArrowImageView = findViewById(R.id.rightArrowImageView);
        rightArrowImageView.setOnTouchListener(new TintImageViewOnTouchListener() {
            @Override
            public boolean onSuccessfulClick() {
                didPressRightArrow();
                rightArrowImageView.setBackgroundColor(0);
                return false;
            }
            @Override
            public void onClearTint(ImageView imageView) {
                super.onClearTint(imageView);
                rightArrowImageView.setBackgroundColor(0);
            }
            @Override
            public void onTint(ImageView imageView) {
                super.onTint(imageView);
                rightArrowImageView.setBackgroundColor(0x80000000);
            }
        });

        // dayData list: 7 weekday headers followed by 43 day cells
        dayDataList = new ArrayList<>();
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_sun), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_mon), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_tue), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_wed), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_thu), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_fri), false));
        dayDataList.add(new DayData(getResources().getString(R.string.day_of_week_sat), false));
        // 43 slots cover the largest need, 6 leading blanks plus 31 days (37 cells); updateScreen
        // writes indices 7 through 49.
        for(int i=0; i<43; i++){
            dayDataList.add(new DayData("", false));
        }

        // Today is fixed here once, and the displayed month starts at today's month.
        calendar = getTodaysDate();
        // Calendar.MONTH is 0-based, so 1 is added to keep currentMonth 1-based.
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentYear = calendar.get(Calendar.YEAR);
        todayYear = currentYear;
        todayMonth = currentMonth;
        todayDay = calendar.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Centres selectedDateTextView over the thumb and clamps it inside the seek bar's span. The
     * thumb position is progress / (max + 5) of the width minus 20 px, moved left by half the
     * label width and right by the dp padding. Example: width 1000, max 30, progress 14, label 120
     * px, padding 60 px, bar x 0 gives 980 * 14/35 = 392, then 392 - 60 + 60 = 392.
     */
    private void animatedTextView(){
        float paddingInPixels = CommonFunctions.convertDpsToPixel(this, padding);
        float xPosition = (dateSeekBar.getWidth() - 20) * ((float)dateSeekBar.getProgress() / (dateSeekBar.getMax() + 5));
        float xTextViewWidth = selectedDateTextView.getMeasuredWidth();
        float xPos = xPosition - xTextViewWidth/2 + paddingInPixels + dateSeekBar.getX();
        // The label's left edge may not go before the bar's x, and its right edge may not pass the
        // bar's x plus its width.
        if(xPos < dateSeekBar.getX()){
            xPos = dateSeekBar.getX();
        } else if (xPos + xTextViewWidth > dateSeekBar.getX() + dateSeekBar.getMeasuredWidth()){
            xPos = dateSeekBar.getX() + dateSeekBar.getMeasuredWidth() - xTextViewWidth;
        }
        // A zero duration moves the label at once through the animator instead of animating it.
        selectedDateTextView.animate().x(xPos).setDuration(0);
    }


    /**
     * Central day selection. It moves the seek bar and, when month data is present, shows that
     * day's phase image and rise and set times; it then always rewrites the date label. Null,
     * empty or non-numeric input does nothing.
     */
    public void onChangeSelectedDay(String selectedDay) {
        if (CommonFunctions.checkForNonEmptyAndNonNullString(selectedDay)) {
            if(isNumeric(selectedDay)){
                int day = Integer.parseInt(selectedDay);
                // When called from updateScreen this moves the thumb; when called from the seek
                // bar's own listener the value equals the one it already holds.
                dateSeekBar.setProgress(day - 1);

                if(hasMoonCycleDataForCurrentMonth){
                    // Falls back to the shared AppInstanceData list when the field is null.
                    if(calendarDataArrayList == null){
                        calendarDataArrayList = AppInstanceData.calendarDataArrayList;
                    }
                    // Expects one entry per day in order, so day 5 reads index 4.
                    CalendarData calendarData = calendarDataArrayList.get(day - 1);

                    // Phase keys map one-to-one to drawables of the same name; any other value
                    // clears the image and logs an error.
                    switch (calendarData.moonCycle) {
                        case "newmoon":
                            moonCycleImageView.setImageResource(R.drawable.newmoon);
                            break;
                        case "waningcrescent":
                            moonCycleImageView.setImageResource(R.drawable.waningcrescent);
                            break;
                        case "thirdquarter":
                            moonCycleImageView.setImageResource(R.drawable.thirdquarter);
                            break;
                        case "waninggibbous":
                            moonCycleImageView.setImageResource(R.drawable.waninggibbous);
                            break;
                        case "full":
                            moonCycleImageView.setImageResource(R.drawable.full);
                            break;
                        case "waxinggibbous":
                            moonCycleImageView.setImageResource(R.drawable.waxinggibbous);
                            break;
                        case "firstquarter":
                            moonCycleImageView.setImageResource(R.drawable.firstquarter);
                            break;
                        case "waxingcrescent":
                            moonCycleImageView.setImageResource(R.drawable.waxingcrescent);
                            break;
                        default:
                            moonCycleImageView.setImageBitmap(null);
                            Log.e(TAG, "unknown moon cycle");
                    }

                    String moonRiseTime = getString(R.string.na);
                    // A negative hour shows the na string. Otherwise hours and minutes are
                    // zero-padded, so hour 7 and minute 5 become 07:05.
                    if(calendarData.moonRiseHour >= 0){
                        moonRiseTime = String.format("%02d", calendarData.moonRiseHour) + ":" + String.format("%02d", calendarData.moonRiseMinute);
                    }
                    moonRiseTimeTextView.setText(moonRiseTime);

                    String moonSetTime = getString(R.string.na);
                    if(calendarData.moonSetHour >= 0){
                        moonSetTime = String.format("%02d", calendarData.moonSetHour) + ":" + String.format("%02d", calendarData.moonSetMinute);
                    }
                    moonSetTimeTextView.setText(moonSetTime);
                }

                String monthString;
                // Picks the abbreviated month name from resources by the 1-based currentMonth; any
                // value outside 1-12 gives an empty name.
                switch(currentMonth) {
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
                    default:
                        monthString = "";
                }

                // The day is zero-padded to two digits, so day 5 reads 05; %02d on a year never
                // shortens it.
                String dateString = monthString + " " + String.format("%02d", day) + ", " + String.format("%02d", currentYear);
                selectedDateTextView.setText(dateString);
            }
        }
    }


    /**
     * Accepts any text Double.parseDouble parses; the callers here only pass String.valueOf of an
     * int.
     */
    public static boolean isNumeric(String string) {
        try {
            Double.parseDouble(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }


    /**
     * Wraps December forward to January of the next year, then refetches; the refetch also redraws
     * the grid before any reply arrives.
     */
    private void didPressRightArrow(){
        currentMonth++;
        if (currentMonth > 12) {
            currentMonth = 1;
            currentYear++;
        }
        getMoonCyclesFromServer();

    }


    /**
     * Wraps January back to December of the previous year, then refetches.
     */
    private void didPressLeftArrow(){
        currentMonth--;
        if (currentMonth < 1) {
            currentMonth = 12;
            currentYear--;
        }
        getMoonCyclesFromServer();
    }


    /**
     * The CommonFunctions timestamp is passed to setTimeInMillis, so it is read as milliseconds
     * since the epoch.
     */
    private Calendar getTodaysDate()
    {
        Calendar todaysDate = Calendar.getInstance();
        long unixTimeStamp = (long) CommonFunctions.getUnixTimestamp();
        todaysDate.setTimeInMillis(unixTimeStamp);
        return todaysDate;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // onClick methods
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void didPressBackButton() {
        finish();
    }


    /**
     * Rebuilds the seek bar range, selected day, month title and 50-cell grid for the displayed
     * month, then tells the grid view to update. Example: a 31-day month starting on a Wednesday
     * (DAY_OF_WEEK 4) gets blanks at indices 7-9, days 1-31 at 10-40 and blanks at 41-49.
     */
    private void updateScreen(){

        // Moving to day 1 makes the DAY_OF_WEEK read below give the weekday the month starts on.
        calendar.set(currentYear, currentMonth - 1, 1); // month is 0 based

        int numberOfDaysInThisMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Progress runs from 0 to days minus 1, so a 28-day month gives max 27.
        dateSeekBar.setMax(numberOfDaysInThisMonth - 1);

        // Selects today's day when today's month is shown, read from a fresh Calendar.getInstance;
        // any other month starts at day 1.
        Calendar todaysCalendar = Calendar.getInstance();
        if(todaysCalendar.get(Calendar.MONTH) == (currentMonth - 1) && todaysCalendar.get(Calendar.YEAR) == currentYear){
            int currentDay = todaysCalendar.get(Calendar.DAY_OF_MONTH);
            onChangeSelectedDay(String.valueOf(currentDay));

        } else {
            onChangeSelectedDay("1");
        }

        // Full month name in the device locale, upper-cased, followed by the year.
        String monthName = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()).toUpperCase(Locale.getDefault());
        calendarMonthAndYearTextView.setText(monthName + " - " + currentYear);

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int firstBlankDay;
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the number of leading
        // blanks is that value minus 1, which matches the Sunday-first headers at indices 0-6.
        switch (dayOfWeek) {
            case 1:
                firstBlankDay = 0;
                break;
            case 2:
                firstBlankDay = 1;
                break;
            case 3:
                firstBlankDay = 2;
                break;
            case 4:
                firstBlankDay = 3;
                break;
            case 5:
                firstBlankDay = 4;
                break;
            case 6:
                firstBlankDay = 5;
                break;
            case 7:
                firstBlankDay = 6;
                break;
            default:
                Log.e(TAG, "error getting name of day in a week");
                firstBlankDay = 0;
        }

        int dayDataListIndex = 7;
        int calendarIndex = 7;
        // Blanks the cells before day 1. The loop variable only counts firstBlankDay iterations;
        // dayDataListIndex tracks the cell.
        for(int i=calendarIndex; i<(calendarIndex + firstBlankDay); i++){
            DayData dayData = dayDataList.get(dayDataListIndex);
            dayData.dayNumber = "";
            dayData.goodFishingDay = false;
            dayDataListIndex++;
        }

        if(hasMoonCycleDataForCurrentMonth) {
            // Needs calendarDataArrayList to hold at least numberOfDaysInThisMonth entries. The
            // shown number comes from each entry's day, and the mark comes from isBestFishingDay.
            for (int i = 0; i < numberOfDaysInThisMonth; i++) {
                CalendarData calendarData = calendarDataArrayList.get(i);
                DayData dayData = dayDataList.get(dayDataListIndex);
                dayData.dayNumber = String.valueOf(calendarData.day);
                dayData.goodFishingDay = calendarData.isBestFishingDay;
                dayDataListIndex++;
            }
        } else {
            // Without data the grid still shows day numbers 1 to n, with no marks.
            for (int i = 0; i < numberOfDaysInThisMonth; i++) {
                DayData dayData = dayDataList.get(dayDataListIndex);
                dayData.dayNumber = String.valueOf(i + 1);
                dayData.goodFishingDay = false;
                dayDataListIndex++;
            }
        }

        // Clears cells left over from a longer month, up to the last index, 49.
        for (int j=dayDataListIndex; j<50; j++){
            DayData dayData = dayDataList.get(j);
            dayData.dayNumber = "";
            dayData.goodFishingDay = false;
        }

        // Today is marked only in today's month and year and is cleared elsewhere.
        if(currentYear == todayYear && currentMonth == todayMonth){
            calendarSurfaceView.todayDay = String.valueOf(todayDay);
        } else {
            calendarSurfaceView.todayDay = "";
        }

        // Unlike the seek bar listener, this clears seekBarDay; allowScreenUpdate is set last,
        // after the cells are written.
        calendarSurfaceView.pressedRowCol = new int[] {0,0};
        calendarSurfaceView.seekBarDay = "";
        calendarSurfaceView.allowScreenUpdate = true;
    }


    /**
     * Resets the screen to the no-data state and requests the displayed month, whose reply arrives
     * in performBroadcastAction as DID_GET_MOON_CYCLES. Nothing is requested without a saved
     * weather location or a connection.
     */
    private void getMoonCyclesFromServer(){

        // Cleared first, so that updateScreen below draws plain day numbers and
        // onChangeSelectedDay leaves the phase views alone while the request runs.
        hasMoonCycleDataForCurrentMonth = false;

        moonRiseTimeTextView.setVisibility(View.INVISIBLE);
        moonSetTimeTextView.setVisibility(View.INVISIBLE);
        moonCycleImageView.setVisibility(View.INVISIBLE);

        updateScreen();
        // Leaves hideCalendar false, so the calendar shows again unless an alert below sets it
        // back.
        dismissAllFragments();

        if(AppInstanceData.weatherLocation == null){
            // this has to be the 'ok' version to have the OK and not the YES/NO buttons
            dismissAlertFloatingFragment();
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.moonCycleMainRelativeLayout, 50,
                    getResources().getString(R.string.sorry), getResources().getString(R.string.a_valid_location_is_required_to_get_moon_cycles), this, TAG);
            // the alert is displayed over the calendar view and should be hidden
            calendarSurfaceView.hideCalendar = true;
            // hideCalendar is set after the dismiss calls because each of them resets it to false.
            calendarSurfaceView.allowScreenUpdate = true;
            return;
        }

        if(checkForValidConnection(true)) {
            // Stays visible until a reply is handled in performBroadcastAction.
            busyIndicatorProgressBar.setVisibility(View.VISIBLE);

            // The device zone's offset on the first of that month (updateScreen above set the
            // calendar there), as the days shown are the device's, e.g. -0400.
            String timeZone = new SimpleDateFormat("Z", Locale.US).format(calendar.getTime());
            Intent getMoonCyclesIntent = new Intent(this, GetDataFromServerServices.GetMoonCyclesIntentService.class);
            // DATE is the first of the month as year-MM-01, with month 3 padded to 03.
            getMoonCyclesIntent.putExtra("DATE", String.valueOf(currentYear) + "-" + String.format("%02d",currentMonth) + "-" + "01");
            // The coordinates are narrowed to float for the extras.
            getMoonCyclesIntent.putExtra("LAT", (float)AppInstanceData.weatherLocation.latitude);
            getMoonCyclesIntent.putExtra("LON", (float)AppInstanceData.weatherLocation.longitude);
            getMoonCyclesIntent.putExtra("TIMEZONE", timeZone);
            startService(getMoonCyclesIntent);
        }
    }


    /**
     * Saves the shared app data, marks the app as in the background and pauses the grid view when
     * it exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        NewCommonFunctions.saveAppInstanceData(this);
        AppInstanceData.isAppInForeground = false;

        if (calendarSurfaceView != null){
            calendarSurfaceView.pause();
        }
    }


    @Override
    public void onStart(){
        super.onStart();
        // for viewing statistics
        NewCommonFunctions.sendGoogleAnalyticsData(this, "Moon Cycles Screen");
    }


    @Override
    public void onResume() {
        // The shared data is checked and possibly reset before super.onResume and before the fetch
        // below reads AppInstanceData.weatherLocation.
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);
        AppInstanceData.isAppInForeground = true;

        super.onResume();

        // Every resume refetches the displayed month, which also dismisses any alert that was
        // showing.
        getMoonCyclesFromServer();
        calendarSurfaceView.resume();
    }


    /**
     * Returns the live list, not a copy, so updateScreen's in-place edits are seen through this
     * reference.
     */
    public List<DayData> getDayDataList(){
        return dayDataList;
    }


    /**
     * Returns the result of IOUtils.checkConnectivity, and shows the no-connection alert on
     * failure only when displayAlert is true.
     */
    private boolean checkForValidConnection(boolean displayAlert){
        if (!IOUtils.checkConnectivity(this)) {
            if(displayAlert){
                displayNoConnectionAlert();
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * The dismiss calls reset hideCalendar to false, so it is set to true only after them, and
     * then the alert is shown.
     */
    private void displayNoConnectionAlert(){
        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();
        // the alert is displayed over the calendar view and should be hidden
        calendarSurfaceView.hideCalendar = true;
        calendarSurfaceView.allowScreenUpdate = true;

        // this has to be the 'ok' version to have the OK and not the YES/NO buttons
        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.moonCycleMainRelativeLayout, 50,
                getResources().getString(R.string.sorry), getResources().getString(R.string.you_need_a_valid_internet_connection), this, TAG);
    }


    /**
     * Each dismiss method clears hideCalendar, raises allowScreenUpdate, removes its fragment if
     * one is present and nulls the field, so calling it when nothing is shown only resets the
     * flags.
     */
    private void dismissAlertFloatingFragment(){
        calendarSurfaceView.hideCalendar = false;
        calendarSurfaceView.allowScreenUpdate = true;

        if (alertFloatingFragment != null) {
            alertFloatingFragment.removeFragment();
            alertFloatingFragment = null;
        }
    }


    private void dismissLoginFloatingFragment(){
        calendarSurfaceView.hideCalendar = false;
        calendarSurfaceView.allowScreenUpdate = true;

        if (loginFloatingFragment != null) {
            loginFloatingFragment.removeFragment();
            loginFloatingFragment = null;
        }
    }


    private void dismissNotLoggedInFloatingFragment(){
        calendarSurfaceView.hideCalendar = false;
        calendarSurfaceView.allowScreenUpdate = true;

        if (notLoggedInAlertFloatingFragment != null) {
            notLoggedInAlertFloatingFragment.removeFragment();
            notLoggedInAlertFloatingFragment = null;
        }
    }


    /**
     * Called before any new alert in getMoonCyclesFromServer so that no earlier fragment stays
     * over the calendar.
     */
    private void dismissAllFragments(){
        dismissAlertFloatingFragment();
        dismissNotLoggedInFloatingFragment();
        dismissLoginFloatingFragment();
    }


    @Override
    public void performBroadcastAction(Context context, Intent intent, String action) {
        if (action.equals("DID_GET_MOON_CYCLES")) {

            // Cleared before the reply is checked, so a failed or mismatched reply leaves no stale
            // list; onChangeSelectedDay reads the shared list again only when the flag is set.
            calendarDataArrayList = null;
            if(intent.hasExtra("RESULT")){
                boolean success = intent.getBooleanExtra("RESULT", false);
                if(success == true) {
                    if(AppInstanceData.calendarDataArrayList != null && AppInstanceData.calendarDataArrayList.size() >0){
                        // double-check that we have the right calendar data for the requested month
                        CalendarData firstCalendarData = AppInstanceData.calendarDataArrayList.get(0);
                        // A reply for a month no longer displayed, for example after quick arrow
                        // presses, is ignored here, and the flag stays false.
                        if(firstCalendarData.month == currentMonth && firstCalendarData.year == currentYear) {
                            calendarDataArrayList = AppInstanceData.calendarDataArrayList;
                            hasMoonCycleDataForCurrentMonth = true;
                            moonRiseTimeTextView.setVisibility(View.VISIBLE);
                            moonSetTimeTextView.setVisibility(View.VISIBLE);
                            moonCycleImageView.setVisibility(View.VISIBLE);
                            busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                            updateScreen();
                        }
                    } else {
                        // A success with a null or empty list gets the same error alert as a
                        // failed request.
                        dismissNotLoggedInFloatingFragment();
                        // this has to be the 'ok' version to have the OK and not the YES/NO buttons
                        alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.moonCycleMainRelativeLayout, 50,
                                getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_moon_cycle_data), this, TAG);
                        busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                        // the alert is displayed over the calendar view and should be hidden
                        calendarSurfaceView.hideCalendar = true;
                        calendarSurfaceView.allowScreenUpdate = true;
                    }
                } else {
                    // A failed request; it gets the same error alert as a reply with no RESULT
                    // extra below.
                    dismissNotLoggedInFloatingFragment();

                    // this has to be the 'ok' version to have the OK and not the YES/NO buttons
                    alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.moonCycleMainRelativeLayout, 50,
                            getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_moon_cycle_data), this, TAG);
                    busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                    // the alert is displayed over the calendar view and should be hidden
                    calendarSurfaceView.hideCalendar = true;
                    calendarSurfaceView.allowScreenUpdate = true;
                }
            } else {
                dismissNotLoggedInFloatingFragment();
                // this has to be the 'ok' version to have the OK and not the YES/NO buttons
                alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.moonCycleMainRelativeLayout, 50,
                        getResources().getString(R.string.sorry), getResources().getString(R.string.an_error_occurred_while_trying_to_get_moon_cycle_data), this, TAG);
                busyIndicatorProgressBar.setVisibility(View.INVISIBLE);
                // the alert is displayed over the calendar view and should be hidden
                calendarSurfaceView.hideCalendar = true;
                calendarSurfaceView.allowScreenUpdate = true;
            }

        } else if(action.equals("ALERT_FRAGMENT_RESULT")) {
            // one of the AlertFragments is being dismissed/responded
            if(intent.getStringExtra("CALLING_ENTITY").equals("DISPLAY_LOGIN_FRAGMENT")){
                // The login prompt's answer is YES, NO or a dismissal.
                String result = intent.getStringExtra("RESULT");
                if(result.equals("YES")) {
                    // user wants to log in
                    if(checkForValidConnection(true)){
                        // The prompt is replaced by the login fragment only when a connection
                        // exists; otherwise the no-connection alert is shown instead.
                        dismissNotLoggedInFloatingFragment();
                        loginFloatingFragment = DialogUtils.LoginFragment(R.id.moonCycleMainRelativeLayout, 50, this, TAG + "_LOGIN_FLOATING_FRAGMENT");
                    }

                } else if(result.equals("NO")) {
                    // user wants to cancel
                    dismissNotLoggedInFloatingFragment();

                } else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    // Dismisses whichever alert is showing, checking the general alert first.
                    if(alertFloatingFragment != null){
                        dismissAlertFloatingFragment();
                    } else if (notLoggedInAlertFloatingFragment != null) {
                        dismissNotLoggedInFloatingFragment();
                    }
                }
            } else if(intent.getStringExtra("CALLING_ENTITY").equals(TAG)) {
                // Replies from this screen's own OK alerts; both OK and a dismissal close the
                // alert.
                String result = intent.getStringExtra("RESULT");
                if(result.equals("OK")) {
                    dismissAlertFloatingFragment();
                } else if(result.equals("DISMISS_ALERT_FLOATING_FRAGMENT")) {
                    dismissAlertFloatingFragment();
                }
            }

        } else if(action.equals("LOGIN_FLOATING_FRAGMENT")) {
            // Only login results tagged with this screen's suffix are handled, and both success
            // and a dismissal close the login fragment.
            if(intent.getStringExtra("CALLING_ENTITY").equals(TAG + "_LOGIN_FLOATING_FRAGMENT")) {
                String result = intent.getStringExtra("RESULT");
                if (result.equals("SUCCESS")) {
                    dismissLoginFloatingFragment();
                } else if (result.equals("DISMISS_LOGIN_FLOATING_FRAGMENT")) {
                    dismissLoginFloatingFragment();
                }
            }
        } else if(action.equals("DID_RECEIVE_NEW_NOTIFICATION")) {
            // Any current alert is replaced by one showing the notification's message extra; the
            // dismiss call leaves hideCalendar false here.
            dismissAlertFloatingFragment();

            // this has to be the 'ok' version to have the OK and not the YES/NO buttons
            alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.moonCycleMainRelativeLayout, 50,
                    getResources().getString(R.string.new_notification), intent.getExtras().getString("message"), this, TAG);
        }
    }

}
