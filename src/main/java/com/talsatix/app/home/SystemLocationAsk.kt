package com.talsatix.app.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.talsatix.app.nearby.NearbyController
import com.talsatix.ui.strings.OcStr

// The system-backed port, handed out only as `LocationAskPort`.
private class SystemLocationAsk(private val onTap: () -> Unit, override val blocked: Boolean) : LocationAskPort {
    override fun tap() = onTap()
}

/** The app's OS-location-permission seam to the nearby controller: the OS prompt is only requested from a tap, behind
 *  an in-app explain step. The OS's answer is applied via [NearbyController.onPermission]. Returns null while the OS has
 *  denied and offered no Settings handoff. */
@Composable
fun rememberSystemLocationAsk(nearby: NearbyController, permission: SystemLocationPermission, body: OcStr? = OcStr.nearby_explain_body): LocationAskPort? {
    var explain by remember { mutableStateOf(false) }
    var blocked by remember { mutableStateOf(false) }
    // A grant made in Settings while composed clears the blocked marker once the host reports a change.
    DisposableEffect(permission) {
        // Cleared on dispose so the host stops calling into a composition that has left.
        permission.onChange = {
            if (blocked && permission.granted()) { blocked = false; nearby.onPermission(granted = true, blocked = false) }
        }
        onDispose { permission.onChange = null }
    }
    if (explain) {
        // Allow closes the sheet before the OS prompt; blocked becomes true only on a denial with
        // no prompt left, and that value is passed on as noMoreAsking.
        LocationExplainSheet(
            onContinue = { explain = false; permission.request { granted, noMoreAsking -> blocked = !granted && noMoreAsking; nearby.onPermission(granted, blocked) } },
            onNotNow = { explain = false },
            onDismiss = { explain = false },
            body = body,
        )
    }
    // No prompt left and no Settings handoff, so there is nowhere to go.
    if (blocked && permission.openSettings == null) return null
    return SystemLocationAsk(
        onTap = { if (permission.granted()) nearby.onPermission(granted = true, blocked = false) else if (blocked) permission.openSettings?.invoke() else explain = true },
        blocked = blocked,
    )
}
