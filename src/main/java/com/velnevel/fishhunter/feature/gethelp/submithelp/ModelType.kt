/*
 * Fixed set of device model choices, each a singleton holding its label's string resource id; the
 * manifest lists all three, in this order.
 */
package com.velnevel.fishhunter.feature.gethelp.submithelp

import androidx.annotation.StringRes
import com.velnevel.fishhunter.R

sealed class ModelType(@StringRes val labelId: Int) {
    object FH3D: ModelType(R.string.model_type_3d)
    object PRO:  ModelType(R.string.model_type_pro)
    object NONE:  ModelType(R.string.model_type_none)
}
