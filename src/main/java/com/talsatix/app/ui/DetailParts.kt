/*
 * Composable pieces for a detail screen: a rounded loading placeholder, a notice with optional
 * title and retry button, label-over-value facts, a tappable link that hands a site path to a
 * callback, and a clamped text with a more/less toggle. ExpandableText reads LocalExpandedTexts.
 * When a caller provides the list from rememberExpandedTexts, opened states are kept as text hash
 * codes in that one saveable list. Otherwise each ExpandableText keeps its own saveable flag.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.home.PlateButton
import com.talsatix.app.home.siteLabel
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Shared store of the [ExpandableText] keys the user has opened. When it is `null`,
 * [ExpandableText] falls back to its own per-item [rememberSaveable] state.
 */
val LocalExpandedTexts = compositionLocalOf<SnapshotStateList<Int>?> { null }

@Composable
fun DetailSkeleton(modifier: Modifier = Modifier) {
    // Clip comes before background so the surface fill is drawn inside the rounded corners; the
    // fixed height holds space while content loads.
    Box(
        modifier =
            modifier.fillMaxWidth().padding(OcDimens.screenPadding).height(OcDimens.skeletonHeight)
                .clip(RoundedCornerShape(OcDimens.cardCorner)).background(MaterialTheme.colorScheme.surface),
    )
}

@Composable
fun DetailNotice(
    title: String?,
    body: String,
    retry: (() -> Unit)?,
    modifier: Modifier = Modifier,
    retryId: String? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        val colors = MaterialTheme.colorScheme
        // Without a title the body is the main message and takes onBackground; under a title it
        // drops to the muted onSurfaceVariant.
        if (title != null) {
            Text(
                text = title,
                color = colors.onBackground,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Text(
            text = body,
            color = if (title != null) colors.onSurfaceVariant else colors.onBackground,
            style = MaterialTheme.typography.bodyLarge,
        )
        if (retry != null) {
            val retryLabel = ocString(OcStr.station_retry)
            // A test id is attached only when retryId is given, otherwise a bare Modifier is
            // passed.
            PlateButton(retryLabel, retryLabel, retry, if (retryId != null) Modifier.ocTestId(retryId) else Modifier)
        }
    }
}

@Composable
fun Fact(label: String, value: String) {
    // The label sits above its value in a muted colour so the value reads as the main text.
    val colors = MaterialTheme.colorScheme
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding)) {
        Text(text = label, color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(text = value, color = colors.onBackground, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
fun MoreOnSite(path: String, open: (String) -> Unit) {
    val label = ocString(OcStr.station_more_on_site)
    Text(
        text = label,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        modifier =
            Modifier.padding(horizontal = OcDimens.screenPadding).ocClickable(siteLabel(label), Role.Button) {
                // The path is passed to open unchanged.
                open(path)
            },
    )
}

/** A saveable store for [LocalExpandedTexts]. */
@Composable
fun rememberExpandedTexts(): SnapshotStateList<Int> =
    rememberSaveable(
        saver = listSaver<SnapshotStateList<Int>, Int>(
            save = { it.toList() },
            restore = { it.toMutableStateList() },
        ),
    ) { mutableStateListOf() }

/**
 * A long text clipped to [lines] lines with a tappable [more]/[less] label that toggles the full
 * text. The label appears only while the text overflows or is expanded.
 *
 * The opened state is keyed by the text's hash in [LocalExpandedTexts] when a store is provided,
 * otherwise it is kept per item with [rememberSaveable].
 */
@Composable
fun ExpandableText(
    text: String,
    lines: Int,
    more: String,
    less: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // A null store means no provider is present, so the local saveable flag below is used instead.
    val store = LocalExpandedTexts.current
    // Texts with equal hash codes share one entry in the store, so identical texts shown in
    // several places open and close together.
    val key = text.hashCode()
    // Keyed by text, so a new text starts collapsed again.
    var localExpanded by rememberSaveable(text) { mutableStateOf(false) }
    val expanded =
        if (store != null) (key in store) else localExpanded
    // The flag is only ever set to true, never cleared, for a given text. Expanded layout has no
    // overflow, so a resettable flag would hide the toggle right after opening. Example: lines = 3
    // and a text needing 5 lines; the collapsed layout overflows, overflows becomes true and
    // "more" shows; after the tap maxLines is Int.MAX_VALUE, nothing overflows, yet the flag stays
    // true and "less" shows.
    var overflows by rememberSaveable(text) { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = if (expanded) Int.MAX_VALUE else lines,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded && it.hasVisualOverflow) overflows = true },
        )
        // The row is also shown for trailing content alone, even when the text fits.
        if (overflows || expanded || trailing != null) {
            // The row is shown whenever it has content; the toggle label only while overflowing or expanded.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (overflows || expanded) {
                    val moreLabel = if (expanded) less else more
                    Text(
                        text = moreLabel,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.ocClickable(moreLabel, Role.Button) {
                            if (store != null) {
                                // remove returns false when the key is absent, and only then is it
                                // added, so each tap flips membership and the key is never stored
                                // twice.
                                if (!store.remove(key)) store.add(key)
                            } else {
                                localExpanded = !localExpanded
                            }
                        },
                    )
                } else {
                    // An empty Spacer takes the first slot so SpaceBetween still pushes the
                    // trailing content to the end.
                    Spacer(Modifier)
                }
                trailing?.invoke()
            }
        }
    }
}
