package com.velnevel.fishhunter

import android.app.Activity
import android.app.IntentService
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
