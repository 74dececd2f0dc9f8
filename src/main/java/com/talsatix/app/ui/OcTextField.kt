package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The create-form text input:
 *  * **single line** (`singleLine = true`) — a trailing ✕ clear button while
 *    focused with text, and the inline error string shown as supporting
 *    text and exposed as the semantics error;
 *  * **multi line** (`singleLine = false`) — no clear button; its height
 *    starts at [minLines].
 * Autocorrect is on only for [KeyboardType.Text].
 * [counter] renders under the field at the end of the supporting row;
 * [onFocusLost] fires on focused→unfocused; [last] marks the form's final
 * field (Done clears focus and calls [onDone]), otherwise Next moves focus down.
 */
@Composable
fun OcTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testId: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    error: String? = null,
    counter: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    singleLine: Boolean = true,
    minLines: Int = 1,
    last: Boolean = false,
    onDone: () -> Unit = {},
    onFocusLost: () -> Unit = {},
    enabled: Boolean = true,
) {
    // Captured during composition because the keyboard actions below run later, outside
    // composition.
    val focus = LocalFocusManager.current
    var focused by remember { mutableStateOf(false) }
    // Guards onFocusLost so it fires only after a real focused→unfocused change. Compose reports
    // the initial unfocused state when the modifier is first attached, and this flag keeps that
    // first report from counting as a loss of focus.
    var hadFocus by remember { mutableStateOf(false) }
    val clear = ocString(OcStr.create_clear_field)
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .ocTestId(testId)
            .reportTextFocus()
            .onFocusChanged {
                // Drives the clear button. The ✕ appears only while the field holds focus.
                focused = it.isFocused
                if (it.isFocused) {
                    hadFocus = true
                } else if (hadFocus) {
                    hadFocus = false
                    onFocusLost()
                }
            }
            .semantics { error?.let { this.error(it) } },
        enabled = enabled,
        label = { Text(label) },
        placeholder = placeholder?.let { p -> { Text(p, color = MaterialTheme.colorScheme.onSurfaceVariant) } },
        trailingIcon = if (focused && value.isNotEmpty() && singleLine) {
            {
                // Clearing goes through onValueChange with "", so the caller's state stays the
                // only source of the text.
                IconButton(onClick = { onValueChange("") }) {
                    Icon(painter = ocIcon(OcIcon.close), contentDescription = clear)
                }
            }
        } else {
            // With no trailing icon, the slot collapses. Multi-line fields never get one.
            null
        },
        supportingText = if (error != null || counter != null) {
            {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    if (error != null) {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.weight(1f).ocTestId("create.error"),
                        )
                    } else {
                        // An empty weighted spacer keeps the counter pushed to the end of the row
                        // when there is no error. Without it, the counter would sit at the start.
                        Box(Modifier.weight(1f))
                    }
                    if (counter != null) {
                        Text(counter, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        } else {
            // Passing null rather than an empty lambda means no supporting row is laid out when
            // there is neither an error nor a counter.
            null
        },
        isError = error != null,
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            autoCorrect = keyboardType == KeyboardType.Text,
            keyboardType = keyboardType,
            imeAction = if (last) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                focus.clearFocus()
                onDone()
            },
            onNext = { focus.moveFocus(FocusDirection.Down) },
        ),
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(OcDimens.cardCorner),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
            errorContainerColor = MaterialTheme.colorScheme.surfaceContainer,
        ),
    )
}

/**
 * The create-form picker row: a read-only, non-focusable field (label floats,
 * [prompt] as placeholder, [value] as text) under a full-bounds clickable
 * overlay that carries [testId] and calls [onClick]; inline [error] is shown
 * as supporting text and exposed as the semantics error.
 */
@Composable
fun OcPickerField(
    value: String,
    label: String,
    prompt: String,
    testId: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
) {
    Box(modifier = modifier.fillMaxWidth()) {
        // The field is read-only and cannot take focus. It only draws. Taps, focus and the test id
        // all belong to the overlay Box declared after it, which sits on top.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().focusProperties { canFocus = false },
            enabled = true,
            readOnly = true,
            label = { Text(label) },
            placeholder = {
                Text(prompt, color = MaterialTheme.colorScheme.onSurfaceVariant)
            },
            trailingIcon = { Icon(painter = ocIcon(OcIcon.chevron_down), contentDescription = null) },
            supportingText = error?.let { msg -> { Text(msg, color = MaterialTheme.colorScheme.error, modifier = Modifier.ocTestId("create.error")) } },
            isError = error != null,
            singleLine = true,
            shape = RoundedCornerShape(OcDimens.cardCorner),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                errorContainerColor = MaterialTheme.colorScheme.surfaceContainer,
            ),
        )
        // matchParentSize covers the whole field, supporting text included, so any tap on the row
        // opens the picker.
        Box(
            Modifier
                .matchParentSize()
                .ocTestId(testId)
                .ocClickable(
                    label = if (value.isEmpty()) "$label, $prompt" else "$label, $value",
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics { error?.let { this.error(it) } },
        )
    }
}
