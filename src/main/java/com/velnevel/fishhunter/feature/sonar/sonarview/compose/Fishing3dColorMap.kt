/*
 * Draws a depth legend: nine depth bands, each shown as a colored dot beside its range label, with
 * labels in meters or feet depending on the units passed in. Labels are formatted through string
 * resources. The first four bands go in a left column and the rest in a right column, spread apart
 * across the full width. Entries match across lists by index, so the label list and colorMap must
 * stay in the same order.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.VerticalSpacer

/**
 * Both range lists and colorMap hold nine entries each; adding a band means adding it to all three
 * at the same index.
 */
private val meterRangeString = listOf("0 - 5", "5 - 10", "10 - 15", "15 - 20", "20 - 25", "25 - 30", "30 - 35", "35 - 40", "> 40")
/**
 * Same band edges as the meter list, converted to feet and rounded to whole feet, e.g. 5 m ≈ 16.4
 * ft gives "16" and 10 m ≈ 32.8 ft gives "33".
 */
private val feetRangeString = listOf("0 - 16", "16 - 33", "33 - 49", "49 - 66", "66 - 82", "82 - 98", "98 - 115", "115 - 131", "> 131")
/**
 * ARGB longs with full alpha, as Color(Long) reads them; index 0 colors the shallowest band and
 * index 8 the deepest.
 */
private val colorMap = listOf(0XFFFF005FL, 0XFFFF0000L, 0XFF00D75FL, 0XFF5F8700L, 0XFF878700L, 0xFFAF00AFL, 0xFF5F00AFL, 0xFF0087FFL, 0xFF0000D7L)


@Composable
fun Fishing3dColorMap(
    modifier: Modifier = Modifier,
    units: Units,
) {
    // The range text fills the resource's format argument, so the unit wording comes from
    // localized strings.
    val list = when (units) {
        Units.METRIC -> meterRangeString.map{ stringResource(R.string.depth_meter, it) }
        Units.IMPERIAL ->feetRangeString.map{ stringResource(R.string.depth_feet, it) }
    }

    Row(modifier = modifier.fillMaxWidth().padding(Spacings.one),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Indices 0..3 fill the left column, leaving 4..8 (five rows) for the right one; a
            // list with fewer than four entries would throw here.
            for (i in 0..3) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ColorIcon(Color(colorMap[i]))
                    HorizontalSpacer(width = Spacings.half)
                    Text(
                        text = list[i],
                        color = Color.White,
                        style = textStyles.body2,
                    )
                }
                VerticalSpacer(height = Spacings.half)
            }
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // lastIndex follows the label list, so colorMap must be at least as long as it.
            for (i in 4..list.lastIndex) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ColorIcon(Color(colorMap[i]))
                    HorizontalSpacer(width = Spacings.half)
                    Text(
                        text = list[i],
                        color = Color.White,
                        style = textStyles.body2,
                    )
                }
                VerticalSpacer(height = Spacings.half)
            }
        }
    }


}

@Composable
private fun ColorIcon(color: Color) {
    // Clipping comes before background so the fill is round; the 2 dp white border is drawn over
    // the edge of the 16 dp dot.
    Box(
        modifier = Modifier
            .size(16.dp)
            .clip(CircleShape)
            .background(color = color)
            .border(BorderStroke(2.dp, Color.White), shape = CircleShape)
    )
}
