/*
 * Abstract activity base that runs NewCommonFunctions' app-instance-data check on every onStart
 * and saves that data on every onStop.
 */
package com.velnevel.fishhunter.v2.features.base

import androidx.appcompat.app.AppCompatActivity
import com.velnevel.fishhunter.utils.NewCommonFunctions

abstract class BaseActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
        NewCommonFunctions.checkAppInstanceDataAndResetIfNecessary(this)
    }

    override fun onStop() {
        super.onStop()
        NewCommonFunctions.saveAppInstanceData(this)
    }
}
