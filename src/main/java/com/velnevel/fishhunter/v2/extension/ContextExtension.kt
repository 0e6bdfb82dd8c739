/*
 * Builds and shows AlertDialogs from any Context in several shapes (one button, two or three
 * buttons, an item list, a custom inflated layout) and checks runtime permissions. Each dialog
 * helper configures a builder, routes button clicks to the caller's lambdas and shows the dialog
 * at once. No dialog reference is returned, so callers react only through those callbacks. Dialogs
 * are non-cancellable unless the caller passes true.
 */
package com.velnevel.fishhunter.v2.extension

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.velnevel.fishhunter.R

/**
 * The button runs action before dismissing, so action still sees the dialog open; the default
 * action does nothing, which leaves a plain acknowledgement dialog.
 */
fun Context.showSimpleDialog(title: String, message: String, isCancellable: Boolean = false, action: () -> Unit = {}) {
    AlertDialog.Builder(this).apply {
        setTitle(title)
        setMessage(message)
        setCancelable(isCancellable)
        setPositiveButton(getString(R.string.ok)) { dialog, _ ->
            action()
            dialog.dismiss()
        }
    }.show()
}

/**
 * Default labels come from string resources resolved against this Context at call time; the
 * default negative handler only dismisses, so a caller passing just positiveBtnAction still gets a
 * working cancel button.
 */
fun Context.showYesNoDialog(title: String = "",
                            message: String,
                            isCancellable: Boolean = false,
                            positiveBtnName: String = getString(R.string.ok),
                            positiveBtnAction: (DialogInterface, Int) -> Unit,
                            negativeBtnName: String = getString(R.string.cancel),
                            negativeBtnAction: (DialogInterface, Int) -> Unit = { dialog, _ -> dialog.dismiss() }) {
    AlertDialog.Builder(this).apply {
        setTitle(title)
        setMessage(message)
        setCancelable(isCancellable)
        setPositiveButton(positiveBtnName) { dialog, which -> positiveBtnAction(dialog, which) }
        setNegativeButton(negativeBtnName) { dialog, which -> negativeBtnAction(dialog, which) }
    }.show()
}

/**
 * Unlike showYesNoDialog, all three handlers must be supplied; only the labels have defaults, the
 * neutral one from R.string.go.
 */
fun Context.showFullDialog(title: String,
                           message: String,
                           isCancellable: Boolean = false,
                           positiveBtnName: String = getString(R.string.ok),
                           positiveBtnAction: (DialogInterface, Int) -> Unit,
                           neutralBtnName: String = getString(R.string.go),
                           neutralBtnAction: (DialogInterface, Int) -> Unit,
                           negativeBtnName: String = getString(R.string.cancel),
                           negativeBtnAction: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).apply {
        setTitle(title)
        setMessage(message)
        setCancelable(isCancellable)
        setPositiveButton(positiveBtnName) { dialog, which -> positiveBtnAction(dialog, which) }
        setNegativeButton(negativeBtnName) { dialog, which -> negativeBtnAction(dialog, which) }
        setNeutralButton(neutralBtnName) { dialog, which -> neutralBtnAction(dialog, which) }
    }.show()
}

fun Context.showListDialog(title: String, listItemId: Int, isCancellable: Boolean = false, selectedAction: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).apply {
        setTitle(title)
        // which is the zero-based position of the tapped entry in the array resource listItemId,
        // so tapping the first string passes 0.
        setItems(listItemId) { dialog, which ->
            selectedAction(dialog, which)
        }
        setCancelable(isCancellable)
    }.show()
}

fun Context.showCustomLegacyDialog(title: String,
                                   message: String,
                                   btnName: String,
                                   action: () -> Unit = {},
                                   isCancellable: Boolean = false) {
    // Inflated with no parent because the dialog supplies the container; the views are filled
    // after create() so the button listener can capture alertDialog and dismiss it.
    val view = LayoutInflater.from(this).inflate(R.layout.dialog_custom_legacy, null)
    val alertDialog = AlertDialog.Builder(this).run {
        setView(view)
        setCancelable(isCancellable)
        create()
    }
    view.run {
        findViewById<TextView>(R.id.tvAlertTitle).text = title
        findViewById<TextView>(R.id.tvAlertBody).text = message
        findViewById<Button>(R.id.btnPositive).run {
            text = btnName
            setOnClickListener {
                action()
                alertDialog.dismiss()
            }
        }
    }
    alertDialog.run {
        show()
    }
}

fun Context.isPermissionGranted(permission: String) = ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Stops at the first permission not granted; an empty array yields true.
 */
fun Context.isPermissionsGranted(permissions: Array<String>): Boolean {
    permissions.forEach {
        if (!this.isPermissionGranted(it)) return false
    }
    return true
}
