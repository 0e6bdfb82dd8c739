/*
 * Lists the three button styles a view can select: primary, secondary and text.
 */
package com.velnevel.fishhunter.ui.view

enum class ButtonType {
    PRIMARY,
    SECONDARY,
    TEXT
}
