package com.velnevel.fishhunter

import android.app.Activity
import android.app.IntentService
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.data.UserInfo
import com.velnevel.fishhunter.v2.features.login.view.EmailLoginActivity
import com.velnevel.fishhunter.v2.features.signup.view.SignUpActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/*
 * Shared steps of the job tests (one file; helpers append, never rewrite).
 */

/** Idles the main looper until [done] holds or [seconds] pass (Rx io work and the stand-in answer on other threads). */
fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
}

/**
 * Runs, as the system would, each IntentService / JobIntentService the app has started (Robolectric runs none by
 * itself), on this thread, then the ones those start; idles the main looper after each so its broadcast arrives.
 * Returns the simple names of the services run.
 */
fun runStartedServices(): List<String> {
    val app = RuntimeEnvironment.getApplication()
    val ran = mutableListOf<String>()
    while (true) {
        val intent: Intent = shadowOf(app).nextStartedService ?: break
        val type = Class.forName(intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(type as Class<android.app.Service>, intent).create()
        val work = if (IntentService::class.java.isAssignableFrom(type)) "onHandleIntent" else "onHandleWork"
        generateSequence<Class<*>>(type) { it.superclass }.firstNotNullOf { c ->
            c.declaredMethods.firstOrNull { it.name == work && it.parameterTypes.contentEquals(arrayOf(Intent::class.java)) }
        }.apply { isAccessible = true }.invoke(controller.get(), intent)
        controller.destroy()
        ran += type.simpleName
        shadowOf(Looper.getMainLooper()).idle()
    }
    return ran
}

/**
 * A new user [email] signed up on SignUpActivity and logged in on EmailLoginActivity, as LoginActivity chains the two
 * (sign-up result → EmailLoginActivity(email, password), which logs straight in). Returns the logged-in user.
 */
fun loginAs(email: String, password: String = "secret1", screenName: String = email.substringBefore('@')): UserInfo {
    val app = RuntimeEnvironment.getApplication()
    if (signedUp.add(email)) signUp(email, password, screenName)
    val login = Robolectric.buildActivity(EmailLoginActivity::class.java, EmailLoginActivity.newIntent(app, email, password)).setup().get()
    assertTrue("login of $email did not finish", idleUntil { login.isFinishing })
    assertTrue(AppInstanceData.myAppData.isUserLoggedIn)
    return AppInstanceData.myUserInfo
}

/** The emails signed up on the stand-in in this JVM (it keeps its users from test to test). */
private val signedUp = mutableSetOf<String>()

private fun signUp(email: String, password: String, screenName: String) {
    val app = RuntimeEnvironment.getApplication()
    val signUp = Robolectric.buildActivity(SignUpActivity::class.java, SignUpActivity.newIntent(app, null)).setup().get()
    signUp.findViewById<EditText>(R.id.etUserName).setText(screenName)
    signUp.findViewById<EditText>(R.id.etEmail).setText(email)
    signUp.findViewById<EditText>(R.id.etPassword).setText(password)
    signUp.findViewById<EditText>(R.id.etConfirmPassword).setText(password)
    signUp.findViewById<View>(R.id.btnSignUp).performClick()
    assertTrue("sign-up of $email did not finish", idleUntil { signUp.isFinishing })
}

/** The texts of the shown TextViews of [activity]'s window, in layout order (alerts included). */
fun shownTexts(activity: Activity): List<String> {
    fun walk(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
    shadowOf(Looper.getMainLooper()).idle()
    return walk(activity.window.decorView)
}

/** A finger tap on [view]: down, then up, at its centre (what the app's on-touch buttons, TintImageViewOnTouchListener, wait for). */
fun tap(view: android.view.View) {
    val t = android.os.SystemClock.uptimeMillis()
    for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, view.width / 2f, view.height / 2f, 0))
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The screen [parent] started last for a result, run as the system runs it: [parent] pauses, the screen is built from
 * that intent and set up, [use] drives it until it finishes, its result goes back to [parent], which resumes.
 */
fun <T : android.app.Activity> childForResult(
    parent: org.robolectric.android.controller.ActivityController<*>,
    use: (org.robolectric.android.controller.ActivityController<T>) -> Unit = {},
): T {
    val started = shadowOf(parent.get()).nextStartedActivityForResult ?: throw AssertionError("no screen started for a result")
    parent.pause()
    @Suppress("UNCHECKED_CAST")
    val child = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<T>, started.intent).setup()
    use(child)
    assertTrue("${child.get().javaClass.simpleName} did not finish", idleUntil { child.get().isFinishing })
    child.pause()
    shadowOf(parent.get()).receiveResult(started.intent, shadowOf(child.get()).resultCode, shadowOf(child.get()).resultIntent)
    parent.resume()
    child.stop().destroy()
    shadowOf(Looper.getMainLooper()).idle()
    return child.get()
}

/** The user allows the permissions [activity] asked for last: the system grants them and answers the request. */
fun allowRequestedPermissions(activity: android.app.Activity) {
    val request = shadowOf(activity).lastRequestedPermission ?: throw AssertionError("no permission was asked for")
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_GRANTED })
    shadowOf(Looper.getMainLooper()).idle()
}

/** The user opens the dashboard drawer's entry titled [title] (a BaseV2Activity screen: Catches, Maps, Sonar). */
fun openFromDrawer(dashboard: android.app.Activity, title: Int) {
    val list = dashboard.findViewById<android.widget.ListView>(R.id.baseV2SideBarListView)
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == dashboard.getString(title) }
    list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A sonar device stand-in, by default at the address that surefire's fishhunter.sonar names, run by
 * stubs/sonar/run.sh in a network namespace of its own behind a /30 (the app binds UDP 2000 on this machine's addresses).
 */
object SonarDevice {
    val address: String = System.getProperty("fishhunter.sonar")
    fun start(device: String = address) { run("stop", device); run("start", device) }
    fun stop(device: String = address) = run("stop", device)

    private fun run(what: String, device: String) {
        val octets = device.split('.')
        val host = octets.take(3).joinToString(".") + "." + (octets[3].toInt() - 1)
        val process = ProcessBuilder("../stubs/sonar/run.sh", what).redirectErrorStream(true).apply {
            environment() += mapOf("DEVICE_IP" to device, "HOST_IP" to host, "SONAR_NS" to "fhs-${octets[1]}-${octets[3]}")
        }.start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "run.sh $what: $output" }
    }
}

/**
 * Runs, as the system would, the work the app enqueued for its JobIntentServices (Robolectric's JobScheduler keeps
 * the job but drops its work); idles the main looper after each so its broadcast arrives. Returns their simple names.
 */
fun runEnqueuedWork(): List<String> = KeptWorkJobScheduler.work.toList().also { KeptWorkJobScheduler.work.clear() }.map { (job, item) ->
    val type = Class.forName(job.service.className)
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildService(type as Class<android.app.Service>, item.intent).create()
    generateSequence<Class<*>>(type) { it.superclass }.firstNotNullOf { c -> c.declaredMethods.firstOrNull { it.name == "onHandleWork" } }
        .apply { isAccessible = true }.invoke(controller.get(), item.intent)
    controller.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    type.simpleName
}

/** The JobScheduler of the device, keeping each enqueued work item as the system does until its job runs. */
@org.robolectric.annotation.Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class KeptWorkJobScheduler : org.robolectric.shadows.ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @org.robolectric.annotation.Implementation
    override fun enqueue(job: android.app.job.JobInfo, work: android.app.job.JobWorkItem): Int {
        Companion.work.add(job to work)
        return super.enqueue(job, work)
    }

    companion object {
        val work = mutableListOf<Pair<android.app.job.JobInfo, android.app.job.JobWorkItem>>()
    }
}

/** The user closes the map's first-time explanation of the view it shows. */
fun gotIt() {
    shadowOf(Looper.getMainLooper()).idle()
    org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.btnPositive)?.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The pin the logged-in user saves at [at] on the details screen, as the drop-pin steps open it; uploaded. */
fun savePinAt(place: String, pinType: Int, at: com.google.android.gms.maps.model.LatLng): com.velnevel.fishhunter.data.PinInfoModel {
    val details = saveOnDetailsScreen(place, pinType, at)
    assertTrue(runStartedServices().contains("SendSinglePinToServerIntentService"))
    return AppInstanceData.myFhDbHelper.getPinForPkMyPins(shadowOf(details).resultIntent.getIntExtra("PK_MY_PINS", -1))
}

/** The catch the logged-in user saves at [at] on the details screen, as "+" and the location step open it; uploaded. */
fun saveCatchAt(place: String, at: com.google.android.gms.maps.model.LatLng, privateSpot: Boolean = false): com.velnevel.fishhunter.data.CatchData {
    val details = saveOnDetailsScreen(place, 7, at, privateSpot)
    assertTrue(runStartedServices().contains("SendSingleCatchToServerIntentService"))
    return AppInstanceData.myFhDbHelper.getCatchForPkMyCatches(shadowOf(details).resultIntent.getIntExtra("PK_MY_CATCHES", -1))
}

private fun saveOnDetailsScreen(place: String, pinType: Int, at: com.google.android.gms.maps.model.LatLng, privateSpot: Boolean = false): DropPinDetailsActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), DropPinDetailsActivity::class.java).putExtra("LOCATION_NAME", place)
        .putExtra("PIN_TYPE", pinType).putExtra("lat", at.latitude.toFloat()).putExtra("lon", at.longitude.toFloat())
    val details = Robolectric.buildActivity(DropPinDetailsActivity::class.java, intent).setup().get()
    if (privateSpot) { // the catch section's "private location" switch
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        val rows = details.findViewById<android.widget.ListView>(R.id.dropPinDetailsCatchSectionListView)
        (rows.getChildAt(7 - rows.firstVisiblePosition) ?: rows.adapter.getView(7, null, rows))
            .findViewById<com.velnevel.fishhunter.customViews.FishhunterSwitchButton>(R.id.dropCatchDetailsSwitch).isChecked = true
    }
    details.findViewById<View>(R.id.dropPinDetailsSavePinButtonRelativeLayout).performClick()
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    return details
}

/** First launch: the help tutorial comes first; the user pages to its end, where its "start sonar" button starts the sonar. */
fun startPastTutorial(findFish: FindFishV2Activity) {
    shadowOf(Looper.getMainLooper()).idle()
    val pager = findFish.findViewById<androidx.viewpager.widget.ViewPager>(R.id.findFishHelpViewPager)?.takeIf { it.isShown } ?: return
    fun page(): View {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)) // the page slides in
        return (pager.adapter!!.instantiateItem(pager, pager.currentItem) as androidx.fragment.app.Fragment).requireView()
    }
    while (pager.currentItem < pager.adapter!!.count - 1) tapShown(page().findViewById(R.id.sonarHelpFragmentRightButtonRelativeLayout))
    tapShown(page().findViewById(R.id.sonarHelpFragmentStartSonarButtonRelativeLayout))
}

/** The phone joined WiFi [ssid]: the DHCP server [server] gave it [ip]. */
fun joinWifi(ssid: String, server: String, ip: String) {
    val wifi = RuntimeEnvironment.getApplication().getSystemService(android.net.wifi.WifiManager::class.java)
    @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
    val info = org.robolectric.shadows.ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID(ssid)
    shadowOf(info).setBSSID("00:06:66:71:00:02")
    shadowOf(wifi).setConnectionInfo(info)
    fun int(address: String) = address.split('.').map { it.toInt() }.reversed().fold(0) { acc, b -> (acc shl 8) or b }
    shadowOf(wifi).setDhcpInfo(android.net.DhcpInfo().apply { serverAddress = int(server); ipAddress = int(ip) })
}

/**
 * As AppTestBase, around the rule that starts the Compose host [compose]: a new process of the app (external storage
 * mounted if [storageMounted]) before it, Koin stopped after.
 */
fun startedAsTheApp(compose: org.junit.rules.TestRule, storageMounted: Boolean = false): org.junit.rules.RuleChain =
    org.junit.rules.RuleChain.outerRule(object : org.junit.rules.ExternalResource() {
        override fun before() {
            AppTestBase.newProcess()
            if (storageMounted) org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        }
        override fun after() { org.koin.core.context.stopKoin() }
    }).around(compose)

/** The Sonar tab, on its Bluetooth tab, as a developer build shows it: its switch turnPcSonarOn lists the PC sonar row last. */
fun sonarTabWithPcSonarRow(): SonarV2Activity {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN)
    shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val controller = Robolectric.buildActivity(SonarV2Activity::class.java)
    SonarV2Activity::class.java.getDeclaredField("turnPcSonarOn").apply { isAccessible = true }.setBoolean(controller.get(), true)
    val sonar = controller.setup().get()
    sonar.findViewById<View>(R.id.bluetoothTabRelativeLayout).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return sonar
}

/**
 * Draws [root] as the start command does (Robolectric's native graphics), with the [windows] over it (a dialog's,
 * centred as the system places it): [dir]/[name].png, and their shown texts (views and Compose) to [name].txt.
 */
fun writeScreen(root: View, dir: java.io.File, name: String, vararg windows: View): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    val bitmap = android.graphics.Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    root.draw(canvas)
    for (w in windows) {
        canvas.save()
        canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
        w.draw(canvas)
        canvas.restore()
    }
    dir.mkdirs()
    java.io.File(dir, "$name.png").outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    val texts = mutableListOf<String>()
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) texts += v.text.toString()
        if (v is androidx.compose.ui.platform.ViewRootForTest) texts += composeTexts(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    (listOf(root) + windows).forEach(::walk)
    java.io.File(dir, "$name.txt").writeText(texts.joinToString("\n"))
    return texts
}

/** The texts that a Compose root shows, in semantics order. */
fun composeTexts(root: androidx.compose.ui.platform.ViewRootForTest): List<String> =
    root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { node ->
        node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text }
    }.filter { it.isNotBlank() }

/** The user taps [view] where the screen shows it: it must be shown with a size, then it is clicked. */
fun tapShown(view: View) {
    shadowOf(Looper.getMainLooper()).idle()
    val name = if (view.id == View.NO_ID) view.toString() else view.resources.getResourceEntryName(view.id)
    assertTrue("$name is not shown (${view.width}x${view.height})", view.isShown && view.width > 0 && view.height > 0)
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The user touches [view] where the screen shows it (an on-touch button, TintImageViewOnTouchListener): shown with a size, then a finger tap. */
fun touchShown(view: View) {
    shadowOf(Looper.getMainLooper()).idle()
    val name = if (view.id == View.NO_ID) view.toString() else view.resources.getResourceEntryName(view.id)
    assertTrue("$name is not shown (${view.width}x${view.height})", view.isShown && view.width > 0 && view.height > 0)
    tap(view)
}

/** The user scrolls [list] to row [position] and taps it where the screen shows it: the row must lie in the list's shown area. */
fun tapShownRow(list: android.widget.ListView, position: Int) {
    list.setSelection(position)
    shadowOf(Looper.getMainLooper()).idle()
    val row = list.getChildAt(position - list.firstVisiblePosition)
    val name = list.resources.getResourceEntryName(list.id)
    assertTrue("row $position of $name is not shown (list ${list.width}x${list.height})",
        list.isShown && row != null && row.height > 0 && row.top >= 0 && row.bottom <= list.height)
    list.performItemClick(row, position, list.adapter.getItemId(position))
    shadowOf(Looper.getMainLooper()).idle()
}

/** The Sonar tab's demo sonar (WiFi tab, then demo) with its option [optionId] tapped; returns the sonar screen. */
fun openDemoSonar(optionId: Int): SonarV2Activity = Robolectric.buildActivity(SonarV2Activity::class.java).setup().get().apply {
    tapShown(findViewById(R.id.wifiTabRelativeLayout))
    tapShown(findViewById(R.id.startWifiDemoSonarRelativeLayout))
    tapShown(findViewById(optionId))
}

/** Runs [block] with FileProvider's roots cache empty before and after: it keeps the roots it read first in a static, and each test's app process has its own storage paths. */
fun <T> withFreshFileProviderRoots(block: () -> T): T {
    val roots = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>
    roots.clear()
    try { return block() } finally { roots.clear() }
}
