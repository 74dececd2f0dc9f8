/*
 * Renders a rounded card with an optional title, a body text and a clickable row that asks the
 * site opener to open DEVICES_SITE_PATH. The opener is read from LocalSiteOpener while the card
 * composes, and it is used only inside the row's click handler, so nothing opens until the row is
 * clicked.
 */
package com.talsatix.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Site path of the device management page. */
const val DEVICES_SITE_PATH = "/profile/settings/devices"

/**
 * A notice with an optional [title] and a [body], followed by a button
 * that opens the device management page on the site.
 */
@Composable
fun SiteNotice(
    title: String?,
    body: String,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Read here during composition because a composition local cannot be read inside the plain
    // click lambda, which instead captures this value.
    val site = LocalSiteOpener.current
    Column(
        modifier = modifier.fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.groupCorner))
            .background(colors.surfaceContainer)
            .padding(OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        // A null title drops the heading entirely, so the body becomes the first child and
        // spacedBy adds no gap above it.
        if (title != null) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = colors.onBackground,
            )
        }
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
        )
        // The same resolved string goes to ocClickable and is shown as the row's visible text, so
        // both change together.
        val link = ocString(OcStr.devices_open_site)
        // The click handler and the "devices.opensite" test tag sit on the Row, so tapping the
        // text or the icon makes the same open call.
        Row(
            modifier = Modifier
                .ocClickable(link, Role.Button) { site.open(DEVICES_SITE_PATH) }
                .ocTestId("devices.opensite"),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                link,
                style = MaterialTheme.typography.labelLarge,
                color = colors.primary,
            )
            // The icon has no content description, and the link text beside it gives the row its
            // meaning.
            Icon(
                painter = ocIcon(OcIcon.external),
                contentDescription = null,
                modifier = Modifier.size(OcDimens.icon),
                tint = colors.primary,
            )
        }
    }
}
