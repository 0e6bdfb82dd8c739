package com.velnevel.fishhunter.feature.setting

import com.velnevel.fishhunter.core.base.BaseViewModel

import javax.inject.Inject

/**
 * Defines no members of its own, so all behaviour comes from BaseViewModel.
 */
class SettingViewModel @Inject constructor(
): BaseViewModel()
