/*
 * Hilt-injected view model with no constructor dependencies and no members of its own.
 */
package com.velnevel.fishhunter.feature.setting

import com.velnevel.fishhunter.core.base.BaseViewModel

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class SettingViewModel @Inject constructor(
): BaseViewModel()
