/*
 * Pop-up option that saves the state of the destinations it pops.
 */
package com.velnevel.fishhunter

import androidx.navigation.PopUpToBuilder

internal object PopUpToSaveState: (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.saveState = true
    }
}
