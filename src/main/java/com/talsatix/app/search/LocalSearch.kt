/*
 * The local search seam (LocalSearch) and its hit row. Renders a local search hit as a clickable full-width row: the title, an optional line joining
 * the subtitle and formatted start time, and up to two lines of snippet whose marked spans are
 * drawn bold in the primary color. Snippet text uses MARK_OPEN and MARK_CLOSE characters to
 * bracket matches, which highlighted turns into styling. LocalLocalSearch supplies an optional
 * LocalSearch to the composition and defaults to null.
 */
package com.talsatix.app.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.ui.locale.LocalOcLocale

/** Runs a local search for `text` and hands the resulting hits to `deliver`. */
fun interface LocalSearch {
    /**
     * Hits come back through deliver, not as a return value.
     */
    fun query(text: String, deliver: (List<LocalHit>) -> Unit)
}

internal const val MARK_OPEN = '\u0001'

internal const val MARK_CLOSE = '\u0002'

/**
 * As a static composition local, changing the provided value recomposes the whole subtree under
 * the provider, not only its readers; null means no local search is provided.
 */
val LocalLocalSearch = staticCompositionLocalOf<LocalSearch?> { null }

/** Styles the text between [MARK_OPEN] and [MARK_CLOSE]; the markers themselves are dropped. */
@Composable
internal fun highlighted(snippet: String): AnnotatedString {
    val mark = SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    return buildAnnotatedString {
        // Markers toggle a flag rather than nest: a repeated MARK_OPEN changes nothing, and a
        // MARK_CLOSE with no open just keeps styling off. Example: "a", MARK_OPEN, "bc",
        // MARK_CLOSE, "d" yields "abcd" with only "bc" styled.
        var on = false
        for (c in snippet) {
            when (c) {
                MARK_OPEN -> on = true

                MARK_CLOSE -> on = false

                else -> {
                    if (on) {
                        withStyle(mark) { append(c) }
                    } else {
                        append(c)
                    }
                }
            }
        }
    }
}

@Composable
internal fun LocalHitRow(hit: LocalHit, onClick: () -> Unit) {
    // When startMs is null no time is shown; otherwise it is formatted by the current locale's
    // clock.
    val clock = hit.startMs?.let { LocalOcLocale.current.clock(it) }
    // Example: subtitle "News" and clock "1:05" give "News · 1:05"; with both null the list is
    // empty, line becomes null and the second Text is skipped.
    val line = listOfNotNull(hit.subtitle, clock).takeIf { it.isNotEmpty() }?.joinToString(" · ")

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .ocClickable(hit.title, role = Role.Button, onClick = onClick)
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
    ) {
        Text(hit.title, color = MaterialTheme.colorScheme.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
        if (line != null) {
            Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        // A snippet of only whitespace counts as blank, so no third line is drawn.
        if (hit.snippet.isNotBlank()) {
            Text(highlighted(hit.snippet), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
