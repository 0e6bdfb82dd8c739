/*
 * Lets the user choose a start date, end date, start time and end time using one date picker and
 * one time picker, and returns them to the caller when the user goes back. The four field buttons
 * set buttonIndex. setToCorrectPicker and updatePicker then show the matching picker loaded with
 * that field's stored value, and updateSegmentedControl highlights the field. The two picker
 * listeners write user edits into the shared int fields according to buttonIndex. They then
 * enforce two rules: the end date is never before the start date, and the end time is at least one
 * minute after the start time. A broadcast receiver, registered in onResume and unregistered in
 * onPause, shows notification alerts while the screen is visible.
 */
package com.velnevel.fishhunter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.velnevel.fishhunter.data.AppInstanceData;
import com.velnevel.fishhunter.floatingFragments.AlertFloatingFragment;
import com.velnevel.fishhunter.interfaces.TintImageViewOnTouchListener;
import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.DialogUtils;
import com.velnevel.fishhunter.utils.NewCommonFunctions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import timber.log.Timber;

public class CatchesMonthV2Activity extends FragmentActivity {
    
    /**
     * Tags log lines, and is passed to the alert fragment as its caller; performBroadcastAction
     * only handles alert results whose CALLING_ENTITY equals this value.
     */
    private final String TAG = getClass().getName();
    /**
     * These two ids are only compared in updatePicker, where they choose between the date branch
     * and the time branch.
     */
    private static final int DATE_DIALOG_ID = 1901;
    private static final int TIME_DIALOG_ID = 1902;
    private AlertFloatingFragment alertFloatingFragment;
    private BroadcastReceiver mReceiver;
    private TextView titleTextView;
    private RelativeLayout backButtonRelativeLayout;
    private ImageView backButtonImageView;
    private ImageView segmentedControlImageView;
    private RelativeLayout startDateRelativeLayout;
    private TextView startDateTextView;
    private RelativeLayout endDateRelativeLayout;
    private TextView endDateTextView;
    private RelativeLayout startTimeRelativeLayout;
    private TextView startTimeTextView;
    private RelativeLayout endTimeRelativeLayout;
    private TextView endTimeTextView;
    private DatePicker catchesMonthDatePicker;
    private TimePicker catchesMonthTimePicker;
    /**
     * Holds the picker id last chosen by setToCorrectPicker.
     */
    private int currentID;
    /**
     * Field being edited: 0 start date, 1 end date, 2 start time, 3 end time. Only the four click
     * listeners set it, and the picker listeners and both update methods read it.
     */
    private int buttonIndex;

    /**
     * Months in these fields are 1-based (January is 1); every call to DatePicker or Calendar
     * subtracts or adds 1. Hours run 0 to 23.
     */
    private int startDateYear;
    private int startDateMonth;
    private int startDateDay;
    private int startTimeHour;
    private int startTimeMinute;
    private int endDateYear;
    private int endDateMonth;
    private int endDateDay;
    private int endTimeHour;
    private int endTimeMinute;

    private DatePicker.OnDateChangedListener mDateSetListener;
    private TimePicker.OnTimeChangedListener mTimeSetListener;
    private ArrayList<String> monthNameList;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catches_month_v2);

        this.createControlReferences();
        this.initArgument();
    }   //  end onCreate
    
    
    @Override
    public void onBackPressed() {
        this.didPressBackButton();
    }
    
    
    /**
     * Time extras are offsets within a day, for example 23:59 gives 86,340,000 ms. Date extras are
     * local midnight of the chosen day.
     */
    private void didPressBackButton() {
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        returnIntent.putExtra("NEW_START_TIME_IN_MILLISECONDS", this.converTimeToMilliseconds(this.startTimeHour, this.startTimeMinute));
        returnIntent.putExtra("NEW_END_TIME_IN_MILLISECONDS", this.converTimeToMilliseconds(this.endTimeHour, this.endTimeMinute));

        returnIntent.putExtra("NEW_START_DATE_IN_MILLISECONDS", this.convertDateToMilliseconds(this.startDateYear, this.startDateMonth, this.startDateDay));
        // end date is extended to 23:59:59 of that day
        returnIntent.putExtra("NEW_END_DATE_IN_MILLISECONDS", this.convertDateToMilliseconds(this.endDateYear, this.endDateMonth, this.endDateDay) + 86399000L);

        // Closing here returns the intent built above to the calling activity.
        CatchesMonthV2Activity.this.finish();
    }


    /**
     * Index 0 is the start date, 1 the end date, 2 the start time and 3 the end time. Dates show
     * the date picker and times show the time picker. The visible picker is refreshed by
     * updatePicker.
     */
    private void setToCorrectPicker() {
        // Case 0 has no label of its own and falls to default, as does any unexpected index, so
        // both show the date picker.
        switch (buttonIndex) {
            case 1:
                currentID = DATE_DIALOG_ID;
                catchesMonthDatePicker.setVisibility(View.VISIBLE);
                catchesMonthTimePicker.setVisibility(View.INVISIBLE);
                break;

            case 2:
                currentID = TIME_DIALOG_ID;
                catchesMonthDatePicker.setVisibility(View.INVISIBLE);
                catchesMonthTimePicker.setVisibility(View.VISIBLE);
                break;

            case 3:
                currentID = TIME_DIALOG_ID;
                catchesMonthDatePicker.setVisibility(View.INVISIBLE);
                catchesMonthTimePicker.setVisibility(View.VISIBLE);
                break;

            default:
                currentID = DATE_DIALOG_ID;
                catchesMonthDatePicker.setVisibility(View.VISIBLE);
                catchesMonthTimePicker.setVisibility(View.INVISIBLE);
        }

        // Loads the newly visible picker with the stored value of the selected field.
        this.updatePicker(currentID);
    }


    /**
     * The selected field's text turns base_v2 and the other three turn white; the segment image is
     * swapped to match.
     */
    private void updateSegmentedControl() {
        switch (buttonIndex) {
            case 1:
                segmentedControlImageView.setImageDrawable(getResources().getDrawable(R.drawable.catch_filter_date_btn_2_selected));
                startDateTextView.setTextColor(getResources().getColor(R.color.white));
                endDateTextView.setTextColor(getResources().getColor(R.color.base_v2));
                startTimeTextView.setTextColor(getResources().getColor(R.color.white));
                endTimeTextView.setTextColor(getResources().getColor(R.color.white));
                break;

            case 2:
                segmentedControlImageView.setImageDrawable(getResources().getDrawable(R.drawable.seg_2_selected));
                startDateTextView.setTextColor(getResources().getColor(R.color.white));
                endDateTextView.setTextColor(getResources().getColor(R.color.white));
                startTimeTextView.setTextColor(getResources().getColor(R.color.base_v2));
                endTimeTextView.setTextColor(getResources().getColor(R.color.white));
                break;

            case 3:
                segmentedControlImageView.setImageDrawable(getResources().getDrawable(R.drawable.seg_3_selected));
                startDateTextView.setTextColor(getResources().getColor(R.color.white));
                endDateTextView.setTextColor(getResources().getColor(R.color.white));
                startTimeTextView.setTextColor(getResources().getColor(R.color.white));
                endTimeTextView.setTextColor(getResources().getColor(R.color.base_v2));
                break;

            default:
                segmentedControlImageView.setImageDrawable(getResources().getDrawable(R.drawable.catch_filter_date_btn_1_selected));
                startDateTextView.setTextColor(getResources().getColor(R.color.base_v2));
                endDateTextView.setTextColor(getResources().getColor(R.color.white));
                startTimeTextView.setTextColor(getResources().getColor(R.color.white));
                endTimeTextView.setTextColor(getResources().getColor(R.color.white));
        }
    }


    private void setMonthNameList() {
        this.monthNameList = new ArrayList<>();

        monthNameList.add("January");
        monthNameList.add("February");
        monthNameList.add("March");
        monthNameList.add("April");
        monthNameList.add("May");
        monthNameList.add("June");
        monthNameList.add("July");
        monthNameList.add("August");
        monthNameList.add("September");
        monthNameList.add("October");
        monthNameList.add("November");
        monthNameList.add("December");
    }


    /**
     * Compares year, then month, then day. If the end date is earlier, the start date is copied
     * into it. For example, start 3/10 and end 3/5 of the same year makes the end 3/10. An equal
     * date is left alone.
     */
    private void mainMinimumEndDateToBeStartDate() {
        boolean isEndDateBeforeStartDate = false;

        if (this.startDateYear > this.endDateYear) {
            isEndDateBeforeStartDate = true;
        } else {
            if (this.startDateYear == this.endDateYear ) {

                if (this.startDateMonth > this.endDateMonth) {
                    isEndDateBeforeStartDate = true;
                } else {

                    if ((this.startDateMonth == this.endDateMonth ) && (this.startDateDay > this.endDateDay)) {
                        isEndDateBeforeStartDate = true;
                    }
                }
            }
        }

        if (isEndDateBeforeStartDate) {
            this.correctEndDate(this.startDateMonth, this.startDateDay, this.startDateYear);
        }
    }


    /**
     * Compares only hours and minutes, not dates. If the start hour is later, the end becomes
     * start plus one minute. If the hours are equal and the start minute is the same or later,
     * only the end minute moves. Returns true when the end time was changed.
     */
    private boolean maintainTimeByOneMinuteDifferenceAtLeast() {
        boolean hasBeenChanged = false;

        // The end time must be at least one minute after the start time
        if (this.startTimeHour <= this.endTimeHour) {
            if (this.startTimeHour == this.endTimeHour) {

                if (this.startTimeMinute >= this.endTimeMinute) {
                    this.endTimeMinute = this.startTimeMinute + 1;

                    hasBeenChanged = true;
                }
            }

        } else {
            this.endTimeHour = this.startTimeHour;
            this.endTimeMinute = this.startTimeMinute + 1;

            hasBeenChanged = true;
        }

        if (hasBeenChanged) {

            // Carries the overflow. A start of 23:59 gives an end minute of 60, which becomes 0
            // with hour 24. Hour 24 then becomes 0 and moves the end date one day forward.
            if (this.endTimeMinute == 60) {

                this.endTimeMinute = 0;
                this.endTimeHour++;
            }

            if (this.endTimeHour == 24) {

                this.endTimeHour = 0;
                this.endDateDay++;

                // Normalizes the day that was just incremented. For example, day 31 of April
                // becomes May 1.
                this.correctEndDate(this.endDateMonth, this.endDateDay, this.endDateYear);
            }
        }

        return hasBeenChanged;
    }


    private void createControlReferences() {
        // The listeners below read buttonIndex, and onResume calls setToCorrectPicker, so index 0
        // here makes the start date the first field shown.
        this.setMonthNameList();

        buttonIndex = 0;

        this.titleTextView = (TextView) findViewById(R.id.titleTextView);
        this.titleTextView.setText(getResources().getString(R.string.date_time));

        this.backButtonRelativeLayout = (RelativeLayout) findViewById(R.id.backButtonRelativeLayout);
        this.backButtonRelativeLayout.setVisibility(View.VISIBLE);
        this.backButtonImageView = (ImageView) findViewById(R.id.backButtonImageView);
        this.backButtonImageView.setOnTouchListener(new TintImageViewOnTouchListener() {

            @Override
            public boolean onSuccessfulClick() {

                CatchesMonthV2Activity.this.didPressBackButton();

                return false;
            }
        });





        segmentedControlImageView = (ImageView) findViewById(R.id.segmentedControlImageView);

        this.startDateRelativeLayout = (RelativeLayout) findViewById(R.id.startDateRelativeLayout);
        // Each of the four field buttons follows the same pattern: set the index, swap and reload
        // the picker, then restyle the segments.
        this.startDateRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                buttonIndex = 0;

                CatchesMonthV2Activity.this.setToCorrectPicker();

                updateSegmentedControl();
            }
        });

        startDateTextView = (TextView) findViewById(R.id.startDateTextView);

        endDateRelativeLayout = (RelativeLayout) findViewById(R.id.endDateRelativeLayout);
        endDateRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonIndex = 1;

                CatchesMonthV2Activity.this.setToCorrectPicker();

                updateSegmentedControl();
            }
        });

        endDateTextView = (TextView) findViewById(R.id.endDateTextView);

        startTimeRelativeLayout = (RelativeLayout) findViewById(R.id.startTimeRelativeLayout);
        startTimeRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonIndex = 2;

                CatchesMonthV2Activity.this.setToCorrectPicker();

                updateSegmentedControl();
            }
        });

        startTimeTextView = (TextView) findViewById(R.id.startTimeTextView);

        endTimeRelativeLayout = (RelativeLayout) findViewById(R.id.endTimeRelativeLayout);
        endTimeRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buttonIndex = 3;

                CatchesMonthV2Activity.this.setToCorrectPicker();

                updateSegmentedControl();
            }
        });

        endTimeTextView = (TextView) findViewById(R.id.endTimeTextView);

        catchesMonthDatePicker = (DatePicker) findViewById(R.id.catchesMonthDatePicker);

        catchesMonthTimePicker = (TimePicker) findViewById(R.id.catchesMonthTimePicker);
        // Starts hidden because index 0 selects the date picker.
        catchesMonthTimePicker.setVisibility(View.INVISIBLE);

        // DatePicker reports 0-based months, so 1 is added before storing. This listener is
        // attached by init in initArgument.
        mDateSetListener = new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                // Every index except 0 writes the end date, but the date picker is only shown for
                // indexes 0 and 1. This branch does not compare against the start date because
                // updatePicker sets the picker's minimum date to the start date for the end field.
                if (buttonIndex != 0) {
                    endDateYear = year;
                    endDateMonth = month + 1;
                    endDateDay = day;

                    maintainTimeByOneMinuteDifferenceAtLeast();
                } else {
                    startDateYear = year;
                    startDateMonth = month + 1;
                    startDateDay = day;

                    // Pushes the end date up to the new start date before the time rule runs,
                    // because that rule can move the end day forward again.
                    mainMinimumEndDateToBeStartDate();



                    maintainTimeByOneMinuteDifferenceAtLeast();
                }
            }

        };

        // Writes the start time for index 2 and the end time otherwise, then applies the
        // one-minute rule.
        mTimeSetListener = new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        if (buttonIndex != 2) {
                            endTimeHour = hourOfDay;
                            endTimeMinute = minute;

                            boolean hasBeenChanged = CatchesMonthV2Activity.this.maintainTimeByOneMinuteDifferenceAtLeast();

                            // The corrected end time exists only in the fields, so the picker is
                            // moved to show it. Posting defers the move until after this callback
                            // returns.
                            if (hasBeenChanged) {
                                // move the picker to the corrected end time
                                catchesMonthTimePicker.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Unlike updatePicker, this code leaves the listener
                                        // attached while it sets the hour and minute.
                                        int minute = endTimeMinute;
                                        // The stored end time is already carried into the hour;
                                        // these checks only keep minute and hour in range.
                                        if (minute == 60) {
                                            endTimeHour++;
                                            minute = 0;
                                        }
                                        if (endTimeHour >= 24) {
                                            endTimeHour = 0;
                                        }
                                        catchesMonthTimePicker.setCurrentHour(endTimeHour);
                                        catchesMonthTimePicker.setCurrentMinute(minute);
                                        catchesMonthTimePicker.invalidate();
                                    }
                                });
                            }

                            CatchesMonthV2Activity.this.maintainTimeByOneMinuteDifferenceAtLeast();
                        } else {
                            // When the start time pushes the end time forward, only the fields
                            // change; the picker keeps showing the start time.
                            startTimeHour = hourOfDay;
                            startTimeMinute = minute;

                            CatchesMonthV2Activity.this.maintainTimeByOneMinuteDifferenceAtLeast();
                        }
            }

        };

        catchesMonthTimePicker.setOnTimeChangedListener(mTimeSetListener);
        // Matches the 0 to 23 hours stored in the fields.
        catchesMonthTimePicker.setIs24HourView(true);

    }


    private void initArgument() {
        final Intent intent = getIntent();

        // Start and end times are not read from the intent. They always begin as 00:00 and 23:59.
        long newStartTimeInMilliseconds = this.converTimeToMilliseconds(0, 0);
        if (newStartTimeInMilliseconds == -1) {
            Log.e(this.TAG, "start time could not be found");
        } else {
            this.startTimeHour = 0;
            this.startTimeMinute = 0;
        }

        long newEndTimeInMilliseconds = this.converTimeToMilliseconds(23, 59);
        if (newEndTimeInMilliseconds == -1) {
            Log.e(this.TAG, "end time could not be found");
        } else {
            this.endTimeHour = 23;
            this.endTimeMinute = 59;
        }

        // -1 marks a missing extra. When it is missing, the start date becomes today's date.
        long newStartDateInMilliseconds = intent.getLongExtra("NEW_START_DATE_IN_MILLISECONDS", -1);
        if (newStartDateInMilliseconds == -1) {
            Log.e(this.TAG, "start date could not be found, the date will be set to today");

            Calendar todaysDate = this.getTodaysDate();

            this.startDateYear = todaysDate.get(Calendar.YEAR);
            this.startDateMonth = todaysDate.get(Calendar.MONTH) + 1;
            this.startDateDay = todaysDate.get(Calendar.DAY_OF_MONTH);

            this.mainMinimumEndDateToBeStartDate();
        } else {
            Calendar newStartDate = Calendar.getInstance();
            newStartDate.setTimeInMillis(newStartDateInMilliseconds);

            this.startDateYear = newStartDate.get(Calendar.YEAR);
            this.startDateMonth = newStartDate.get(Calendar.MONTH) + 1;
            this.startDateDay = newStartDate.get(Calendar.DAY_OF_MONTH);
        }

        // An end value written by didPressBackButton is 23:59:59 of its day, so Calendar reads
        // back that same day. When the extra is missing, the end fields stay 0.
        long newEndDateInMilliseconds = intent.getLongExtra("NEW_END_DATE_IN_MILLISECONDS", -1);
        if (newEndDateInMilliseconds == -1) {
            Log.e(this.TAG, "end date could not be found");
        } else {
            Calendar newEndDate = Calendar.getInstance();
            newEndDate.setTimeInMillis(newEndDateInMilliseconds);

            this.endDateYear = newEndDate.get(Calendar.YEAR);
            this.endDateMonth = newEndDate.get(Calendar.MONTH) + 1;
            this.endDateDay = newEndDate.get(Calendar.DAY_OF_MONTH);
        }

        // This also fills a missing end date. For example, end year 0 is earlier than any start
        // year, so the start date is copied into the end date.
        this.mainMinimumEndDateToBeStartDate();

        this.maintainTimeByOneMinuteDifferenceAtLeast();

        // Shows the start date first, with a 0-based month, and attaches mDateSetListener.
        this.catchesMonthDatePicker.init(this.startDateYear, this.startDateMonth - 1, this.startDateDay, mDateSetListener);
    }


    private Calendar getTodaysDate() {
        Calendar returnCalendar = Calendar.getInstance();
        returnCalendar.setTimeInMillis((long) CommonFunctions.getUnixTimestamp());

        return returnCalendar;
    }


    /**
     * Builds local midnight for a 1-based month. The same day in another time zone gives a
     * different value, and (1970, 1, 1) is 0 only when the zone is UTC.
     */
    private long convertDateToMilliseconds(int year, int month, int day) {
        long returnTime = -1;

        Calendar dateAndTime = Calendar.getInstance();

        // hour, minute and second of the day are zeroed out
        dateAndTime.set(year, month - 1, day, 0, 0, 0);
        dateAndTime.set(Calendar.MILLISECOND, 0);

        Date date = dateAndTime.getTime();

        Timber.d("Date: %s", date.getTime());

        returnTime = date.getTime();

        return returnTime;
    }


    private void updatePicker(int id) {      

        // The start date is bounded below by the epoch day. The end date is bounded below by the
        // start date, so the end picker cannot go before the start.
        if (id == DATE_DIALOG_ID) {
            if (buttonIndex != 1) {
                catchesMonthDatePicker.updateDate(this.startDateYear, this.startDateMonth - 1, this.startDateDay);
                catchesMonthDatePicker.setMinDate(this.convertDateToMilliseconds(1970, 1, 1));

            } else {
                // Normalizes the end fields before they go to the picker, because updateDate needs
                // a real calendar day.
                this.correctEndDate(endDateMonth, endDateDay, endDateYear);

                catchesMonthDatePicker.updateDate(endDateYear, endDateMonth - 1, endDateDay);
                catchesMonthDatePicker.setMinDate(this.convertDateToMilliseconds(this.startDateYear, this.startDateMonth, this.startDateDay));
            }
        } else {
            int hour = (buttonIndex == 2) ? this.startTimeHour : this.endTimeHour;
            int minute = (buttonIndex == 2) ? this.startTimeMinute : this.endTimeMinute;
            // The listener is detached while the values are loaded. Otherwise this programmatic
            // change would be stored as a user edit and would run the one-minute rule.
            catchesMonthTimePicker.setOnTimeChangedListener(null);
            catchesMonthTimePicker.setCurrentHour(hour);
            catchesMonthTimePicker.setCurrentMinute(minute);
            catchesMonthTimePicker.setOnTimeChangedListener(mTimeSetListener);
        }
    }


    /**
     * correctDate returns month, day and year in that order; this writes them into the end fields.
     */
    private void correctEndDate(int month, int day, int year) {
        int[] dates = correctDate(month, day, year);

        this.endDateMonth = dates[0];
        this.endDateDay = dates[1];
        this.endDateYear = dates[2];
    }


    /**
     * Handles overflow of one step. Month 13 becomes January of the next year. Month 0 becomes
     * December of the previous year. Day 0 becomes the last day of the previous month, so day 0 of
     * March gives the last day of February. Days 29 to 32 past the month's end become the 1st of
     * the next month, so 30 February in a non-leap year gives 1 March. Any other day is returned
     * as given.
     */
    private int[] correctDate(int month, int day, int year) {
        if (month == 13) {

            return correctDate(1, day, year + 1);
        } else {

            if (month == 0) {

                return correctDate(12, day, year - 1);

            } else {

                if (day == 0) {

                    if ((month - 1) == 0) {

                        return correctDate(month - 1, getLastDay(day, year - 1), year - 1);

                    } else {
                        return correctDate(month - 1, getLastDay(month - 1, year), year);
                    }

                } else {

                    if ((day == 29) || (day == 30) || (day == 31) || (day == 32)) {

                        if (day > this.getLastDay(month, year)) {      // this is to go to next month from February or other shorter 30 day months

                            if ((month + 1) == 13) {
                                return this.correctDate(1, 1, year + 1);
                            } else {
                                return this.correctDate(month + 1, 1, year);
                            }

                        } else {
                            return new int[]{month, day, year};
                        }

                    } else {
                        return new int[]{month, day, year};
                    }
                }
            }
        }
    }


    /**
     * Takes a 1-based month. The year only matters for February.
     */
    private int getLastDay(int month, int year) {
        boolean isMonthOf31Days = (month == 1) ||
                (month == 3) ||
                (month == 5) ||
                (month == 7) ||
                (month == 8) ||
                (month == 10) ||
                (month == 12);

        if (isMonthOf31Days) {
            return 31;
        } else {

            if (month == 2) {

                if (this.isLeapYear(year)) {
                    return 29;
                } else {
                    return 28;
                }
            } else {
                return 30;
            }
        }
    }


    /**
     * Applies the Gregorian rule: years divisible by 400 are leap years, other century years are
     * not, and other years divisible by 4 are. For example, 2000 is a leap year and 1900 is not.
     */
    private boolean isLeapYear(int year) {
        boolean isLeapYear = false;

        if (year % 400 == 0) {
            isLeapYear = true;
        } else {

            if (year % 100 == 0) {

                isLeapYear = false;
            } else {

                if (year % 4 == 0) {

                    isLeapYear = true;
                }
            }
        }


        return isLeapYear;
    }




    @Override
    public void onPause() {
        super.onPause();

        // Pairs with registerReceiver in onResume, so a receiver is registered only while the
        // screen is in the foreground.
        this.unregisterReceiver();

        AppInstanceData.isAppInForeground = false;
        NewCommonFunctions.saveAppInstanceData(this);
    }


    @Override
    public void onStart() {
        super.onStart();

        NewCommonFunctions.sendGoogleAnalyticsData(this, "Date Time Screen");
    }


    @Override
    protected void onResume() {
        super.onResume();

        this.registerReceiver();

        AppInstanceData.isAppInForeground = true;
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this);

        // Brings the picker and highlight in line with buttonIndex each time the screen returns.
        // On the first resume this shows the start date.
        this.setToCorrectPicker();
        this.updateSegmentedControl();
    }


    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.velnevel.fishhunter.broadcast");
        // A new receiver is created on each resume and is the one unregistered on the next pause.
        // Broadcasts without a broadcastAction extra are ignored.
        this.mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("broadcastAction");

                if (action != null) {
                    CatchesMonthV2Activity.this.performBroadcastAction(context, intent, action);
                }
            }

        };

        // Not exported, so other apps cannot deliver broadcasts to this receiver.
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    private void unregisterReceiver() {
        this.unregisterReceiver(this.mReceiver);
    }


    public void performBroadcastAction(Context context, Intent intent, String broadcastAction ) {
        // Any alert already shown is removed before a new notification alert is shown, so at most
        // one is on screen. The alert text comes from the message extra.
        if ( broadcastAction.equals("DID_RECEIVE_NEW_NOTIFICATION") ) {

            this.dismissAlertFloatingFragment();

            this.alertFloatingFragment = DialogUtils.okFloatingFragment(R.id.catchesActivityMainRelativeLayout,
                    50,
                    this.getResources().getString(R.string.new_notification),
                    intent.getExtras().getString("message"),
                    this,
                    TAG);

        } else if ( broadcastAction.equals("ALERT_FRAGMENT_RESULT") && intent.getStringExtra("CALLING_ENTITY").equals(TAG) ) {
            String result = intent.getStringExtra("RESULT");
            // OK and DISMISS_ALERT_FLOATING_FRAGMENT both close the alert. Any other result leaves
            // it open.
            if ( result.equals("OK") ) {

                this.dismissAlertFloatingFragment();

            } else if ( result.equals("DISMISS_ALERT_FLOATING_FRAGMENT") ) {
                
                this.dismissAlertFloatingFragment();

            }

        }
    }


    private void dismissAlertFloatingFragment() {
        // Clearing the reference makes repeated calls do nothing.
        if ( this.alertFloatingFragment != null ) {
            this.alertFloatingFragment.removeFragment();

            this.alertFloatingFragment = null;
        }
    }


    // converts hours and minutes of a day to milliseconds
    private long converTimeToMilliseconds(int hours, int minutes) {
        long seconds = 0;

        // The arithmetic is done in int and then widened. For example, 1:30 gives 5,400 seconds,
        // or 5,400,000 ms.
        seconds = (hours * 60 * 60) + (minutes * 60);

        long milliseconds = seconds * 1000;

        return milliseconds;
    }

}
