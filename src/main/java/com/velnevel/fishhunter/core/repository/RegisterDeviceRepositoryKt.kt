/*
 * Converts the registration DTO to the domain result; the text result becomes true only for "true"
 * in any letter case.
 */
@file:JvmName("RegisterDeviceRepositoryKt")

package com.velnevel.fishhunter.core.repository

import com.velnevel.fishhunter.data.DeviceRegisterDTO
import com.velnevel.fishhunter.data.DeviceRegisterResult

internal fun DeviceRegisterDTO.toDomain(): DeviceRegisterResult =
    DeviceRegisterResult(result = result.toBoolean(), errorMessage = msg)
