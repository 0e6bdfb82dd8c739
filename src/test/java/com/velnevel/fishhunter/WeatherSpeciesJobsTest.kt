/*
 * Robolectric tests of the weather, moon calendar, fish species and catches-filter screens. The
 * assertions expect fixed server data: Oslo and Sydney places, ten species, two of them matching
 * trout. Each test logs in with a fresh address. Drawer screens are reached through fromDrawer: it
 * opens CatchesV2Activity, finds the side-menu row by its label and returns the intent that row
 * starts, and the test builds the screen from that intent. runStartedServices follows each step
 * that may start work, before any screen text is read. Pickers opened from the catches filter run
 * inside childForResult with the catches controller as the caller, and their results are read
 * afterwards.
 */
package com.velnevel.fishhunter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class WeatherSpeciesJobsTest : AppTestBase() {
    private val stamp = System.nanoTime().toString(36)
    private val app get() = RuntimeEnvironment.getApplication()

    /** Drawer → Weather; "current location" from the GPS, then a searched place; today + 5 days shown for each. */
    @Test
    fun weatherForCurrentAndSearchedLocation() {
        loginAs("sky$stamp@test.example")
        // The permission is granted and the GPS provider enabled before the screen starts, so the
        // current-location button can get a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val weather = Robolectric.buildActivity(WeatherV2Activity::class.java, fromDrawer(R.string.weather)).setup().get()
        runStartedServices()
        tapShown(weather.findViewById(R.id.weatherActivityCurrentLocationButtonRelativeLayout))
        // Oslo's coordinates; the place name is expected in capitals in the subtitle.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.91; longitude = 10.75 })
        // Idling hands the simulated fix to listeners on the main looper; runStartedServices then
        // runs whatever work the fix started.
        shadowOf(Looper.getMainLooper()).idle()
        runStartedServices()
        val subtitle = weather.findViewById<TextView>(R.id.subTitleTextView)
        assertEquals("OSLO", subtitle.text.toString())
        val today = weather.findViewById<TextView>(R.id.weatherActivityTodayResultTemperatureTextView)
        // Matches, e.g., -3/12℃ or 15/22℃: two integers split by a slash, then the Celsius sign.
        // The actual text is the failure message.
        assertTrue(today.text.toString(), today.text.matches(Regex("-?\\d+/-?\\d+\u2103")))
        // Kept so the Sydney check can show that the reading was replaced.
        val oslo = today.text.toString()

        tapShown(weather.findViewById(R.id.weatherActivityChangeLocationButtonRelativeLayout))
        shadowOf(Looper.getMainLooper()).idle()
        // submit=true fires the query-submit listener, as pressing search on the keyboard does.
        weather.findViewById<SearchView>(R.id.searchOnWeatherEnterCityOrLakeNameSearchView).setQuery("Sydney", true)
        runStartedServices()
        assertEquals("SYDNEY", subtitle.text.toString())
        assertTrue(today.text.matches(Regex("-?\\d+/-?\\d+\u2103")) && today.text.toString() != oslo)
        // A filled day-five label shows the forecast reached its last day.
        assertTrue(weather.findViewById<TextView>(R.id.weatherActivityDayFiveTemperatureTextView).text.isNotBlank())
    }

    /** Weather → moon button: this month's moon calendar for the weather place; the arrow moves to next month. */
    @Test
    fun moonCycleCalendar() {
        loginAs("moon$stamp@test.example")
        val weather = Robolectric.buildActivity(WeatherV2Activity::class.java, fromDrawer(R.string.weather)).setup().get()
        runStartedServices()
        touchShown(weather.findViewById(R.id.moonCycleImageView))
        // The moon screen is built from the intent the moon button started, so it carries whatever
        // that intent holds about the weather place.
        val moon = Robolectric.buildActivity(MoonCycleActivityV2::class.java, shadowOf(weather).nextStartedActivity).setup().get()
        runStartedServices()
        // Read once. The later check adds one month to this same Calendar, and December rolls over
        // to January of the next year.
        val now = Calendar.getInstance()
        val month = moon.findViewById<TextView>(R.id.calendarMonthAndYearTextView)
        assertEquals(monthTitle(now), month.text.toString())
        val rise = moon.findViewById<TextView>(R.id.moonRiseTimeTextView)
        assertEquals(View.VISIBLE, rise.visibility)
        // Either a 24-hour HH:mm time or the app's na string for a day without a time.
        assertTrue(rise.text.toString(), rise.text.matches(Regex("\\d\\d:\\d\\d")) || rise.text == moon.getString(R.string.na))
        touchShown(moon.findViewById(R.id.rightArrowImageView))
        runStartedServices()
        assertEquals(monthTitle(now.apply { add(Calendar.MONTH, 1) }), month.text.toString())
        assertEquals(View.VISIBLE, rise.visibility)
    }

    /** The older moon calendar (MoonCycleActivity) works its rise times out for the device's time zone. */
    @Test
    fun moonTimesAreForTheDevicesTimeZone() = assertMoonriseFollowsTheTimeZone(MoonCycleActivity::class.java)

    /** The moon calendar (MoonCycleActivityV2) works its rise times out for the device's time zone, as its days are. */
    @Test
    fun moonTimesV2AreForTheDevicesTimeZone() = assertMoonriseFollowsTheTimeZone(MoonCycleActivityV2::class.java)

    /** Today's moonrise on [screen], opened for the weather place, comes about six hours later six time zones further east. */
    private fun assertMoonriseFollowsTheTimeZone(screen: Class<out Activity>) {
        loginAs("zone$stamp@test.example")
        Robolectric.buildActivity(WeatherV2Activity::class.java, fromDrawer(R.string.weather)).setup()
        runStartedServices()
        val deviceZone = TimeZone.getDefault()
        // Gives the moonrise as minutes after midnight, e.g. 05:30 gives 5*60+30 = 330. The
        // destructuring needs two parts, so the text must be HH:mm here.
        fun riseIn(zone: String): Int = try {
            TimeZone.setDefault(TimeZone.getTimeZone(zone))
            // A new screen is built for each zone after setDefault, so its times are worked out in
            // that zone. The finally block restores the device zone even if building it throws.
            val moon = Robolectric.buildActivity(screen).setup().get()
            runStartedServices()
            moon.findViewById<TextView>(R.id.moonRiseTimeTextView).text.split(':').let { (h, m) -> h.toInt() * 60 + m.toInt() }
        } finally {
            TimeZone.setDefault(deviceZone)
        }
        // GMT+02:00 is six hours east of GMT-04:00. Adding 1440 before % 1440 keeps the gap in
        // 0..1439 when the later rise passes midnight: 00:10 minus 18:20 is 10-1100 = -1090, and
        // +1440 gives 350.
        val later = (riseIn("GMT+02:00") - riseIn("GMT-04:00") + 1440) % 1440
        // Allows an hour either way around the six-hour (360-minute) shift.
        assertTrue("$later minutes later", later in 300..420)
    }

    /** Drawer → Fish species: the list from the server, a search, and one species' details. */
    @Test
    fun fishSpeciesListSearchAndDetails() {
        loginAs("fish$stamp@test.example")
        val species = Robolectric.buildActivity(SpeciesBaitActivity::class.java, fromDrawer(R.string.more_menu_fish_species)).setup().get()
        runStartedServices()
        val list = species.findViewById<ListView>(R.id.listView)
        // The toolbar title carries the count of species the server sent, ten.
        assertEquals(species.getString(R.string.species) + " (10)", species.findViewById<TextView>(R.id.toolbarTitleTextView).text.toString())
        species.findViewById<SearchView>(R.id.searchView).setQuery("trout", true)
        // Checked right after the submit, so the search filters the adapter without more service
        // work.
        assertEquals(2, list.adapter.count)
        // Position 1 is expected to be the lake trout row.
        list.performItemClick(null, 1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        runStartedServices()
        assertEquals("LAKE TROUT", species.findViewById<TextView>(R.id.fishNameTextView).text.toString())
        assertEquals("DEEP COLD LAKES", species.findViewById<TextView>(R.id.habitatDetailTextView).text.toString())
        assertEquals("FRESH WATER", species.findViewById<TextView>(R.id.waterTypeDetailTextView).text.toString())
    }

    /** The catches filter's species and bait pickers (multi-choice): two species and one bait come back to the filter;
     *  picks made before the picker is paused and resumed stay picked. */
    @Test
    fun pickSpeciesAndBaitForTheCatchesFilter() {
        loginAs("pick$stamp@test.example")
        val catches = catchesFilter()
        val filter = catches.get().findViewById<ListView>(R.id.filterSelectionListView)
        // Filter row 1 opens the species picker and row 2 the bait picker; details reads each
        // row's count back at the end.
        filter.performItemClick(null, 1, 0)
        childForResult<SpeciesBaitActivity>(catches) { picker ->
            val list = loaded(picker.get())
            // The picker must be asked for multiple choice through the MODE extra; -1 would mean
            // the extra is missing.
            assertEquals(SpeciesBaitActivity.INTENT_VALUE_MODE_MAP_FILTER_MULTI_CHOICE, picker.get().intent.getIntExtra("MODE", -1))
            // getView builds fresh rows for adapter positions 0 and 2 and taps their checkmarks,
            // ticking two species.
            tap(list.adapter.getView(0, null, list).findViewById(R.id.checkmarkImageView))
            tap(list.adapter.getView(2, null, list).findViewById(R.id.checkmarkImageView))
            // Pausing and resuming makes the picker load its list again; the two picks must
            // survive this, and the final 2 selected checks that.
            picker.pause().resume()
            loaded(picker.get())
            // Back ends the picker, and its picks come back to the filter.
            picker.get().onBackPressed()
        }
        filter.performItemClick(null, 2, 0)
        childForResult<SpeciesBaitActivity>(catches) { picker ->
            val list = loaded(picker.get())
            tap(list.adapter.getView(1, null, list).findViewById(R.id.checkmarkImageView))
            picker.get().onBackPressed()
        }
        assertEquals("2 " + catches.get().getString(R.string.selected), details(filter, 1))
        assertEquals("1 " + catches.get().getString(R.string.selected), details(filter, 2))
    }

    /** The catches filter's month picker: a start and an end date; going between the two tabs keeps both dates. */
    @Test
    fun monthPickerKeepsTheChosenRange() {
        loginAs("month$stamp@test.example")
        val catches = catchesFilter()
        // Row 5 of the filter list opens the month picker.
        catches.get().findViewById<ListView>(R.id.filterSelectionListView).performItemClick(null, 5, 0)
        val month = childForResult<CatchesMonthV2Activity>(catches) { screen ->
            val m = screen.get()
            val picker = m.findViewById<DatePicker>(R.id.catchesMonthDatePicker)
            // Read before any change, because the end tab is expected to open on today's date
            // until an end date is picked.
            val today = Calendar.getInstance()
            // Calendar months count from 0, so MARCH is 2.
            picker.updateDate(2025, Calendar.MARCH, 10)
            // Leaving the start tab keeps 10 March as the start date and shows the end date in the
            // same picker.
            m.findViewById<View>(R.id.endDateRelativeLayout).performClick()
            assertEquals(listOf(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
                listOf(picker.year, picker.month, picker.dayOfMonth))
            picker.updateDate(2025, Calendar.APRIL, 20)
            // Switching back and forth must bring each tab's own date back into the picker.
            m.findViewById<View>(R.id.startDateRelativeLayout).performClick()
            assertEquals(listOf(2025, Calendar.MARCH, 10), listOf(picker.year, picker.month, picker.dayOfMonth))
            m.findViewById<View>(R.id.endDateRelativeLayout).performClick()
            assertEquals(listOf(2025, Calendar.APRIL, 20), listOf(picker.year, picker.month, picker.dayOfMonth))
            m.onBackPressed()
        }
        // month is the CatchesMonthV2Activity the block returns; its result holds both dates as
        // epoch milliseconds.
        val result = shadowOf(month).resultIntent
        // Formatted in the default zone, the start must fall on the first second of 10 March and
        // the end on the last second of 20 April.
        val day = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        assertEquals("2025-03-10 00:00:00", day.format(result.getLongExtra("NEW_START_DATE_IN_MILLISECONDS", 0)))
        assertEquals("2025-04-20 23:59:59", day.format(result.getLongExtra("NEW_END_DATE_IN_MILLISECONDS", 0)))
    }

    /** The Catches screen with its filter open (search button), as the user opens it. */
    private fun catchesFilter(): org.robolectric.android.controller.ActivityController<CatchesV2Activity> {
        // Built without an intent as the logged-in start screen; its search button opens the
        // filter list.
        val catches = Robolectric.buildActivity(CatchesV2Activity::class.java).setup()
        runStartedServices()
        tap(catches.get().findViewById(R.id.searchButtonImageView))
        return catches
    }

    /**
     * Runs the picker's started services, then waits until its list has more than two rows, so
     * that rows 0 to 2 exist to tap.
     */
    private fun loaded(picker: SpeciesBaitActivity): ListView {
        runStartedServices()
        val list = picker.findViewById<ListView>(R.id.listView)
        // The elvis 0 covers the adapter not being set yet.
        assertTrue(idleUntil { (list.adapter?.count ?: 0) > 2 })
        return list
    }

    /**
     * Reads a filter row's details text from a freshly built row view, so it shows the adapter's
     * current data.
     */
    private fun details(filter: ListView, row: Int) =
        filter.adapter.getView(row, null, filter).findViewById<TextView>(R.id.filterItemDetailsTextView).text.toString()

    /**
     * The title as the moon calendar shows it: March 2025 in an English locale gives MARCH - 2025.
     */
    private fun monthTitle(c: Calendar) =
        c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())!!.uppercase(Locale.getDefault()) + " - " + c.get(Calendar.YEAR)

    /** The intent the side menu of the Catches screen (the logged-in start screen) starts for the item [title]. */
    private fun fromDrawer(title: Int): Intent {
        val catches = Robolectric.buildActivity(CatchesV2Activity::class.java).setup()
        runStartedServices()
        val menu = catches.get().findViewById<ListView>(R.id.baseV2SideBarListView)
        // first throws NoSuchElementException if no item equals the label, so the menu's adapter
        // items must compare equal to plain strings.
        val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it) == catches.get().getString(title) }
        menu.performItemClick(null, position, 0)
        // The intent is taken before the catches screen is paused and stopped; the caller builds
        // the next screen from it.
        return shadowOf(catches.get()).nextStartedActivity.also { catches.pause().stop() }
    }
}
