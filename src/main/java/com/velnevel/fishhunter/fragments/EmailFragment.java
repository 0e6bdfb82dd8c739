/*
 * Shows the account email layout in a dialog with no title that closes when tapped outside.
 */
package com.velnevel.fishhunter.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.velnevel.fishhunter.R;

public class EmailFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        getDialog().setCanceledOnTouchOutside(true);
        // Requested before the returned view becomes the dialog's content, which the window
        // requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.popup_my_account_email_layout, null, false);
    }


}
