/*
 * Gathers Android context helpers that check device features, Play services, OpenGL ES and ringer
 * mode, open the app's system settings page, unwrap contexts to find an Activity, and load shader
 * text and images from assets. The functions are independent and share no state.
 */
package com.velnevel.fishhunter.core.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

import androidx.annotation.StringRes

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

import timber.log.Timber

private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

fun PackageManager.missingSystemFeature(name: String): Boolean = !hasSystemFeature(name)

fun Context.openAppSetting() {
    startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts(
                "package",
                packageName, null
            )
        )
    )
}

/**
 * Unwraps ContextWrapper layers recursively until an Activity is found; a chain that ends in a
 * plain Context yields null.
 */
fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Returns true only when Play services report SUCCESS. Otherwise it shows the resolution dialog if
 * the user can fix the problem, or logs the result code if not, and returns false either way.
 */
fun Activity.checkPlayServices(): Boolean {
    val googleAPI = GoogleApiAvailability.getInstance()
    val result = googleAPI.isGooglePlayServicesAvailable(this)
    if (result != ConnectionResult.SUCCESS) {
        if (googleAPI.isUserResolvableError(result)) {
            googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST)?.show()
        } else {
            Timber.e("checkPlayServices: This device is not supported for Push Notifications. ResultCode: $result")
        }
        return false
    }
    return true
}

fun Context.checkOpenGlSupport(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val supports: Boolean =
        activityManager.deviceConfigurationInfo.reqGlEsVersion >= 0x20000
    return supports
}

fun Context.checkIfSoundsAreAllowed(): Boolean {
    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Only normal mode allows sound; vibrate, silent and any other mode all return false.
    return when (am.ringerMode) {
        AudioManager.RINGER_MODE_VIBRATE -> false
        AudioManager.RINGER_MODE_NORMAL -> true
        else -> false
    }

}

/**
 * Reads a file under the OpenGL/ asset folder into a UTF-8 string with CRLF turned into LF; any
 * exception is printed and null is returned.
 */
fun Context.loadFromAssetsFile(fileName: String): String? {
    var result: String? = null
    try {
        assets.open("OpenGL/$fileName").use { stream ->
            val outputStream = ByteArrayOutputStream()

            var byte = stream.read()
            while (byte != -1) {
                outputStream.write(byte)
                byte = stream.read()
            }

            result = String(outputStream.toByteArray(), StandardCharsets.UTF_8).replace(
                Regex("\\r\\n"),
                "\n"
            )
            outputStream.close()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

fun Context.showToast(@StringRes messageId: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, getString(messageId), duration).show()
}

fun Context.getDrawableFromAsset(name: String?): Drawable? {
    if (name.isNullOrBlank()) {
        return null
    }
    // A null or blank name returns null, but a failure to open the asset is not caught here and
    // reaches the caller.
    return assets.open("Images/$name").use { inputStream ->
        Drawable.createFromStream(inputStream, null)
    }
}
