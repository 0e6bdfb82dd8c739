package com.velnevel.fishhunter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.EditText
import android.widget.GridView
import android.view.View
import android.widget.TextView
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.data.CatchData
import com.velnevel.fishhunter.data.ContestData
import com.velnevel.fishhunter.data.ContestantData
import com.velnevel.fishhunter.utils.GetDataFromServerServices
import com.velnevel.fishhunter.utils.NewCommonFunctions
import kankan.wheel.widget.WheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

/**
 * Contests. In the first commit nothing enters the Catches screen's contests mode (didPressContests has no caller and
 * its list adapter is never made), so the contest screens are started here with the intent CatchesV2Activity builds
 * for a contest row (CONTEST_DATA_SERIALIZED, request 6004) from the contest that its own service fetches.
 */
class ContestJobsTest : AppTestBase() {
    private val stamp = System.nanoTime().toString(36)
    private val app get() = RuntimeEnvironment.getApplication()

    /** Contest details (name, dates, prizes, description), the rules page, and Enter with no entry yet. */
    @Test
    fun contestDetailsAndRules() {
        loginAs("rules$stamp@test.example")
        val details = Robolectric.buildActivity(ContestDetailsActivity::class.java, contestRow(currentContest())).setup().get()
        runStartedServices()
        val now = LocalDate.now(ZoneOffset.UTC)
        val month = now.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + now.year
        assertEquals("Catch of the month: $month", details.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals("1. place: A FishHunter sonar", details.findViewById<TextView>(R.id.contestDetailsFirstPrizeTextView).text.toString())
        details.findViewById<View>(R.id.contestDetailsViewRulesMainRelativeLayout).performClick()
        val rules = shadowOf(details).nextStartedActivity
        assertEquals(WebActivity::class.java.name, rules.component!!.className)
        assertEquals("http://www.contests.example/contest-rules-regulations", rules.getStringExtra("CONTENT_URL"))
        tapShown(details.findViewById(R.id.contestDetailsEnterButtonRelativeLayout))
        assertEquals(EnterContestV2Activity::class.java.name, shadowOf(details).nextStartedActivityForResult.intent.component!!.className)
    }

    /**
     * Enter → create a new contest catch (photo from the sonar gallery, GPS place), write the story, title, accept
     * the rules, submit; the details screen then says I'm entered, and entering again is refused.
     */
    @Test
    fun enterContestWithANewContestCatch() {
        loginAs("entry$stamp@test.example")
        val details = enterContest(contestRow(currentContest()), "My walleye $stamp").first
        assertTrue(shownTexts(details.get()).contains(details.get().getString(R.string.you_have_been_entered_into_this_contest)))
        tapShown(details.get().findViewById(R.id.contestDetailsEnterButtonRelativeLayout))
        assertTrue(shownTexts(details.get()).contains(details.get().getString(R.string.you_already_entered_this_contest)))
    }

    /** The user leaves the app (home) right after Submit, before the reply comes: back in the app the entry is in. */
    @Test
    fun enterContestLeavingBeforeTheReply() {
        loginAs("away$stamp@test.example")
        val details = enterContest(contestRow(currentContest()), "Away $stamp", leaveBeforeReply = true).first
        assertTrue(shownTexts(details.get()).contains(details.get().getString(R.string.you_have_been_entered_into_this_contest)))
    }

    /** The contest catch's weight: Weight opens its wheels; the weight set shows on the screen and goes with the catch. */
    @Test
    fun contestCatchWeight() {
        loginAs("weight$stamp@test.example")
        AppInstanceData.userContestEntriesArrayList = ArrayList() // as a new process: none of an earlier test's user
        val sent = enterContest(contestRow(currentContest()), "Heavy $stamp") { c ->
            touchShown(c.findViewById(R.id.catchWeightRelativeLayout))
            val wheel = c.findViewById<WheelView>(R.id.fragmentDoubleNumericEntryLeftWheelView)
            assertTrue(wheel.isShown)
            wheel.setCurrentItem(4, true)
            touchShown(c.findViewById(R.id.fragmentDoubleNumericEntryRemoveImageImageView))
            assertEquals("4.00\nKgs", c.findViewById<TextView>(R.id.catchWeightTextView).text.toString())
        }.second
        assertEquals(4.0f, sent.catchWeight)
    }

    /** Another user's entry among the entries (details → vote/view entries): a vote counts once; my own entry can't be voted. */
    @Test
    fun viewAndVoteOnEntries() {
        loginAs("pike$stamp@test.example")
        enterContest(contestRow(currentContest()), "Pike $stamp")
        loginAs("judge$stamp@test.example")
        val entries = entriesScreen()
        val row = rowOf(entries, "Pike $stamp")
        val votes = (entries.adapter.getItem(row) as ContestantData).totalVotes
        vote(entries, row)
        assertEquals(entries.context.getString(R.string.you_have_successfully_voted_for_this_entry), ShadowToast.getTextOfLatestToast())
        assertEquals(votes + 1, (entries.adapter.getItem(row) as ContestantData).totalVotes)
        vote(entries, row)
        assertTrue(shownTexts(entries.context as android.app.Activity).contains("You have already voted for this entry"))

        loginAs("pike$stamp@test.example")
        val mine = entriesScreen()
        vote(mine, rowOf(mine, "Pike $stamp"))
        assertTrue(shownTexts(mine.context as android.app.Activity).contains(mine.context.getString(R.string.you_can_not_vote_for_your_own_entry)))
    }

    /** The contests a catch was entered in (EnteredContestsActivity, as PictureActivity opens it for a contest photo); View opens the entry. */
    @Test
    fun contestsACatchWasEnteredIn() {
        loginAs("bream$stamp@test.example", screenName = "Bream$stamp")
        val catchIdx = enterContest(contestRow(currentContest()), "Bream $stamp").second.fkCatch
        val entered = Robolectric.buildActivity(EnteredContestsActivity::class.java,
            Intent(app, EnteredContestsActivity::class.java).putExtra("CATCH_IDX", catchIdx.toString())).setup().get()
        runStartedServices()
        val list = entered.findViewById<android.widget.ListView>(R.id.enteredContestsListView)
        assertEquals(1, list.adapter.count)
        val texts = shownTexts(entered)
        assertTrue(texts.toString(), texts.contains(currentContest().contestName) && texts.contains("BREAM$stamp".uppercase()))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        touchShown(list.getChildAt(0).findViewById(R.id.viewImageView))
        assertEquals(ContestEntryDetailActivity::class.java.name, shadowOf(entered).nextStartedActivity.component!!.className)
    }

    /** The contest's entries as the details screen opens them (Vote / view entries). */
    private fun entriesScreen(): android.widget.ListView {
        val details = Robolectric.buildActivity(ContestDetailsActivity::class.java, contestRow(currentContest())).setup()
        runStartedServices()
        tapShown(details.get().findViewById(R.id.contestDetailVoteButtonRelativeLayout))
        val intent = shadowOf(details.get()).nextStartedActivity
        details.pause().stop()
        val entries = Robolectric.buildActivity(ContestViewEntriesActivity::class.java, intent).setup().get()
        runStartedServices()
        return entries.findViewById(R.id.contestViewEntriesListView)
    }

    private fun rowOf(list: android.widget.ListView, title: String) =
        (0 until list.adapter.count).first { (list.adapter.getItem(it) as? ContestantData)?.entryTitleString == title }

    /** The user scrolls to [row] and taps its Vote. */
    private fun vote(list: android.widget.ListView, row: Int) {
        list.setSelection(row)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        tapShown(list.getChildAt(row - list.firstVisiblePosition).findViewById(R.id.listItemContestEntryVoteButtonRelativeLayout))
        runStartedServices()
    }

    /**
     * Enters the contest of [row] with a new contest catch as the user does on the screens ([onCatch]: more the user sets
     * on the catch; [leaveBeforeReply]: the user leaves the app after Submit and is back after the reply); returns the
     * details screen and the catch sent.
     */
    private fun enterContest(row: Intent, title: String, leaveBeforeReply: Boolean = false, onCatch: (ContestCatchActivity) -> Unit = {}):
        Pair<org.robolectric.android.controller.ActivityController<ContestDetailsActivity>, CatchData> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        NewCommonFunctions.writeSonarImageFile(Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888), app)
        val details = Robolectric.buildActivity(ContestDetailsActivity::class.java, row).setup()
        runStartedServices()
        tapShown(details.get().findViewById(R.id.contestDetailsEnterButtonRelativeLayout))
        lateinit var sent: CatchData
        childForResult<EnterContestV2Activity>(details) { enter ->
            val e = enter.get()
            tapShown(e.findViewById(R.id.enterContestBlackButtonRelativeLayout))
            val contestCatch = childForResult<ContestCatchActivity>(enter) { contestCatch ->
                val c = contestCatch.get()
                shadowOf(gps).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 44.97; longitude = -93.26 })
                shadowOf(Looper.getMainLooper()).idle()
                runStartedServices()
                tap(c.findViewById(R.id.catchAddImage1ImageView))
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
                childForResult<SonarImageGalleryActivity>(contestCatch) { gallery ->
                    val grid = gallery.get().findViewById<GridView>(R.id.sonarImageGallaeryGridView)
                    allowRequestedPermissions(gallery.get())
                    assertTrue(idleUntil { grid.adapter?.count == 1 })
                    grid.performItemClick(null, 0, 0)
                }
                onCatch(c)
                touchShown(c.findViewById(R.id.yellowButtonImageView))
                assertTrue(idleUntil { runStartedServices().contains("SendContestCatchToServerIntentService") })
            }
            sent = shadowOf(contestCatch).resultIntent.getSerializableExtra("CATCHDATA") as CatchData
            tapShown(e.findViewById(R.id.contestEntryDescriptionRelativeLayout))
            childForResult<KeyboardActivity>(enter) {
                it.get().findViewById<EditText>(R.id.keyboardEditText).setText("Dawn bite by the dam.")
                touchShown(it.get().findViewById(R.id.saveButtonImageView))
            }
            e.findViewById<EditText>(R.id.contestEntryTitleEditText).setText(title)
            touchShown(e.findViewById(R.id.enterContestRulesAndRegsAgreeButtonImageView))
            assertTrue(e.findViewById<android.view.ViewGroup>(R.id.enterContestAddCatchMainInfoRelativeLayout).getChildAt(0).let { it.isShown && it.height > 0 }) // the catch's photo shows with the form
            tapShown(e.findViewById(R.id.enterContestGreenButtonRelativeLayout))
            if (leaveBeforeReply) enter.pause().stop()
            assertTrue(runStartedServices().contains("EnterContestIntentService"))
            if (leaveBeforeReply) enter.restart().resume()
        }
        return details to sent
    }

    /** The current contest as the app fetches it (GetCurrentContestsIntentService, started by the Catches screen). */
    private fun currentContest(): ContestData {
        app.startService(Intent(app, GetDataFromServerServices.GetCurrentContestsIntentService::class.java))
        runStartedServices()
        return AppInstanceData.currentContestArrayList.single()
    }

    /** The intent CatchesV2Activity builds when a contest row is tapped. */
    private fun contestRow(contest: ContestData) =
        Intent(app, ContestDetailsActivity::class.java).putExtra("CONTEST_DATA_SERIALIZED", contest)
}
