package com.velnevel.fishhunter.v2.features.base

import android.os.Bundle
import com.velnevel.fishhunter.v2.extension.setupActionBar

/**
 * A BaseActivity whose action bar shows the custom title view (tvActionBarTitle) and an up
 * arrow that goes back.
 */
abstract class ActionBarActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set up before subclasses call setContentView, so they can fill the title right away.
        setupActionBar()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
