package com.talsatix.app.surf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocScrim
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** A circular, icon-only button on the side rail. */
@Composable
private fun RailButton(
    icon: OcIcon,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    state: Boolean? = null,
) {
    // Announce the on/off state, not just a tint.
    val stateText = state?.let { ocString(if (it) OcStr.surf_on else OcStr.surf_off) }
    // A non-null state makes this a toggle: it gets the Checkbox role and state semantics, while
    // null leaves a plain Button.
    Box(
        modifier
            .clip(CircleShape)
            .background(ocScrim())
            .ocClickable(label, role = if (state == null) Role.Button else Role.Checkbox, onClick = onClick)
            // Only toggle buttons carry state semantics; plain buttons rely on their role.
            .then(
                if (state == null) Modifier
                else Modifier.semantics {
                    stateText?.let { stateDescription = it }
                    // State is non-null in this branch, so true maps to On and false to Off.
                    toggleableState = ToggleableState(state)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has a null contentDescription, so the label passed to ocClickable is what gets
        // announced. Only state == true tints it primary; false and null look the same.
        Icon(
            ocIcon(icon),
            contentDescription = null,
            modifier = Modifier.size(OcDimens.railIcon),
            tint = if (state == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
        )
    }
}
