/*
 * Renders a single-line search field whose text lives in a caller-owned MutableState, so the
 * caller can read what is shown and also reset it. Pressing the keyboard's search action hides the
 * keyboard, drops focus, trims the text, runs condenseWhitespace on it, passes the result to
 * onTextSearch and writes it back into the field. A clear button fades in only while the field has
 * focus. An optional leading arrow button appears only when a click handler is given, and it also
 * dismisses the keyboard before calling that handler.
 */
package com.velnevel.fishhunter.ui.view

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import com.velnevel.fishhunter.core.utils.condenseWhitespace
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.blue500

/**
 * textState is not remembered here, so the caller must keep it across recompositions, because
 * every edit is written straight into it.
 */
@Composable
fun SonarSearchBar(
    onLeadingIconClick: (() -> Unit)?,
    onTextSearch: (String) -> Unit,
    modifier: Modifier = Modifier,
    textState: MutableState<String>
) {
    // Remembered so the clear button's visibility survives recomposition. It follows focus rather
    // than content, so it also shows on an empty field.
    val showClearButton = remember { mutableStateOf(false) }
    // Can be null. The calls below use safe calls, so hiding the keyboard simply does nothing in
    // that case.
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    // Clearing focus through this manager also hides the clear button, because it fires the
    // onFocusChanged handler below.
    val focusManager = LocalFocusManager.current

    // onValueChange stores raw input unchanged. Whitespace is cleaned only on submit, so "  cod "
    // stays as typed until search, then becomes "cod".
    TextField(
        value = textState.value,
        onValueChange = { textState.value = it },
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged {
                // Runs on every focus change, so both the search action and the leading button
                // hide the clear button when they clear focus.
                showClearButton.value = it.isFocused
            }
            .focusRequester(focusRequester),
        textStyle = MaterialTheme.typography.subtitle1,
        placeholder = {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = "Search location",
            )
        },
        leadingIcon = onLeadingIconClick?.let { onLeadingIconClick ->
            {
                // The keyboard and focus are dismissed first, so the callback runs with the field
                // already unfocused.
                IconButton(onClick = {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    onLeadingIconClick()
                }) {
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = "down",
                        tint = Color.Gray
                    )
                }
            }
        },
        trailingIcon = {
            AnimatedVisibility(
                visible = showClearButton.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Clearing only empties the text and does not call onTextSearch, so the caller
                // sees no new search until the next submit.
                IconButton(onClick = { textState.value = "" }) {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = "Clear Icon",
                        tint = Color.Gray
                    )
                }
            }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Search
        ),
        keyboardActions = KeyboardActions(
            onSearch = {
                keyboardController?.hide()
                focusManager.clearFocus()
                val trimmedText = textState.value.trim().condenseWhitespace()
                onTextSearch(trimmedText)
                textState.value = trimmedText
            }
        ),
        singleLine = true,
        shape = RoundedCornerShape(Spacings.six),
        colors = TextFieldDefaults.textFieldColors(
            backgroundColor = Color.White.copy(alpha = 0.3f),
            cursorColor = Color.Black,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledLabelColor = blue500
        )
    )
}
