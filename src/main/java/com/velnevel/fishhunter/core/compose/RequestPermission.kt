/*
 * Asks the user for a set of runtime permissions from inside a composable and reports the result
 * through two callbacks. The list is first trimmed of permissions the running Android version does
 * not define, and an empty list counts as granted at once. Otherwise the system request is
 * launched once on entry, and its result callback chooses between granting, a location rationale
 * dialog or a denied dialog. Both dialog flags are remembered state, and the rationale dialog
 * leads either to a new request or to the denied dialog.
 */
package com.velnevel.fishhunter.core.compose

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.openAppSetting
import com.velnevel.fishhunter.ui.view.SonarAlert
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import timber.log.Timber

@Composable
fun RequestMultiplePermissions(
    permissions: List<String>,
    onPermissionGranted: () -> Unit,
    onPermissionDenied: () -> Unit
) {
    var filteredPermissions: List<String> = permissions

    // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from Android 12 (API 31), so on older
    // versions they are removed rather than requested.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        val permissionArr = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )
        filteredPermissions = filteredPermissions.minus(permissionArr)
    }

    // Background location is a separate permission only from Android 10 (API 29).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        filteredPermissions = filteredPermissions.minus(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    // This check runs during composition, so onPermissionGranted fires again on each recomposition
    // while the list stays empty.
    if (filteredPermissions.isEmpty()) {
        onPermissionGranted()
        return
    }

    val context = LocalContext.current
    val showPermissionDeniedDialog = remember { mutableStateOf(false) }
    // Holds the string resource id of the rationale text, and null means the rationale dialog is
    // hidden.
    val showPermissionRationaleDialog = remember { mutableStateOf<Int?>(null) }


    // Create a list of Permission states, one for each permission
    val permissionState = rememberMultiplePermissionsState(filteredPermissions) { permissionState ->
        if (permissionState.all { it.value }) {
            Timber.d("Permission provided by user")
            onPermissionGranted()
        } else {
            // The first location permission whose rationale should be shown wins and returns
            // early, so the denied dialog is not raised. For example, fine location denied once
            // shows the location rationale text, while any other denied permission falls through
            // to the denied dialog.
            permissionState.forEach { (permission, _) ->
                when (permission) {
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> {
                        if (shouldShowPermissionRationale(context, permission)) {
                            showPermissionRationaleDialog.value = R.string.location_permission_rationale_message
                            return@rememberMultiplePermissionsState
                        }
                    }
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION -> {
                        if (shouldShowPermissionRationale(context, permission)) {
                            showPermissionRationaleDialog.value = R.string.background_location_permission_rationale_message
                            return@rememberMultiplePermissionsState
                        }
                    }
                }
            }
            showPermissionDeniedDialog.value = true
        }
    }

    // The Unit key starts the request only when this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        permissionState.launchMultiplePermissionRequest()
    }

    if (showPermissionDeniedDialog.value) {
        // The settings button calls onPermissionDenied right after opening app settings, without
        // waiting for the user to return.
        SonarAlert(
            title = stringResource(id = R.string.permission_denied_title),
            description = stringResource(id = R.string.permission_denied_message),
            primaryButtonText = stringResource(id = R.string.button_setting),
            primaryButtonClick = {
                showPermissionDeniedDialog.value = false
                context.openAppSetting()

                onPermissionDenied()
            },
            onDismissClick = {},
            secondaryButtonText = stringResource(id = R.string.button_cancel),
            secondaryButtonClick = {
                showPermissionDeniedDialog.value = false
                onPermissionDenied()
            }
        )
    }

    if (showPermissionRationaleDialog.value != null) {
        // Requesting again relaunches the same system request, whose result comes back to the
        // callback above. Dismissing hands over to the denied dialog instead.
        SonarAlert(
            title = stringResource(id = showPermissionRationaleDialog.value!!),
            primaryButtonText = stringResource(id = R.string.button_request),
            primaryButtonClick = {
                showPermissionRationaleDialog.value = null
                permissionState.launchMultiplePermissionRequest()
            },
            onDismissClick = {},
            secondaryButtonText = stringResource(id = R.string.button_dismiss),
            secondaryButtonClick = {
                showPermissionDeniedDialog.value = true
                showPermissionRationaleDialog.value = null
            }
        )
    }
}

/**
 * Utility method to check if a particular permission has been granted already
 */
private fun checkIfPermissionGranted(
    context: Context,
    permission: String
): Boolean {
    return ContextCompat.checkSelfPermission(
        context, permission
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * Utility method to check whether the permission rationale message should be displayed.
 * Returns false when the context is not an [Activity].
 */
private fun shouldShowPermissionRationale(
    context: Context,
    permission: String,
): Boolean =
    (context as? Activity)?.let {
        // Android returns true only after an earlier denial that did not stop further prompts, so
        // a first-time or permanently refused permission yields false and leads to the denied
        // dialog.
        ActivityCompat.shouldShowRequestPermissionRationale(
            it,
            permission,
        )
    } ?: run {
        Timber.d("Activity is null")
        false
    }
