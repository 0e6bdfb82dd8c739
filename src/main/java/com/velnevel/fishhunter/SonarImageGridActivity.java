/*
 * Hosts a SonarImageGridFragment as the activity's whole content, with no layout file of its own.
 */
package com.velnevel.fishhunter;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velnevel.fishhunter.SonarImageGrid.SonarImageGridFragment;

public class SonarImageGridActivity extends FragmentActivity {
    private static final String TAG = "SonarImageGridActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add the grid fragment only if it is not already attached
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            SonarImageGridFragment gridFragment = new SonarImageGridFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // android.R.id.content is the window's root content view; the tag lets the check above
            // find the fragment after the activity is recreated.
            transaction.add(android.R.id.content, gridFragment, TAG);
            transaction.commit();
        }
    }
}
