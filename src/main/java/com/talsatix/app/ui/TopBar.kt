/*
 * Draws the app's top bar: a wordmark image or a text title, an optional syncing caption beside
 * the title and an offline notice beneath it, an optional back button, an optional contextual
 * action, and global search, notification and create buttons. TopBar gives OcBar the requested
 * height plus the status bar inset, while TopAppBar itself keeps `height` as its expanded height.
 * Every piece of state arrives as a parameter, and the callbacks go straight to their buttons. The
 * private helpers each set their own semantics, so screen readers hear descriptions and live
 * announcements rather than the raw visuals.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.notify.badgeLabel
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.icons.ocWordmark
import com.talsatix.ui.material.OcBar
import com.talsatix.ui.material.OcSurface
import com.talsatix.ui.material.ocMaterial
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

/** Upper bound on the font scale used for the unread badge. */
private const val BADGE_FONT_CAP = 1.3f

/**
 * Offline notice shown below the title. Screen readers announce it through a polite live region.
 */
@Composable
private fun OfflineIndicator() {
    // Resolved before the semantics block so that the lambda only captures a plain String.
    val description = ocString(OcStr.connection_offline_description)
    Text(
        text = ocString(OcStr.connection_offline),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
        modifier =
            Modifier.semantics {
                // Gives the notice a spoken description that is separate from its short visible
                // text.
                contentDescription = description
                // A polite live region is announced when it appears or changes, without
                // interrupting speech already in progress.
                liveRegion = LiveRegionMode.Polite
            },
    )
}

/**
 * Small spinner and single-line caption shown beside the title while the library syncs. Screen
 * readers announce it through a polite live region.
 */
@Composable
private fun SyncingIndicator() {
    // The same string serves as both the visible caption and the merged spoken description.
    val label = ocString(OcStr.library_syncing)
    Row(
        modifier =
            Modifier
                .padding(start = 8.dp)
                .semantics(mergeDescendants = true) {
                    contentDescription = label
                    liveRegion = LiveRegionMode.Polite
                }
                .ocTestId("topbar.syncing"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No progress value is passed, so the spinner is indeterminate.
        CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            strokeWidth = 1.5.dp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // maxLines = 1 keeps the caption on one line. Because the title Text uses weight(1f, fill
        // = false), the title shrinks and ellipsizes before this caption loses space.
        Text(
            text = label,
            modifier = Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
    }
}

/**
 * Top app bar with the title or wordmark, an optional back button, an optional page action and
 * the global actions. The bar's height is extended by the status bar inset.
 */
@Composable
fun TopBar(
    title: String,
    showBack: Boolean,
    showSearch: Boolean,
    showActions: Boolean,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onNotifications: () -> Unit,
    onCreate: () -> Unit,
    offline: Boolean = false,
    syncing: Boolean = false,
    titleHidden: Boolean = false,
    wordmark: String? = null,
    unread: Int = 0,
    pageAction: BarAction? = null,
    height: Dp = TopAppBarDefaults.TopAppBarExpandedHeight,
) {
    // The material supplies both the backdrop modifier and the container colour for the bar.
    val material = ocMaterial(OcSurface.TopBar)
    val density = LocalDensity.current
    // The status bar's top inset comes in pixels and is converted with the current density. For
    // example, 96px at density 3.0 becomes 32dp.
    val topInset = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    // OcBar gets the full height including the inset, for example 64dp + 32dp = 96dp, while
    // TopAppBar below receives only `height` as its expandedHeight.
    OcBar(OcSurface.TopBar, height = height + topInset) {
        TopAppBar(
            modifier = Modifier.then(material.backdrop),
            colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = material.color,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    actionIconContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            title = {
                // Stacked: the wordmark or title row keeps its natural height, and the
                // "Offline" line hangs below when present.
                Column {
                    // A non-null wordmark selects the image branch. In that case `title`,
                    // `titleHidden` and `syncing` have no effect, because only the text branch
                    // reads them.
                    if (wordmark != null) {
                        val name = wordmark
                        // The wordmark is as tall as a titleLarge line, but never below 24dp.
                        val h =
                            with(LocalDensity.current) {
                                val type = MaterialTheme.typography.titleLarge
                                // An unspecified lineHeight falls back to fontSize × 1.25. Both
                                // convert with the font scale, so a 22sp size with no line height
                                // gives 27.5dp at scale 1.0 but 22dp at scale 0.8.
                                val lineHeight =
                                    if (type.lineHeight.isSpecified) {
                                        type.lineHeight.toDp()
                                    } else {
                                        (type.fontSize * 1.25f).toDp()
                                    }
                                // The 24dp floor applies after conversion, so the 22dp case above
                                // is raised to 24dp.
                                lineHeight.coerceAtLeast(24.dp)
                            }
                        // The Image's own description is null. Its spoken name and heading role
                        // come from the merged semantics modifier below. ContentScale.Fit with a
                        // fixed height keeps the wordmark's aspect ratio, and the image is aligned
                        // to the start.
                        Image(
                            painter = ocWordmark(),
                            contentDescription = null,
                            modifier =
                                Modifier
                                    .height(h)
                                    .semantics(mergeDescendants = true) {
                                        // Marks the wordmark as a heading, so screen-reader
                                        // heading navigation lands on it just as it would on the
                                        // text title.
                                        heading()
                                        contentDescription = name
                                    },
                            alignment = Alignment.CenterStart,
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        // alpha(0) keeps the title's space while hiding it.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f, fill = false) lets a long title shrink and ellipsize to
                            // make room for the syncing indicator, without stretching a short
                            // title across the row.
                            Text(
                                text = title,
                                style = MaterialTheme.typography.titleLarge,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier =
                                    Modifier
                                        .weight(1f, fill = false)
                                        .alpha(if (titleHidden) 0f else 1f)
                                        .semantics { heading() }
                                        .ocTestId("topbar.title"),
                            )
                            // Shown only in the text-title branch, in the same row and directly
                            // after the title.
                            if (syncing) SyncingIndicator()
                        }
                    }
                    // Placed outside the wordmark/title branch, so the offline line hangs below
                    // whichever of the two is shown.
                    if (offline) OfflineIndicator()
                }
            },
            navigationIcon = {
                if (showBack) {
                    // No button is composed when showBack is false, so the navigation slot stays
                    // empty.
                    IconButton(onClick = onBack, modifier = Modifier.ocTestId("topbar.back")) {
                        Icon(painter = ocIcon(OcIcon.back), contentDescription = null)
                    }
                }
            },
            actions = {
                // A contextual page action leads the cluster; the global actions follow.
                pageAction?.let { action ->
                    IconButton(
                        onClick = action.onClick,
                        modifier =
                            Modifier
                                .ocTestId(action.testId)
                                .semantics {
                                    // stateDescription is assigned only when the action carries a
                                    // state. A null state leaves it unset.
                                    action.state?.let { stateDescription = it }
                                },
                    ) {
                        // The action's label becomes the spoken name of this icon-only button.
                        Icon(painter = ocIcon(action.icon), contentDescription = action.label)
                    }
                }
                if (showActions) {
                    // Search needs both showActions and showSearch to be true. showSearch alone
                    // draws nothing.
                    if (showSearch) {
                        IconButton(onClick = onSearch, modifier = Modifier.ocTestId("topbar.search")) {
                            Icon(painter = ocIcon(OcIcon.search), contentDescription = null)
                        }
                    }
                    // The bell and create buttons appear together whenever showActions is true,
                    // whatever the value of showSearch.
                    BellButton(unread = unread, onClick = onNotifications)
                    IconButton(onClick = onCreate, modifier = Modifier.ocTestId("topbar.create")) {
                        Icon(painter = ocIcon(OcIcon.plus), contentDescription = null)
                    }
                }
            },
            expandedHeight = height,
        )
    }
}

/**
 * Bell with an unread-count badge. Screen readers hear the count folded into the description;
 * the badge itself is cleared from semantics.
 */
@Composable
private fun BellButton(
    unread: Int,
    onClick: () -> Unit,
) {
    // When badgeLabel returns null, no badge is composed. The spoken label below is chosen
    // separately from `unread`.
    val badge = badgeLabel(unread)
    // Worked cases: 150 gives the "many" string, 5 gives the plural form for 5, and 0 or any
    // negative count gives the plain notifications label.
    val label =
        when {
            unread > 99 -> ocString(OcStr.inbox_bell_many)
            unread > 0 -> ocPlural(OcPlural.inbox_bell_unread, unread, unread)
            else -> ocString(OcStr.top_bar_notifications)
        }
    // The badge Box overrides this alignment with align(TopEnd). Because it is composed after the
    // IconButton, it draws on top of the bell's upper-end corner.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = onClick, modifier = Modifier.ocTestId("notify.bell")) {
            Icon(painter = ocIcon(OcIcon.bell), contentDescription = label)
        }
        badge?.let {
            // Cap the font scale so the count stays inside the badge.
            val density = LocalDensity.current
            // Keeps the screen density but caps the font scale. A user scale of 2.0 becomes 1.3,
            // while 0.85 is left unchanged.
            val capped = Density(density.density, density.fontScale.coerceAtMost(BADGE_FONT_CAP))
            // The capped density applies only inside this provider, so the bell icon and the rest
            // of the bar keep the user's real font scale.
            CompositionLocalProvider(LocalDensity provides capped) {
                // Modifier order matters here. The outer padding insets the badge, defaultMinSize
                // keeps a one-digit badge a circle of at least badgeMin, and clip plus background
                // fill that shape. The inner horizontal padding widens longer labels into a pill
                // shape. clearAndSetSemantics drops the badge text so the count is not read a
                // second time.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            // Inset slightly inside the bell's top-end corner.
                            .padding(top = OcDimens.badgeInsetTop, end = OcDimens.badgeInsetEnd)
                            .defaultMinSize(minWidth = OcDimens.badgeMin, minHeight = OcDimens.badgeMin)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary)
                            .padding(horizontal = OcDimens.badgePadding)
                            .clearAndSetSemantics { },
                    contentAlignment = Alignment.Center,
                ) {
                    // Measured under the capped density, so labelSmall grows to at most 1.3× its
                    // base size.
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimary,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
