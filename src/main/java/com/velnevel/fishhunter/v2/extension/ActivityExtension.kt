/*
 * Adds activity helpers for action bar setup, loader and uploader dialog fragments, slide-animated
 * launches, returning a result and finishing, and runtime permission handling. The show and hide
 * helpers pair up through the private tag constants at the end, so a hide call finds only a
 * fragment that its matching show call added. handlePermissions builds on the single and batch
 * request helpers and the app-settings launcher. It can be called before requesting and again
 * after a permission result with fromRequestPermissionsResult set.
 */
package com.velnevel.fishhunter.v2.extension

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.v2.features.loader.fragments.LoaderFragment
import com.velnevel.fishhunter.v2.features.loader.fragments.UploaderFragment

/**
 * Sets a custom view with no title. moreActions runs last, so anything it sets overrides these
 * defaults. Without a support action bar nothing happens.
 */
fun AppCompatActivity.setupActionBar(moreActions: ActionBar.() -> Unit = {}) {
    with(supportActionBar) {
        if (this == null)
            return

        setDisplayHomeAsUpEnabled(true)
        setDisplayShowCustomEnabled(true)
        setCustomView(R.layout.custom_view_action_bar)

        setDisplayShowHomeEnabled(true)
        setDisplayShowTitleEnabled(false)

        moreActions.invoke(this)
    }
}

fun AppCompatActivity.showLoader(isCancellable: Boolean = false) =
    LoaderFragment.newInstance(isCancellable).show(supportFragmentManager, TAG_LOADER_FRAGMENT)

/**
 * Looks the loader up by the tag showLoader used, and does nothing if no such fragment is
 * attached.
 */
fun AppCompatActivity.hideLoader() {
    (supportFragmentManager.findFragmentByTag(TAG_LOADER_FRAGMENT) as? DialogFragment)?.dismiss()
}

fun AppCompatActivity.showUploader(isCancellable: Boolean = false) =
        UploaderFragment.newInstance(isCancellable).show(supportFragmentManager, TAG_UPLOADER_FRAGMENT)

fun AppCompatActivity.hideUploader() {
        (supportFragmentManager.findFragmentByTag(TAG_UPLOADER_FRAGMENT) as? DialogFragment)?.dismiss()
}

fun AppCompatActivity.startAnimatedActivity(intent: Intent) {
    startActivity(intent)
    // Called right after startActivity so the slide animation applies to this transition.
    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left)
}

fun AppCompatActivity.startAnimatedActivityForResult(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left)
}

fun AppCompatActivity.setResultForActivity(
    result: Int = Activity.RESULT_OK,
    bundle: Intent.() -> Unit = { },
) {
    // Reuses the intent that launched this activity, so extras the caller sent come back along
    // with what bundle adds. setResult runs before finish so the result is set before the activity
    // closes.
    val intent = this.intent
    bundle.invoke(intent)
    setResult(result, intent)
    finish()
}

fun Activity.shouldShowPermissionRationale(permission: String) =
    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)

fun Activity.requestBatchPermissions(permissions: Array<String>, requestId: Int) =
    ActivityCompat.requestPermissions(this, permissions, requestId)

fun Activity.requestPermission(permission: String, requestId: Int) =
    requestBatchPermissions(arrayOf(permission), requestId)

@Suppress("QET_REQUIRE_SDK_INT")
fun Activity.openSystemSettingsForApp() {
    Intent().apply {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        data = Uri.fromParts("package", packageName, null)
    }.also(::startActivity)
}

fun Activity.handlePermissions(
    permissions: Array<Pair<String, Int>>,
    requestCode: Int,
    actionOnPermissionsGranted: () -> Unit,
    fromRequestPermissionsResult: Boolean = false
) {
    var allGranted = true
    // Each pair holds a permission and the string resource id of its rationale. Each ungranted
    // permission is handled on its own, with a separate request or dialog under the same
    // requestCode. For example, if camera is granted and location is not, with no rationale and no
    // result flag, one request for location is sent and the callback is skipped.
    permissions.forEach { (permission, rationaleId) ->
        if (!isPermissionGranted(permission)) {
            allGranted = false
            when {
                shouldShowPermissionRationale(permission) ->
                    showSimpleDialog(
                        title = getString(R.string.text_permission),
                        message = getString(rationaleId),
                        false,
                    ) { requestBatchPermissions(
                        permissions = arrayOf(permission),
                        requestId = requestCode
                    ) }
                // Rationale no longer shown after a denial: point the user to the app settings
                fromRequestPermissionsResult ->
                    showSimpleDialog(
                        title = getString(R.string.text_permission),
                        message = getString(rationaleId),
                        false,
                    ) { openSystemSettingsForApp() }
                else -> requestBatchPermissions(
                    permissions = arrayOf(permission),
                    requestId = requestCode
                )
            }
        }
    }

    // The callback runs only if every listed permission was already granted on this pass.
    // Permissions granted through a request are picked up only when this is called again.
    if (allGranted) {
        actionOnPermissionsGranted.invoke()
    }
}

private const val TAG_LOADER_FRAGMENT = "TAG_LOADER_FRAGMENT"
private const val TAG_UPLOADER_FRAGMENT = "TAG_UPLOADER_FRAGMENT"
