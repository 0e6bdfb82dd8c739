/*
 * Shows a fixed screen for unsupported countries and ignores back presses, so the back button
 * cannot leave it.
 */
package com.velnevel.fishhunter.v2.features.unsupportedcountry.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velnevel.fishhunter.R

class UnsupportedCountryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unsupported_country)
    }

    override fun onBackPressed() {

    }
}
