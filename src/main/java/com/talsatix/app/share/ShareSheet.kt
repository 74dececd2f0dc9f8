/*
 * Shows a bottom sheet of share tiles and sends each tap either to a copy callback or to an
 * external mail or browser opener. Two fixed lists of Tile values drive the layout, and TileCell
 * draws each tile as a circle holding an icon or a fallback letter, above a one-line label. A tile
 * whose target is null is treated as the copy action throughout: it skips URL building and gets a
 * plain accessibility label and its own test id. Every tap logs the tile id and then calls
 * onDismiss, whichever branch ran.
 */
package com.talsatix.app.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

private const val TAG = "OcShare"

/**
 * The copy tile is marked only by its null target. Both tiles in this row carry an icon, so their
 * letter stays empty and is never drawn.
 */
private val ROW_ONE: List<Tile> =
    listOf(
        Tile("copy", OcStr.desktop_share_copy_link, icon = OcIcon.layers, letter = "", target = null),
        Tile("email", OcStr.desktop_share_email, icon = OcIcon.mail, letter = "", target = ShareTarget.EMAIL),
        Tile("whatsapp", OcStr.desktop_share_whatsapp, icon = null, letter = "W", target = ShareTarget.WHATSAPP),
        Tile("telegram", OcStr.desktop_share_telegram, icon = null, letter = "T", target = ShareTarget.TELEGRAM),
    )

/**
 * None of these tiles has an icon, so TileCell draws the letter instead, for example "in" for the
 * LinkedIn tile.
 */
private val ROW_TWO: List<Tile> =
    listOf(
        Tile("x", OcStr.desktop_share_x, icon = null, letter = "X", target = ShareTarget.X),
        Tile("facebook", OcStr.desktop_share_facebook, icon = null, letter = "f", target = ShareTarget.FACEBOOK),
        Tile("reddit", OcStr.desktop_share_reddit, icon = null, letter = "R", target = ShareTarget.REDDIT),
        Tile("linkedin", OcStr.desktop_share_linkedin, icon = null, letter = "in", target = ShareTarget.LINKEDIN),
    )

/**
 * Share sheet with two rows of targets.
 *
 * Tapping a target logs `share`, builds the target URL via [shareTargetUrl] and hands it to the
 * site opener from [LocalSiteOpener] (mail for Email, browser otherwise), then dismisses.
 * The copy tile passes [url] to [onCopy] instead.
 */
@Composable
public fun ShareSheet(
    title: String,
    url: String,
    onCopy: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The opener is read during composition and captured by the choose lambda, so taps use the
    // instance provided where the sheet was composed.
    val openSite = LocalSiteOpener.current
    // The id logged here is the same one used in the tile's test id, for example
    // "share.target.reddit".
    val choose = { tile: Tile ->
        UiLog.i(TAG, "share target=${tile.id}")
        val target = tile.target
        if (target == null) {
            // The copy action receives only the raw url; the title is not included.
            onCopy(url)
        } else {
            // When shareTargetUrl returns null, nothing is opened, but the sheet is still
            // dismissed below.
            shareTargetUrl(target, title, null, url)?.let {
                if (target == ShareTarget.EMAIL) {
                    openSite.openMail(it)
                } else {
                    // Every non-email target, including X, Facebook, Reddit and LinkedIn, goes
                    // through openUrl.
                    openSite.openUrl(it, true)
                }
            }
        }
        onDismiss()
    }
    // The sheet title and the heading Text below both read the same desktop_share_title string.
    OcBottomSheet(onDismissRequest = onDismiss, title = ocString(OcStr.desktop_share_title)) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = OcDimens.screenPadding)
                    .padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = ocString(OcStr.desktop_share_title),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Each of the two rows holds four tiles, so the grid is four columns wide.
            listOf(ROW_ONE, ROW_TWO).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { tile -> TileCell(tile) { choose(tile) } }
                }
            }
        }
    }
}

@Composable
private fun RowScope.TileCell(
    tile: Tile,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val name = ocString(tile.name)
    // The copy tile's accessibility label is just its name, while targets wrap their name in the
    // desktop_share_via_desc format string.
    val desc =
        if (tile.target == null) {
            name
        } else {
            ocString(OcStr.desktop_share_via_desc, name)
        }
    // copy keeps "share.copy"; targets are "share.target.<id>"
    val testId = if (tile.target == null) "share.copy" else "share.target.${tile.id}"
    // weight(1f) makes every tile in a row an equal share of the width, whatever its label length.
    Column(
        modifier =
            Modifier
                .weight(1f)
                .heightIn(min = OcDimens.nowActionCell)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .ocClickable(desc, onClick = onClick, role = Role.Button)
                .ocTestId(testId)
                .padding(vertical = OcDimens.smallGap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier =
                Modifier
                    .size(OcDimens.icon * 2)
                    .clip(CircleShape)
                    .background(colors.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // An icon wins over the letter when both are set; with the lists above, only the copy
            // and email tiles show an icon.
            tile.icon?.let { assetId ->
                Icon(
                    painter = ocIcon(assetId),
                    contentDescription = null,
                    tint = colors.onSurface,
                    modifier = Modifier.size(OcDimens.icon),
                )
            } ?: Text(
                text = tile.letter,
                style = MaterialTheme.typography.titleMedium,
                color = colors.onSurface,
                maxLines = 1,
            )
        }
        // The label is kept to one line and ellipsized, so long names do not make some tiles
        // taller than others.
        Text(
            text = name,
            style = MaterialTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
