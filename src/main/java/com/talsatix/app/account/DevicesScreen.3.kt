package com.talsatix.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp

import com.talsatix.app.notify.ageText
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.ListCard
import com.talsatix.shared.account.DeviceKind
import com.talsatix.shared.account.DeviceRow
import com.talsatix.shared.notify.AgeUnit
import com.talsatix.shared.notify.ageOf
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.ocDateMonthYear
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Mutable state for the Devices screen: the caller's device id and whether it may revoke
 * ([callerDeviceId] + [canRevoke]), the signed-out remember-device opt-in ([rememberEnabled]),
 * and the per-device toggles.
 */
@Stable
private class DevicesScreenState(
    callerDeviceId: String,
    canRevoke: Boolean,
    rememberEnabled: Boolean,
    expiresDownloads: Boolean,
    device1Active: Boolean,
    device2Active: Boolean
) {
    /**
     * Held as nullable even though it starts from a non-null id, so it can later be set to null.
     */
    var callerDeviceId by mutableStateOf<String?>(callerDeviceId)
    var canRevoke by mutableStateOf(canRevoke)
    // Signed-out remember-device opt-in.
    var rememberEnabled by mutableStateOf(rememberEnabled)
    var expiresDownloads by mutableStateOf(expiresDownloads)
    var device1Active by mutableStateOf(device1Active)
    var device2Active by mutableStateOf(device2Active)
}

@Composable
private fun Tile(kind: DeviceKind, size: Dp, accent: Boolean) {
    val colors = MaterialTheme.colorScheme
    // The background and the icon tint switch together on accent, so the tint always uses the
    // on-color that matches its container.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (accent) colors.primaryContainer else colors.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // Only COMPUTER gets the monitor icon; every other DeviceKind shows the smartphone icon.
        // The icon has no content description.
        Icon(
            ocIcon(if (kind == DeviceKind.COMPUTER) OcIcon.monitor else OcIcon.smartphone),
            contentDescription = null,
            modifier = Modifier.size(OcDimens.icon),
            tint = if (accent) colors.onPrimaryContainer else colors.onSurfaceVariant
        )
    }
}

@Composable
private fun CurrentCard(row: DeviceRow) {
    val colors = MaterialTheme.colorScheme
    // Prefer the server-assigned name; fall back to a generic name when it is blank.
    val name = row.name.ifBlank { ocString(OcStr.devices_unnamed) }
    // Stays null when createdAtMs is null, which also suppresses the signed-in line below.
    val year = row.createdAtMs?.let { ocDateMonthYear(it) }
    // "Signed in <date>" only when the creation time is known.
    val signedIn = year?.let { ocString(OcStr.devices_signed_in, it) }
    val thisDevice = ocString(OcStr.devices_this)
    ListCard {
        currentCardContent(name, thisDevice, signedIn, row, colors)
    }
}

/** "Last used" age text; null when the device was never used. */
@Composable
private fun lastUsedText(ms: Long?): String? =
    ms?.let {
        // Only the NOW age bucket gets the fixed "last used now" text; every other unit is
        // formatted by ageText from the raw timestamp, not from this result.
        val a = ageOf(it, ocNowMs())
        if (a.unit == AgeUnit.NOW) ocString(OcStr.devices_last_used_now)
        else ocString(OcStr.devices_last_used, ageText(it))
    }
