/*
 * Fixed set of issue categories for the help form, each a singleton holding the string resource id
 * of its label; the manifest lists only SONAR and OTHER.
 */
package com.velnevel.fishhunter.feature.gethelp.submithelp

import androidx.annotation.StringRes
import com.velnevel.fishhunter.R

sealed class IssueType(@StringRes val labelId: Int) {
    object SONAR:   IssueType(R.string.issue_type_sonar)
    object MAPS:    IssueType(R.string.issue_type_maps)
    object WEATHER: IssueType(R.string.issue_type_weather)
    object CONNECTIVITY: IssueType(R.string.issue_type_connectivity)
    object HARDWARE: IssueType(R.string.issue_type_hardware)
    object OTHER:   IssueType(R.string.issue_type_other)
}
