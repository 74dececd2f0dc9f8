package com.talsatix.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcAvatar
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Draws the avatar with its change-photo chip and a busy spinner over the avatar.
@Composable
private fun AvatarWithChip(
    url: String,
    initial: String,
    name: String,
    busy: Boolean,
    enabled: Boolean,
    onPick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val changePhoto = ocString(OcStr.acct_change_photo)
    // A blank name falls back to the initial in the spoken label.
    val who = name.ifBlank { initial }
    // Joins the avatar description with the change-photo action so one announcement covers both.
    val label = "${ocString(OcStr.acct_avatar_of, who)}. $changePhoto"
    // Remembered with enabled, busy and onPick as keys so both tap targets share one handler; taps
    // are dropped while disabled or busy instead of reaching onPick.
    val pick = remember(enabled, busy, onPick) { { if (enabled && !busy) onPick() } }
    // Half the chip is added so the chip, pinned bottom-end, overhangs the avatar by half its
    // size; e.g. a 96 avatar and 32 chip give a 112 box.
    Box(modifier = Modifier.size(OcDimens.accountAvatar + OcDimens.accountChip / 2)) {
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .ocTestId("account.avatar")
                .ocClickable(label, Role.Button, pick),
            contentAlignment = Alignment.Center,
        ) {
            OcAvatar(url = url, initial = initial, size = OcDimens.accountAvatar) { _ -> }
            if (busy) {
                Box(
                    modifier = Modifier
                        .size(OcDimens.accountAvatar)
                        .clip(CircleShape)
                        .background(cs.scrim.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(OcDimens.icon),
                        color = cs.onPrimary,
                    )
                }
            }
        }
        // Change-photo chip pinned to the bottom-end corner.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .ocTestId("account.photo")
                .ocClickable(changePhoto, Role.Button, pick),
            contentAlignment = Alignment.Center,
        ) {
            // The disabled colours only signal state; pick already ignores taps.
            Box(
                modifier = Modifier
                    .size(OcDimens.accountChip)
                    .clip(CircleShape)
                    .background(if (enabled) cs.primary else cs.surfaceContainerHigh),
                contentAlignment = Alignment.Center,
            ) {
                // No description, since the chip's clickable already carries the change-photo
                // label.
                Icon(
                    painter = ocIcon(OcIcon.camera),
                    contentDescription = null,
                    modifier = Modifier.size(OcDimens.accountChipIcon),
                    tint = if (enabled) cs.onPrimary else cs.onSurfaceVariant,
                )
            }
        }
    }
}
