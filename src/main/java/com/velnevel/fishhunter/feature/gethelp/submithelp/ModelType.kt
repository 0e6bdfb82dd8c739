package com.velnevel.fishhunter.feature.gethelp.submithelp

import androidx.annotation.StringRes
import com.velnevel.fishhunter.R

/**
 * Model options, each identified by the string resource id of its label.
 */
sealed class ModelType(@StringRes val labelId: Int) {
    object FH3D: IssueType(R.string.model_type_3d)
    object PRO:  IssueType(R.string.model_type_pro)
    object NONE:  IssueType(R.string.model_type_none)
}
