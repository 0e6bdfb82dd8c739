/*
 * Shows a frameless dialog with a transparent theme that holds the loader layout. Callers create
 * it through newInstance, which sets its style and whether the user can dismiss it.
 */
package com.velnevel.fishhunter.v2.features.loader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.velnevel.fishhunter.R

class LoaderFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_loader, container, false)

    companion object {
        // The style is set here, before the dialog is built, so that it applies when the dialog is
        // shown.
        fun newInstance(isCancellable: Boolean) = LoaderFragment().apply {
            setStyle(STYLE_NO_FRAME, R.style.TransparentDialogTheme)
            isCancelable = isCancellable
        }
    }
}
