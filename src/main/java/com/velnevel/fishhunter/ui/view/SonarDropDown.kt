/*
 * Shows a read-only dropdown field whose options are string resource ids and writes the chosen
 * option's resolved text into state owned by the caller. The field shows the selected text, or the
 * label while the state is null. Tapping the box toggles a local expanded flag that opens the
 * menu, and picking an item stores its text and closes the menu.
 */
package com.velnevel.fishhunter.ui.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.ExposedDropdownMenuDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.velnevel.fishhunter.ui.theme.textStyles

@Composable
fun SonarDropDown(
    modifier: Modifier = Modifier,
    label: String,
    items: List<Int>,
    selectedItem:  MutableState<String?>,
) {
    // Open/closed state is kept locally across recompositions and is not visible to the caller.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = modifier.fillMaxWidth(),
    ) {
        // Typing is blocked, so the shown value only changes when an item writes to selectedItem.
        TextField(
            value = selectedItem.value ?: label,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = false,
            readOnly = true,
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(
                    expanded = expanded,
                )
            },
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = MaterialTheme.colors.background,
            )
        )
        // Tapping outside always closes the menu.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Items are string resource ids; the resolved text is what gets selected.
            for (item in items) {
                // stringResource is composable, so each label is resolved here during composition,
                // not inside onClick.
                val text = stringResource(item)
                DropdownMenuItem(
                    onClick = {
                        selectedItem.value = text
                        expanded = false
                    },
                ) {
                    Text(
                        text = text,
                        style = textStyles.body1
                    )
                }
            }
        }
    }
}
