/*
 * Shows a frameless dialog that holds the uploader layout and uses the app theme instead of a
 * transparent one. newInstance sets its style and whether it can be dismissed.
 */
package com.velnevel.fishhunter.v2.features.loader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.velnevel.fishhunter.R

class UploaderFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_uploader, container, false)

    companion object {
        // Passing false stops the back button and touches outside the dialog from dismissing it.
        fun newInstance(isCancellable: Boolean) = UploaderFragment().apply {
            setStyle(STYLE_NO_FRAME, R.style.AppTheme)
            isCancelable = isCancellable
        }
    }
}
