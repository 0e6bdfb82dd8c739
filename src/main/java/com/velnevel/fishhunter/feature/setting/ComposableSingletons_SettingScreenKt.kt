/*
 * Holds eleven prebuilt composable lambdas that draw fixed pieces of the settings list: a centered
 * version line, three section headers, two spacer-and-divider separators and five chevron icons.
 * Each is built once when the object initializes, through composableLambdaInstance, and cast to a
 * plain function type that takes the Composer and an Int of change flags. None of them captures
 * state: their only inputs are string resources, theme values and constants. Lambdas taking
 * LazyItemScope fit lazy-list item content, and the others fit no-argument composable slots.
 */
package com.velnevel.fishhunter.feature.setting

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.SonarListHeader
import com.velnevel.fishhunter.ui.view.VerticalSpacer

// Static composable lambdas of the settings screen, created once and reused across recompositions.
internal object ComposableSingletons_SettingScreenKt {
    /**
     * The version is the literal "2.0.2", passed as the format argument of settings_app_version,
     * so it is not read from the installed package at runtime. The false flag keeps the lambda
     * untracked, which suits a body that captures nothing.
     */
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            572621756,
            false,
            @Composable { _: LazyItemScope ->
                Text(
                    stringResource(R.string.settings_app_version, "2.0.2"),
                    Modifier
                    .fillMaxWidth()
                    .padding(Spacings.two),
                    textAlign = TextAlign.Center,
                    style = textStyles.body1
                )
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Header item showing the settings_title string; the LazyItemScope parameter is ignored, as in
     * every item lambda here.
     */
    internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1519169549,
            false,
            @Composable { _: LazyItemScope ->
                SonarListHeader(stringResource(R.string.settings_title))
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -828857609,
        false,
        @Composable {
            // A null contentDescription marks the chevron as decorative, so accessibility services
            // do not announce it.
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null
            )
        }) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            807992821,
            false,
            @Composable { _: LazyItemScope ->
                VerticalSpacer(Spacings.two)
                // Separator: a Spacings.two gap, then a full-width divider 2 dp tall (Dp(2f) is
                // the same as 2.dp).
                Divider(modifier = Modifier
                    .height(Dp(2f))
                    .fillMaxWidth())
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Header item opening the documents section, built like lambda_2 but with
     * settings_item_documents.
     */
    internal val lambda_5: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1971574006,
            false,
            @Composable { _: LazyItemScope ->
                SonarListHeader(stringResource(R.string.settings_item_documents))
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Same chevron as lambda_3, kept as a separate instance so each call site gets its own lambda.
     */
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1633081350,
        false,
        @Composable {
            Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null)
        }) as Function2<Composer, Int, Unit>

    /**
     * Another identical chevron instance.
     */
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -469500165,
        false,
        @Composable {
            Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null)
        }) as Function2<Composer, Int, Unit>

    /**
     * Another identical chevron instance.
     */
    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        694081020,
        false,
        @Composable {
            Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null)
        }) as Function2<Composer, Int, Unit>

    /**
     * Same gap-and-divider separator as lambda_4, here ahead of the support header.
     */
    internal val lambda_9: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1964035846,
            false,
            @Composable { _: LazyItemScope ->
                VerticalSpacer(Spacings.two)
                Divider(modifier = Modifier
                    .height(Dp(2f))
                    .fillMaxWidth())
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Header item opening the support section, from settings_item_support.
     */
    internal val lambda_10: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -800454661,
            false,
            @Composable { _: LazyItemScope ->
                SonarListHeader(stringResource(R.string.settings_item_support))
            }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Fifth and final chevron, identical to the others.
     */
    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -392300654,
        false,
        @Composable {
            Icon(imageVector = Icons.Filled.ChevronRight, contentDescription = null)
        }) as Function2<Composer, Int, Unit>
}
