/*
 * Declares the Asap font family and the Typography that FishHunterSonarTheme hands to
 * MaterialTheme, so each text role takes its size and weight from here.
 */
package com.velnevel.fishhunter.ui.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.velnevel.fishhunter.R

/**
 * Compose matches these faces by weight and style; asap_regular takes the default normal weight
 * and upright style, and only the normal weight has an italic face.
 */
val fonts = FontFamily(
    Font(R.font.asap_regular),
    Font(R.font.asap_bold, weight = FontWeight.Bold),
    Font(R.font.asap_medium, weight = FontWeight.Medium),
    Font(R.font.asap_semibold, weight = FontWeight.SemiBold),
    Font(R.font.asap_italic, weight = FontWeight.Normal, style = FontStyle.Italic)
)

/**
 * Roles not listed here, such as h4 to h6, caption and overline, keep the Material defaults and so
 * do not use the Asap family; button's W500 is the same weight as Medium, so it resolves to
 * asap_medium.
 */
val textStyles = Typography(
    h1 = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = fonts),
    h2 = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = fonts),
    h3 = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = fonts),
    subtitle1 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = fonts),
    subtitle2 = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = fonts),
    body1 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = fonts),
    body2 = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = fonts),
    button = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.W500, fontFamily = fonts),
)
