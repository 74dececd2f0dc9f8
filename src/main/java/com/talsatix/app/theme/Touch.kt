package com.talsatix.app.theme

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription

/**
 * The interaction primitives. Each one holds a floor for the size
 * ([OcDimens.minTouch]) and a label, the one argument that is required and
 * must not be blank.
 */

/** A whole control. Its [label] is announced instead of its contents, so the
 *  label has to carry the meaning. */
fun Modifier.ocClickable(label: String, role: Role, onClick: () -> Unit): Modifier {
    // A blank label throws IllegalArgumentException while the modifier is built, before any tap.
    require(label.isNotBlank()) { "a control needs a label" }
    return sizeIn(minWidth = OcDimens.minTouch, minHeight = OcDimens.minTouch)
        .clickable(role = role, onClick = onClick)
        .semantics(mergeDescendants = true) { contentDescription = label }
}

/** A control that brings its own interaction source; it is always enabled. */
fun Modifier.ocClickable(
    label: String,
    role: Role,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
): Modifier = ocClickable(label, role, interaction, enabled = true, onClick = onClick)

/** A control that brings its own interaction source and draws no indication of its own. */
fun Modifier.ocClickable(
    label: String,
    role: Role,
    interaction: MutableInteractionSource,
    enabled: Boolean,
    onClick: () -> Unit,
): Modifier {
    require(label.isNotBlank()) { "a control needs a label" }
    // The floor comes before clickable, so a small control still takes touches across the whole
    // enlarged area. Indication is null, so any pressed look must come from the caller watching
    // [interaction].
    return sizeIn(minWidth = OcDimens.minTouch, minHeight = OcDimens.minTouch)
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            role = role,
            onClick = onClick,
        )
        .semantics(mergeDescendants = true) { contentDescription = label }
}

/**
 * A control with a long press. The long press gets its own label so that
 * accessibility services can offer the gesture as well.
 */
fun Modifier.ocClickable(
    label: String,
    role: Role,
    longLabel: String,
    onLongClick: () -> Unit,
    onClick: () -> Unit,
): Modifier {
    require(label.isNotBlank()) { "a control needs a label" }
    // The long-press label is checked the same way, so a blank one throws too.
    require(longLabel.isNotBlank()) { "a long press needs a label" }
    return sizeIn(minWidth = OcDimens.minTouch, minHeight = OcDimens.minTouch)
        .combinedClickable(role = role, onLongClickLabel = longLabel, onLongClick = onLongClick, onClick = onClick)
        .semantics(mergeDescendants = true) { contentDescription = label }
}

/**
 * A selectable button. When a [reason] is given it is spoken as the state
 * description rather than merely shown.
 */
fun Modifier.ocThumb(label: String, chosen: Boolean, reason: String?, onClick: () -> Unit): Modifier {
    require(label.isNotBlank()) { "a control needs a label" }
    return sizeIn(minWidth = OcDimens.minTouch, minHeight = OcDimens.minTouch)
        .clickable(role = Role.Button, onClick = onClick)
        .semantics(mergeDescendants = true) {
            contentDescription = label
            selected = chosen
            // A null reason leaves the state description unset, so only the selected flag is
            // reported.
            if (reason != null) stateDescription = reason
        }
}

/**
 * A toggle announced as a switch together with whether it is on, rather than
 * as a plain button.
 */
fun Modifier.ocToggleable(label: String, on: Boolean, onToggle: () -> Unit): Modifier {
    require(label.isNotBlank()) { "a control needs a label" }
    // The new value given to onValueChange is dropped. The switch only changes when the caller
    // flips the state it passes in as [on].
    return sizeIn(minWidth = OcDimens.minTouch, minHeight = OcDimens.minTouch)
        .toggleable(value = on, role = Role.Switch, onValueChange = { onToggle() })
        .semantics(mergeDescendants = true) { contentDescription = label }
}

/** Tags the node with [id] for automation. */
fun Modifier.ocTestId(id: String): Modifier = testTag(id)
