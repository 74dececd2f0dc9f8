package com.talsatix.app.account

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens

// Accessibility descriptions for device rows, and the sign-out-all label and its description.

private fun otherRowDescription(name: String, used: String?): (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit = { semantics ->
    semantics.contentDescription = listOfNotNull(name, used).joinToString(". ")
}

/**
 * Sets the given text as the spoken description and marks the node disabled, so screen readers
 * announce the row as unavailable.
 */
private fun otherRowDisabledDescription(spoken: String): (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit = { semantics ->
    semantics.contentDescription = spoken
    semantics.disabled()
}

/**
 * Color comes from the passed scheme's error slot rather than a fixed value.
 */
@Composable
private fun signOutAllLabel(colors: ColorScheme, label: String) {
    Text(
        label,
        color = colors.error,
        modifier = Modifier.padding(OcDimens.smallGap),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * The label is reused as the spoken description, and the node is also marked disabled so it is
 * announced as unavailable.
 */
private fun signOutAllDescription(label: String): (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit = { semantics ->
    semantics.contentDescription = label
    semantics.disabled()
}
