/*
 * Renders episode notes as Compose text and routes taps on their links. NotesBody builds one
 * AnnotatedString per block through annotatedNoteText and stacks the results in a column, putting
 * a bullet glyph beside bullet blocks. Tapped link spans send their URL to onLink, and tapped
 * timestamp spans send their seconds to onTime. NotesLinksCard lists links as clickable rows under
 * a heading that gives their count. openNoteLink turns a URL into in-app navigation or a site
 * opening through decideWeb.
 */
package com.talsatix.app.show

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.isSpecified
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.catalog.NoteBlock
import com.talsatix.shared.catalog.NoteLink
import com.talsatix.shared.catalog.NoteSpan
import com.talsatix.shared.catalog.Notes
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.WebDecision
import com.talsatix.shared.nav.decideWeb
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Renders the episode notes' block model as Compose text.

private const val BULLET = "•"
/**
 * Multiplies the body font size to get the line height, so a 16sp body gets a 24sp line height.
 */
private const val LINE_HEIGHT_FACTOR = 1.5f

/**
 * Handles a tapped notes link: decides once via the shared web strategy, then pushes native
 * screens in-app or opens web addresses through [site]; any other link that starts with
 * `http://` is opened directly with the flag set.
 */
internal fun openNoteLink(site: SiteOpener, url: String, push: (Screen) -> Unit) {
    when (val d = decideWeb(url, true)) {
        is WebDecision.Native -> push(d.screen)
        is WebDecision.Browser -> site.openUrl(d.url)
        is WebDecision.Load -> site.openUrl(d.url)
        else -> if (url.startsWith("http://", ignoreCase = true)) {
            site.openUrl(url, true)
        }
    }
}

/** Render the notes as stacked Compose text. [onLink] receives a tapped link's URL; [onTime] a tapped timestamp's seconds. */
@Composable
fun NotesBody(
    notes: Notes,
    onLink: (String) -> Unit,
    onTime: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Generous line height (1.5× the body font size) so the long-form notes don't run as dense text.
    val baseBody = MaterialTheme.typography.bodyLarge
    // The line height is only derived when the theme gives a concrete font size; otherwise the
    // theme's body style is used unchanged.
    val bodyStyle = if (baseBody.fontSize.isSpecified) {
        baseBody.copy(lineHeight = baseBody.fontSize * LINE_HEIGHT_FACTOR)
    } else {
        baseBody
    }
    val body = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.primary
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        for (block in notes.blocks) {
            // The text is rebuilt only when the block, the accent colour or either callback
            // changes, so callers that pass a new lambda on every recomposition rebuild it each
            // time.
            val text = remember(block, accent, onLink, onTime) {
                annotatedNoteText(block, accent, onLink, onTime)
            }
            // The bullet glyph's semantics are cleared so screen readers announce only the block
            // text. The weight(1f) lets that text fill the remaining width and wrap beside the
            // bullet.
            if (block.bullet) {
                Row(horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap), verticalAlignment = Alignment.Top) {
                    Text(
                        BULLET,
                        style = bodyStyle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.clearAndSetSemantics { },
                    )
                    Text(text, style = bodyStyle, color = body, modifier = Modifier.weight(1f))
                }
            } else {
                Text(text, style = bodyStyle, color = body)
            }
        }
    }
}

/**
 * Appends the block's spans in order into one string. Plain text gets bold or italic only when
 * flagged, and a null weight or style inherits from the surrounding Text.
 */
private fun annotatedNoteText(
    block: NoteBlock,
    accent: Color,
    onLink: (String) -> Unit,
    onTime: (Long) -> Unit,
): AnnotatedString {
    // Links are accent-coloured and are underlined only while pressed.
    val linkStyle = TextLinkStyles(
        style = SpanStyle(color = accent),
        pressedStyle = SpanStyle(color = accent, textDecoration = TextDecoration.Underline),
    )
    // The "tnum" feature selects tabular figures, so timestamp digits keep equal widths.
    val timeStyle = TextLinkStyles(
        style = SpanStyle(color = accent, fontFeatureSettings = "tnum"),
        pressedStyle = SpanStyle(color = accent, textDecoration = TextDecoration.Underline, fontFeatureSettings = "tnum"),
    )
    return buildAnnotatedString {
        block.spans.forEach { span ->
            when (span) {
                is NoteSpan.Text ->
                    withStyle(SpanStyle(fontWeight = if (span.bold) FontWeight.Bold else null, fontStyle = if (span.italic) FontStyle.Italic else null)) {
                        append(span.text)
                    }
                is NoteSpan.Link -> withLink(LinkAnnotation.Clickable(span.url, linkStyle) { onLink(span.url) }) {
                    append(span.text)
                }
                is NoteSpan.Time -> withLink(LinkAnnotation.Clickable("t${span.seconds}", timeStyle) { onTime(span.seconds) }) {
                    append(span.text)
                }
            }
        }
    }
}

/**
 * The episode notes' external-link list: each link's label, clipped to two lines, plus, when it
 * differs from the label, the host beneath it on one line. A header announces the link count.
 */
@Composable
fun NotesLinksCard(links: List<NoteLink>, onLink: (String) -> Unit, modifier: Modifier = Modifier) {
    // The outer padding comes before clip, which insets the card from the screen edges. Clip comes
    // before background so the fill takes the rounded shape, and the last padding sits inside the
    // fill.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(vertical = OcDimens.smallGap),
    ) {
        // The link count is passed as a string format argument, so three links give "3". The
        // heading semantics let screen readers jump to this header.
        Text(
            ocString(OcStr.episode_page_links, links.size.toString()),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap / 2)
                .semantics { heading() },
        )
        for (link in links) {
            // Gives each row an accessibility label built from its link text.
            val open = ocString(OcStr.episode_page_open_link, link.text)
            // Keeps the row's click lambda stable until the link or onLink changes.
            val row = remember(link, onLink) { { onLink(link.url) } }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .ocClickable(open, Role.Button, row)
                    .padding(horizontal = OcDimens.screenPadding),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    link.text,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The host line appears only when it differs from the label, so a link whose label
                // is its host shows that text once.
                if (link.host != link.text) {
                    Text(
                        link.host,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
